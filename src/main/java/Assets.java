/**
 * Shared game resources: the texture cache, the mesh and model cache built on it, and the track
 * tile set.
 */
public final class Assets {
	/**
	 * One texture cache is shared by the whole game.
	 */
	public static TextureCache textures = new TextureCache();
	/**
	 * Built on the shared texture cache, so model textures load through the same cache.
	 */
	public static ObjectCache meshLoader = new ObjectCache(textures);
	/**
	 * Null until load runs.
	 */
	public static LevelMap tiles = null;

	private Assets() {
	}

	/**
	 * Reads the tile set. Called after GameState.loadBackground, because the tiles pick their
	 * texture from the background's frame count.
	 */
	public static void load() {
		tiles = new LevelMap();
	}
}
