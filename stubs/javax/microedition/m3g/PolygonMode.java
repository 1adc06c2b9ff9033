// Plain stand-in for the JSR-184 M3G renderer (no registry serves it): it draws nothing.
package javax.microedition.m3g;

public class PolygonMode {
	public static final int CULL_BACK = 160;
	public static final int CULL_NONE = 162;
	public static final int SHADE_FLAT = 164;
	public static final int SHADE_SMOOTH = 165;

	public void setLocalCameraLightingEnable(boolean enable) {
	}

	public void setShading(int mode) {
	}

	public void setTwoSidedLightingEnable(boolean enable) {
	}

	public void setCulling(int mode) {
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
	}
}
