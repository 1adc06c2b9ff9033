// Plain stand-in for the JSR-184 M3G renderer (no registry serves it): it draws nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

/**
 * Renders nothing; getProperties holds only numTextureUnits, fixed at two, unlike real M3G's
 * fuller table.
 */
public class Graphics3D {
	private static final Graphics3D instance = new Graphics3D();

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		return instance;
	}

	public static Hashtable getProperties() {
		Hashtable properties = new Hashtable();
		properties.put("numTextureUnits", Integer.valueOf(2));
		return properties;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
	}

	public void releaseTarget() {
	}

	public void clear(Background background) {
	}

	public void setCamera(Camera camera, Transform transform) {
	}

	public void setViewport(int x, int y, int width, int height) {
	}

	public void render(Node node, Transform transform) {
	}
}
