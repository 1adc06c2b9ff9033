// Plain stand-in for the JSR-184 M3G renderer (no registry serves it): it draws nothing.
package javax.microedition.m3g;

public class Texture2D {
	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_NEAREST = 210;
	public static final int FUNC_ADD = 224;
	public static final int FUNC_REPLACE = 228;
	public static final int WRAP_CLAMP = 240;
	public static final int WRAP_REPEAT = 241;

	/**
	 * No power-of-two check, unlike M3G.
	 */
	public Texture2D(Image2D image) {
	}

	public void setBlending(int func) {
	}

	public void setWrapping(int wrapS, int wrapT) {
	}

	public void setFiltering(int levelFilter, int imageFilter) {
	}

	public void setTransform(Transform transform) {
	}
}
