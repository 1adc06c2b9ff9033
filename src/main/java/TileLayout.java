/**
 * Tile layout type; Tile only keeps a reference to it.
 */
public final class TileLayout {
}
