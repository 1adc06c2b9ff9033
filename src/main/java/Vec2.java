/**
 * Two-dimensional vector (x, y). The static helpers work on the XY projection and also accept
 * Vector3, whose Z is ignored.
 */
public final class Vec2 {

	/**
	 * Init
	 */
	public Vec2() {
		// Starts at the origin.
		this(0, 0);
	}

	/**
	 * Set Values
	 */
	public Vec2(float x, float y) {
		set(x, y);
	}

	/**
	 * Set Values
	 */
	public final void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Get X
	 */
	public final float getX() {
		return x;
	}

	/**
	 * Get Y
	 */
	public final float getY() {
		return y;
	}

	/**
	 * Set X
	 */
	public final void setX(float x) {
		this.x = x;
	}

	/**
	 * Set Y
	 */
	public final void setY(float y) {
		this.y = y;
	}

	/**
	 * Copy From
	 */
	public final void copyFrom(Vec2 other) {
		set(other.x, other.y);
	}

	/**
	 * Translate
	 */
	public final void translate(float dx, float dy) {
		x += dx;
		y += dy;
	}

	/**
	 * Set to first - second
	 */
	public final void subtract(Vec2 first, Vec2 second) {
		set(first.x - second.x, first.y - second.y);
	}

	/**
	 * Set to first - second (XY of second)
	 */
	public final void subtract(Vec2 first, Vector3 second) {
		set(first.x - second.getX(), first.y - second.getY());
	}

	/**
	 * Set Difference (XY of second)
	 */
	public final void setDifference(Vec2 first, Vector3 second) {
		// The same as subtract with a Vector3.
		subtract(first, second);
	}

	/**
	 * Scale
	 */
	public final void scale(float factor) {
		x *= factor;
		y *= factor;
	}

	/**
	 * Scale each axis
	 */
	public final void scale(float sx, float sy) {
		x *= sx;
		y *= sy;
	}

	/**
	 * Length
	 */
	public final float length() {
		// For (3, 4) this gives 5.
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Normalize; a zero vector stays zero.
	 */
	public final void normalize() {
		float len = length();
		if (len != 0) {
			x /= len;
			y /= len;
		}
	}

	/**
	 * Dot
	 */
	public static float dot(Vec2 first, Vec2 second) {
		return first.x * second.x + first.y * second.y;
	}

	/**
	 * Dot (XY of first)
	 */
	public static float dot(Vector3 first, Vec2 second) {
		return dotPointVector(first, second);
	}

	/**
	 * Dot Point Vector (XY of point)
	 */
	public static float dotPointVector(Vector3 point, Vec2 vector) {
		// The point's Z is ignored.
		return point.getX() * vector.x + point.getY() * vector.y;
	}

	/**
	 * Dot Vector Point (XY of point)
	 */
	public static float dotVectorPoint(Vec2 vector, Vector3 point) {
		return vector.x * point.getX() + vector.y * point.getY();
	}

	/**
	 * Dot Points (XY only)
	 */
	public static float dotPoints(Vector3 first, Vector3 second) {
		// XY only: (1, 2, 5) and (3, 4, 9) give 3 + 8 = 11.
		return first.getX() * second.getX() + first.getY() * second.getY();
	}

	/**
	 * Point Distance (XY only)
	 */
	public static float pointDistance(Vector3 first, Vector3 second) {
		float dx = first.getX() - second.getX();
		float dy = first.getY() - second.getY();
		// The Z difference is ignored.
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Distance
	 */
	public static float distance(Vec2 first, Vec2 second) {
		float dx = first.x - second.x;
		float dy = first.y - second.y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Cosine of the angle between two vectors
	 */
	public static float cosineBetween(Vec2 first, Vec2 second) {
		// If either vector has zero length the result is NaN. For (1, 0) and (0, 2) it is 0 / 2 =
		// 0.
		return dot(first, second) / (first.length() * second.length());
	}

	private float x;

	private float y;

}
