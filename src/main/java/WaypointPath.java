/**
 * Builds an ordered list of track waypoints from a tile grid and finds the waypoint just ahead of
 * a given track progress. Construction scans every cell. Each tile with an owner id places a node
 * at the exit the grid finds: one at the owner id, and one more at the owner index when that is
 * set. The nodes are then jittered and each gets a progress value from heightAt. findNode walks
 * these progress values in index order, so it relies on them rising.
 */
public final class WaypointPath
{
    private Vec2[] nodes = null;
    private float[] progress = null;
    private TileGrid grid = null;

    public WaypointPath(TileGrid tileGrid)
    {
        this(tileGrid, false);
    }

    private WaypointPath(TileGrid tileGrid, boolean reversed)
    {
        grid = tileGrid;
        layout(false);
    }

    private void layout(boolean reversed)
    {
        try
        {
            nodes = new Vec2[grid.getLastRow()];
            for (int i = 0; i < grid.getWidth(); i++)
            {
                for (int j = 0; j < grid.getHeight(); j++)
                {
                    Tile tile;
                    if((tile = grid.getOrCreateCell(i, j)) != null && tile.getOwnerId() >= 0)
                    {
                        nodes[tile.getOwnerId()] = new Vec2();
                        grid.findExit(i, j, nodes[tile.getOwnerId()]);
                        if(tile.getOwnerIndex() >= 0)
                        {
                            nodes[tile.getOwnerIndex()] = new Vec2();
                            grid.findExit(i, j, nodes[tile.getOwnerIndex()]);
                        }
                    }
                }
            }
            if(!reversed)
            {
                // Jitter each node randomly around its tile position
                for (int i = 0; i < nodes.length; i++)
                {
                    if(nodes[i] == null)
                        continue;
                    float jitter = 0.07F;
                    if(GameState.getChapterIndex() == 0)
                        jitter = 0.1F;
                    // Each coordinate moves by up to plus or minus jitter tile spans, e.g. 0.07 * span
                    // either way, with chapter 0 using 0.1.
                    nodes[i].set(nodes[i].getX() + ((jitter - DR.rand.nextFloat() * jitter * 2.0F) * TrackTile.tileSpan), nodes[i].getY() + ((jitter - DR.rand.nextFloat() * jitter * 2.0F) * TrackTile.tileSpan));
                }
            }
            progress = new float[nodes.length];
            for (int i = 0; i < nodes.length; i++)
            {
                // A missing node takes its predecessor's progress plus a tiny step, which keeps
                // the order strictly rising.
                if(nodes[i] == null && i > 0)
                    progress[i] = progress[i - 1] + 0.000001F;
                else
                    progress[i] = grid.heightAt(nodes[i].getX(), nodes[i].getY(), true);
            }
            for (int i = 0; i < nodes.length; i++)
            {
                // A value below its predecessor becomes the mean of its neighbours, so 0.30, 0.25,
                // 0.40 turns the middle into 0.35. A drop at the last node adds 1 instead, so 0.98
                // followed by 0.05 becomes 0.98 followed by 1.05.
                if(i > 0 && progress[i] < progress[i - 1])
                {
                    if(i < nodes.length - 1)
                        progress[i] = (progress[i - 1] + progress[i + 1]) / 2.0F;
                    else
                        progress[i] += 1.0F;
                }
            }
            return;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final Vec2 findNode(float trackProgress, int stage)
    {
        int j = 0;
        float lookahead = 0.025F;
        if(stage == 0)
            lookahead = 0.012F;
        else if(stage == 1)
            lookahead = 0.018F;
        else if(stage == 2)
            lookahead = 0.02F;
        // Finds the first node whose progress passes trackProgress plus lookahead * 42 / node count,
        // e.g. 0.012 * 42 / 100 = 0.00504 for 100 nodes.
        for (; j < nodes.length && progress[j] < trackProgress + ((lookahead * 42F) / nodes.length); j++);
        // Running past every node wraps to index 0, so a request beyond the last node returns the
        // first one.
        if(j >= nodes.length)
            j -= nodes.length;
        return nodes[j];
    }
}
