// Plain stand-in for the JSR-184 M3G renderer (no registry serves it): it draws nothing.
package javax.microedition.m3g;

public class Appearance {
	private Texture2D[] textures = new Texture2D[2];

	/**
	 * Ignored here, while M3G stores the mode.
	 */
	public void setPolygonMode(PolygonMode polygonMode) {
	}

	public void setCompositingMode(CompositingMode compositingMode) {
	}

	public void setMaterial(Material material) {
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}

	public Texture2D getTexture(int index) {
		return textures[index];
	}
}
