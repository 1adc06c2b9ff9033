/**
 * Holds a plane as a normal vector and offset d that satisfy the equation in the field comment,
 * and answers height queries on it.
 */
public final class Plane {
	// normal.x * X + normal.y * Y + normal.z * Z + d = 0
	private Vector3 normal = null;
	private float d = 0.0f;

	public Plane(float nX, float nY, float nZ, float d) {
		normal = new Vector3(nX, nY, nZ);
		this.d = d;
	}

	public final Plane setPlane(float nX, float nY, float nZ, float d) {
		normal.setX(nX);
		normal.setY(nY);
		normal.setZ(nZ);
		this.d = d;
		return this;
	}

	public final float heightAt(float x, float y) {
		if (normal.getZ() == 0) {
			return 0.0f;
		}

		// Solves the equation for Z; e.g. normal (0, 0, 1) with d = -2 gives height 2 everywhere.
		// A vertical plane returns 0.
		return -(normal.getX() * x + normal.getY() * y + d) / normal.getZ();
	}

	public final float getNormalX() {
		return normal.getX();
	}

	public final float getNormalY() {
		return normal.getY();
	}

	public final float getNormalZ() {
		return normal.getZ();
	}

	public final float getD() {
		return d;
	}

	/**
	 * d is divided by the same length, so the set of points on the plane stays the same.
	 */
	public final void normalize() {
		float m = normal.length();
		normal.scale(1.0f / m);
		d /= m;
	}

	public final void setNormalXY(float nX, float nY) {
		normal.set(nX, nY, normal.getZ());
	}
}
