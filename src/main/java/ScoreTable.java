import javax.microedition.lcdui.Graphics;

/**
 * The ranking table of the loaded tour, drawn row by row from the TourManager: for each track its
 * points and then its listed entries (name and value), followed by the total, the bonus and the
 * extra records. The rows are counted when the table is built.
 */
public final class ScoreTable extends TextBlock
{
    private TourManager tour;
    // For each row: the track index, or -1 total, -2 bonus, -3 - k extra record k.
    private int[] rowTrack;
    // For each track row: -1 for the track's own line, else the entry index.
    private int[] rowEntry;

    public ScoreTable(int width, TourManager tour)
    {
        super(width, Display2.font);
        this.tour = tour;
        // The 2 is for the total and bonus rows. Tracks with 2, 0 and 1 entries plus one extra
        // record give 2 + 1 + (3 + 1 + 2) = 9 rows.
        int rows = 2 + tour.getExtraCount();
        for (int i = 0; i < tour.getItemCount(); i++)
            rows += 1 + tour.getSubCount(i);
        rowTrack = new int[rows];
        // Only track rows use rowEntry; for the other rows it stays 0.
        rowEntry = new int[rows];
        int row = 0;
        for (int i = 0; i < tour.getItemCount(); i++)
        {
            // Starting at -1 puts each track's own line before its entries.
            for (int j = -1; j < tour.getSubCount(i); j++)
            {
                rowTrack[row] = i;
                rowEntry[row] = j;
                row++;
            }
        }
        // The total and bonus rows follow all the track rows.
        rowTrack[row++] = -1;
        rowTrack[row++] = -2;
        for (int k = 0; k < tour.getExtraCount(); k++)
            rowTrack[row++] = -3 - k;
        // TextBlock holds at most 127 lines.
        this.lineCount = (short) (rows < 127 ? rows : 127);
    }

    public void refresh()
    {
        // The rows come from the TourManager, not from text.
    }

    public final void paintRow(Graphics g, int index, int x, int y)
    {
        int track = rowTrack[index];
        String left;
        String right;
        if (track >= 0)
        {
            int entry = rowEntry[index];
            if (entry < 0)
            {
                // Tracks are numbered from 1.
                left = (track + 1) + ".";
                right = tour.getPoints(track) + " PTS";
            }
            else
            {
                left = "   " + tour.getSubName(track, entry);
                right = "" + tour.getSubId(track, entry);
            }
        }
        else if (track == -1)
        {
            left = "TOTAL";
            right = tour.getTotal() + " PTS";
        }
        else if (track == -2)
        {
            left = "BONUS";
            right = tour.getBonus() + " PTS";
        }
        else
        {
            // Undoes the -3 - k encoding: a row value of -5 is extra record 2.
            left = tour.getLabel(-3 - track);
            right = "" + tour.getExtra(-3 - track);
        }
        renderer.drawString(g, left, x, y);
        // The value is right-aligned to the block width.
        renderer.drawString(g, right, x + maxWidth - renderer.textWidth(right), y);
    }
}
