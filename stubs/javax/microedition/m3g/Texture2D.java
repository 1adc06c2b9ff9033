// Plain stand-in for the JSR-184 M3G renderer (no registry serves it): it draws nothing.
package javax.microedition.m3g;

public class Texture2D {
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
