/**
 * Mutable three-component float vector held in one array, changed in place by setters, addition,
 * scaling, rotations about X and Z, cross product and interpolation. getComponents hands out that
 * array itself, so writes through it change the vector.
 */
public final class Vector3 {

	/**
	 * Init
	 */
	public Vector3() {
		components = new float[]{0, 0, 0};
	}

	/**
	 * Set Values
	 */
	public Vector3(float x, float y, float z) {
		components = new float[]{0, 0, 0};
		set(x, y, z);
	}

	/**
	 * Increase Components
	 */
	public final void add(float x, float y, float z) {
		components[0] += x;
		components[1] += y;
		components[2] += z;
	}

	/**
	 * Set Values
	 */
	public final void set(float x, float y, float z) {
		components[0] = x;
		components[1] = y;
		components[2] = z;
	}

	/**
	 * Rotate X
	 */
	public final void rotateX(float degrees) {
		double radians = Math.toRadians(degrees);
		float sin = (float) Math.sin(radians);
		float cos = (float) Math.cos(radians);
		// Rotates in the Y-Z plane, leaving X; rotating (0, 1, 0) by 90 degrees gives about (0, 0,
		// 1).
		float newY = components[1] * cos - components[2] * sin;
		float newZ = components[1] * sin + components[2] * cos;
		components[1] = newY;
		components[2] = newZ;
	}

	/**
	 * Rotate Z
	 */
	public final void rotateZ(float degrees) {
		double radians = Math.toRadians(degrees);
		float sin = (float) Math.sin(radians);
		float cos = (float) Math.cos(radians);
		// Rotates in the X-Y plane; Z is unchanged. For example, rotating (1, 0, 0) by 90 degrees
		// gives about (0, 1, 0).
		float newX = components[0] * cos - components[1] * sin;
		float newY = components[0] * sin + components[1] * cos;
		components[0] = newX;
		components[1] = newY;
	}

	/**
	 * Get X
	 */
	public final float getX() {
		return components[0];
	}

	/**
	 * Get Y
	 */
	public final float getY() {
		return components[1];
	}

	/**
	 * Get Z
	 */
	public final float getZ() {
		return components[2];
	}

	/**
	 * Get Components
	 */
	public final float[] getComponents() {
		return components;
	}

	/**
	 * Length
	 */
	public final float length() {
		// For (3, 4, 12) the length is 13.
		return (float) Math.sqrt(components[0] * components[0] + components[1] * components[1] + components[2] * components[2]);
	}

	/**
	 * Set Difference
	 */
	public final void setDifference(Vector3 first, Vector3 second) {
		set(first.getX() - second.getX(), first.getY() - second.getY(), first.getZ() - second.getZ());
	}

	/**
	 * Set X
	 */
	public final void setX(float x) {
		components[0] = x;
	}

	/**
	 * Set Y
	 */
	public final void setY(float y) {
		components[1] = y;
	}

	/**
	 * Set Z
	 */
	public final void setZ(float z) {
		components[2] = z;
	}

	/**
	 * Scale
	 */
	public final void scale(float factor) {
		for (int i = 0; i < 3; i++) components[i] *= factor;
	}

	/**
	 * Normalize XY
	 */
	public final void normalizeXY() {
		// X and Y are divided by their joint length and Z is left: (3, 4, z) becomes (0.6, 0.8,
		// z); a zero XY length yields NaN.
		float len = lengthXY();
		components[0] /= len;
		components[1] /= len;
	}

	/**
	 * Length XY
	 */
	public final float lengthXY() {
		return (float) Math.sqrt(components[0] * components[0] + components[1] * components[1]);
	}

	/**
	 * Set Cross
	 */
	public final void setCross(Vector3 first, Vector3 second) {
		// All three results are computed before set, so this vector may also be first or second;
		// (1, 0, 0) by (0, 1, 0) gives (0, 0, 1).
		float x = first.getY() * second.getZ() - first.getZ() * second.getY();
		float y = first.getZ() * second.getX() - first.getX() * second.getZ();
		float z = first.getX() * second.getY() - first.getY() * second.getX();
		set(x, y, z);
	}

	/**
	 * Distance
	 */
	public static float distance(Vector3 first, Vector3 second) {
		float dx = first.getX() - second.getX();
		float dy = first.getY() - second.getY();
		float dz = first.getZ() - second.getZ();
		// Same result as the length of the difference, without changing either vector.
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Add Scaled
	 */
	public final void addScaled(Vector3 from, Vector3 to, float factor) {
		// Computes from plus factor times (to minus from): from (0, 0, 0) to (8, 4, 0) at 0.25
		// gives (2, 1, 0). This vector must not be from, as setDifference overwrites it before
		// from is read again.
		setDifference(to, from);
		scale(factor);
		components[0] += from.getX();
		components[1] += from.getY();
		components[2] += from.getZ();
	}

	/**
	 * Components
	 */
	private float[] components;

}
