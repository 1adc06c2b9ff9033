// Plain stand-in for the JSR-184 M3G renderer (no registry serves it): it draws nothing.
package javax.microedition.m3g;

public class Camera {
	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
	}

	public void setParallel(float fovy, float aspectRatio, float near, float far) {
	}
}
