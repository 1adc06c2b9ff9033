// Plain stand-in for the JSR-184 M3G renderer (no registry serves it): it draws nothing.
package javax.microedition.m3g;

public class CompositingMode {
	public static final int ALPHA = 64;

	public void setBlending(int mode) {
	}

	public void setAlphaWriteEnable(boolean enable) {
	}

	public void setDepthWriteEnable(boolean enable) {
	}

	public void setDepthTestEnable(boolean enable) {
	}
}
