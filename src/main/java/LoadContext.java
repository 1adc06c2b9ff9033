/**
 * Passed to TrackTile.readTileData, which reads nothing from it.
 */
public final class LoadContext {
}
