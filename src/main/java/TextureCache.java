/*
 * Caches textures by image path in two parallel arrays, loading each path on its first request. A
 * path is recorded even when loading fails and its texture is null, so it is not retried. When
 * GameState.getFullscreen() is false, alpha textures have fully transparent pixels replaced by a
 * fixed colour first.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class TextureCache {

	/**
	 * Init
	 */
	public TextureCache() {
		textures = null;
		names = null;
		count = 0;
		// Room for 50 distinct paths; nothing is ever evicted.
		textures = new Texture2D[50];
		names = new String[50];
		count = 0;
	}

	/**
	 * Load Texture
	 */
	private Texture2D loadAndCache(String imagePath, boolean withAlpha) {
		Texture2D texture = null;
		try {
			texture = createTexture(imagePath, GameState.textureFilter, withAlpha);
		} catch(Exception ex) {}
		textures[count] = texture;
		names[count] = imagePath;
		count++;
		return texture;
	}

	/**
	 * Image Color Filter
	 */
	private static Image replaceTransparent(Image image) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for(int i = 0; i < pixels.length; i++) {
			// Only pixels with alpha exactly 0 are replaced; partly transparent ones keep their
			// value.
			if((pixels[i] & 0xff000000) == 0) {
				pixels[i] = 0xa3cbe6;
			}
		}
		// Passing false for alpha makes the whole result opaque.
		return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), false);
	}

	/**
	 * Create Texture
	 */
	private Texture2D createTexture(String imagePath, int filter, boolean withAlpha) {
		Texture2D texture;
		try {
			if (withAlpha) {
				texture = new Texture2D(new Image2D(Image2D.RGBA, GameState.getFullscreen() ? Image.createImage(ResourceArchive.open(imagePath)) : replaceTransparent(Image.createImage(ResourceArchive.open(imagePath)))));
			} else {
				texture = new Texture2D(new Image2D(Image2D.RGB, Image.createImage(ResourceArchive.open(imagePath))));
			}
			texture.setBlending(Texture2D.FUNC_REPLACE);
			texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
			texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, filter);
			// This one path instead clamps the second coordinate and adds its colour to the
			// incoming colour.
			if (imagePath.compareTo("/tex/r.png") == 0) {
				texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_CLAMP);
				texture.setBlending(Texture2D.FUNC_ADD);
			}
		} catch(Exception ex) {
			texture = null;
		}
		return texture;
	}

	/**
	 * Get Texture
	 */
	public final Texture2D getTexture(String imagePath, boolean withAlpha) {
		int index = 0;
		int found;
		while(true) {
			if(index >= count) {
				found = -1;
				break;
			}
			// On a hit withAlpha is ignored, so the first request for a path decides its alpha
			// handling.
			if(imagePath.compareTo(names[index]) == 0) {
				found = index;
				break;
			}
			index++;
		}
		if(found != -1) {
			return textures[found];
		}
		return loadAndCache(imagePath, withAlpha);
	}

	/**
	 * Textures
	 */
	private Texture2D[] textures;

	/**
	 * Texture Paths
	 */
	private String[] names;

	/**
	 * Count
	 */
	private int count;

}
