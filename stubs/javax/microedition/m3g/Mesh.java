// Plain stand-in for the JSR-184 M3G renderer (no registry serves it): it draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {
	private Appearance[] appearances = new Appearance[1];

	/**
	 * Null buffers are accepted here, while M3G throws.
	 */
	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
		appearances[0] = appearance;
	}

	public void setAppearance(int index, Appearance appearance) {
		appearances[index] = appearance;
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}
}
