/**
 * The track tile set: one TrackTile per tile kind, read from "/tiles/<kind>.tl". Kinds 1 to 13
 * are the first set; TileGrid adds 14 for the second set, so kinds run up to 27.
 */
public final class LevelMap {
	/**
	 * Slot 0 is unused; slots 1 to 27 hold the tile kinds.
	 */
	private TrackTile[] tiles = new TrackTile[28];

	public LevelMap() {
		for (int i = 1; i < tiles.length; i++) {
			tiles[i] = new TrackTile("/tiles/" + i + ".tl");
			// Each tile reads its data as soon as it is created.
			tiles[i].readTileData(null);
		}
	}

	public final TrackTile getTile(int kind) {
		// Kind 0 returns null, and kinds above 27 throw.
		return tiles[kind];
	}
}
