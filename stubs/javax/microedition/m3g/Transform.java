// Plain stand-in for the JSR-184 M3G renderer (no registry serves it): it draws nothing.
package javax.microedition.m3g;

/** A 4x4 matrix, row-major as in JSR-184; each post* call multiplies on the right. */
public class Transform {
	private final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
		}
	}

	/** Multiplies this matrix on the right by transform's. */
	public void postMultiply(Transform transform) {
		postMultiply(transform.m);
	}

	public void postTranslate(float tx, float ty, float tz) {
		postMultiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
	}

	public void postScale(float sx, float sy, float sz) {
		postMultiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
	}

	/** Rotates by angle degrees about the axis (ax, ay, az); a zero axis leaves the matrix as it is. */
	public void postRotate(float angle, float ax, float ay, float az) {
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		// M3G throws on a zero axis unless the angle is zero.
		if (angle == 0.0f || len == 0.0f) {
			return;
		}
		float x = ax / len, y = ay / len, z = az / len;
		double r = Math.toRadians(angle);
		float c = (float) Math.cos(r), s = (float) Math.sin(r), t = 1.0f - c;
		postMultiply(new float[] {
			t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
			t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
			t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
			0, 0, 0, 1});
	}

	private void postMultiply(float[] b) {
		float[] r = new float[16];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				r[i * 4 + j] = m[i * 4] * b[j] + m[i * 4 + 1] * b[4 + j] + m[i * 4 + 2] * b[8 + j] + m[i * 4 + 3] * b[12 + j];
			}
		}
		System.arraycopy(r, 0, m, 0, 16);
	}
}
