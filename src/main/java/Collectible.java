/**
 * Places one pickup on a track tile and picks its model from a type code from 0 to 5. A
 * constructor fixes the pickup's x and its offset from the tile's world Y, then loads a detailed
 * model and a far model. updateTransform samples the tile's height into the shared position, which
 * render and isCollidingWith both read, so it must run first. render picks a model by the player's
 * distance, and isCollidingWith tests the player's swept path and current point.
 */
public final class Collectible extends ModelEntry
{
    private float angle;
    private Vector3 position;
    private int type;
    private float x;
    private float y;
    private float offset;
    private TrackMesh farModel;
    
    public Collectible(final int type, final Tile tile, final int slot, final float x) {
        this.angle = 0.0f;
        this.position = new Vector3(0.0f, 0.0f, 0.0f);
        this.type = 0;
        this.x = 0.0f;
        this.y = 0.0f;
        this.offset = 0.0f;
        this.farModel = null;
        // Once the game has started, the caller's x is kept and the offset is zero. Before that,
        // slot and a random value place the item.
        if (GameView.started) {
            this.offset = 0.0f;
            this.x = x;
        }
        else {
            // With slot 1 the offset is zero; each further step adds 0.67 tile scales.
            this.offset = (0.67f * slot - 0.67f) * TrackTile.tileScale;
            // The random x lies in [-0.5, 0.5) tile scales.
            this.x = (DR.rand.nextFloat() - 0.5f) * TrackTile.tileScale;
        }
        this.y = tile.getWorldY() + this.offset;
        String name = "gift";
        this.type = type;
        // Any code outside 0 to 5 keeps the name gift but has angle 0. Only gift and un get a
        // nonzero angle, so only they turn when drawn up close.
        if (type == 0) {
            name = "gift";
            this.angle = 30.0f;
        }
        else if (type == 1) {
            name = "watch";
        }
        else if (type == 2) {
            name = "sw";
        }
        else if (type == 3) {
            name = "un";
            this.angle = 30.0f;
        }
        else if (type == 4) {
            name = "ro";
        }
        else if (type == 5) {
            name = "sl";
        }
        this.path = name;
        this.load(Assets.textures);
    }
    
    public Collectible(final int type, final Tile tile, final float centerX, final float rowY, final float width) {
        this.angle = 0.0f;
        this.position = new Vector3(0.0f, 0.0f, 0.0f);
        this.type = 0;
        this.x = 0.0f;
        this.y = 0.0f;
        this.offset = 0.0f;
        this.farModel = null;
        // A rowY equal to tileScale gives offset 0, which puts the item at the tile's world Y.
        this.offset = rowY - TrackTile.tileScale;
        // x is spread randomly across 90% of width around centerX, then shifted back one tile scale.
        this.x = centerX + (DR.rand.nextFloat() - 0.5f) * width * 0.9f - TrackTile.tileScale;
        this.y = tile.getWorldY() + this.offset;
        String name = "gift";
        this.type = type;
        if (type == 0) {
            name = "gift";
            this.angle = 30.0f;
        }
        else if (type == 1) {
            name = "watch";
        }
        else if (type == 2) {
            name = "sw";
        }
        else if (type == 3) {
            name = "un";
            this.angle = 30.0f;
        }
        else if (type == 4) {
            name = "ro";
        }
        else if (type == 5) {
            name = "sl";
        }
        this.path = name;
        this.load(Assets.textures);
    }
    
    public final int getType() {
        return this.type;
    }
    
    /**
     * The detailed model comes from loadModel using modelName and textureName. The far model path
     * adds an l to the same name and keeps the same texture.
     */
    public final void load(final TextureCache textureCache) {
        this.modelName = this.path;
        this.textureName = this.path + ".png";
        this.useAlpha = false;
        this.loadModel(false);
        // second, simpler model used when the player is not close by
        this.farModel = Assets.meshLoader.loadModel("/models/" + this.modelName + "l", "/tex/" + this.textureName, true);
        this.loaded = true;
    }
    
    public final void updateTransform(final Tile tile) {
        final float x = this.x;
        final float y = this.y;
        this.model.setScale(0.5f, 0.5f, 0.5f);
        this.farModel.setScale(0.5f, 0.5f, 0.5f);
        // Height is sampled at coordinates divided by tileSpan and shifted by 0.5, so x 0 and
        // offset 0 sample (0.5, 0.5). The sample is scaled back by tileSpan and lowered by 1.5.
        this.position.set(x, y, tile.getHeightAt(this.x / TrackTile.tileSpan + 0.5f, this.offset / TrackTile.tileSpan + 0.5f) * TrackTile.tileSpan - 1.5f);
        this.model.setPosition(x, y, this.position.getZ());
        this.farModel.setPosition(x, y, this.position.getZ());
    }
    
    public final void render(final Renderer3D renderer3D, final SantaPlayer santaPlayer) {
        // Within half a tile span of the player, the detailed model is turned by angle on each
        // call and drawn. Farther away, only the far model is drawn.
        if (Vec2.pointDistance(this.position, santaPlayer.getBody().getPosition()) < 0.5f * TrackTile.tileSpan) {
            this.model.rotate(this.angle, 0.0f, 0.0f, 1.0f);
            renderer3D.renderModel(this.model);
            return;
        }
        renderer3D.renderModel(this.farModel);
    }
    
    public final boolean isCollidingWith(final SantaPlayer santaPlayer) {
        final float hitRadius = Display2.pickupRadius;
        final Vector3 position = santaPlayer.getBody().getPosition();
        // Distance from the item to the segment the player moved along since the previous
        // position, so a pass between frames still counts. With pickupRadius 1 the limit is 1.5.
        if (new LineSegment(position, santaPlayer.getBody().getPreviousPosition()).distanceToPoint(new Vec2(this.position.getX(), this.position.getY())) < hitRadius + 0.5f) {
            return true;
        }
        final float pointDistance = Vec2.pointDistance(this.position, position);
        // Fallback test: point distance, plus a height check against the item's z raised by 1.
        if (pointDistance < hitRadius + 0.5f && Math.abs(this.position.getZ() + 1.0f - position.getZ()) < hitRadius + 0.5f) {
            return true;
        }
        return false;
    }
}
