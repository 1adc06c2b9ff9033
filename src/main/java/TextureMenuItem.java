/**
 * Builds a TrackMesh from the given cache, paths and width, always passing true in place of
 * mipmap.
 */
public final class TextureMenuItem extends TrackMesh {

	/**
	 * Create Texture Menu Item
	 */
	public TextureMenuItem(TextureCache textureCache, String meshPath, String imagePath, int texWidth, boolean mipmap) {
		super(textureCache, meshPath, imagePath, texWidth, true);
	}

}
