// Plain stand-in for the JSR-184 M3G renderer (no registry serves it): it draws nothing.
package javax.microedition.m3g;

public class Image2D {
	public static final int RGB = 99;
	public static final int RGBA = 100;

	/**
	 * Checks nothing here, while M3G validates the format and the image.
	 */
	public Image2D(int format, Object image) {
	}
}
