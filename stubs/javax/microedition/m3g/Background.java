// Plain stand-in for the JSR-184 M3G renderer (no registry serves it): it draws nothing.
package javax.microedition.m3g;

public class Background {
	public void setColor(int argb) {
	}

	public void setColorClearEnable(boolean enable) {
	}

	public void setDepthClearEnable(boolean enable) {
	}
}
