/**
 * Tile shape slot type; the tile and the slot holder only keep references to it.
 */
public final class TileShape {
}
