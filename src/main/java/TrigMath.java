/**
 * Approximates inverse trigonometry: asin and atan2 call atan, acos calls asin, and atan
 * range-reduces its argument into a rational polynomial ratio. Small static helpers map floats and
 * quadrant numbers to signs, and clear() drops the two instance fields.
 */
public class TrigMath {

    private ModelEntry[] nodes;

    private TextureCache owner;

    public final void clear() {
        nodes = null;
        owner = null;
    }

    public static int signOf(float a) {
        // Values within 0.001 of zero count as 0, so 0.0005 gives 0.
        return a > 0.001f ? 1 : (a < -0.001f ? -1 : 0);
    }

    public static int cosSignOfQuadrant(int q) {
        return q == 0 ? 1 : (q == 2 ? -1 : 0);
    }

    /**
     * Quadrant 1 gives -1 and quadrant 3 gives 1; even quadrants give 0.
     */
    public static int sinSignOfQuadrant(int q) {
        return q == 1 ? -1 : (q == 3 ? 1 : 0);
    }

    // Rational approximation of atan(x) for small |x|
    private static double atanRational(double x) {
        double xSquared = x * x;
        double numerator = (((xSquared * 16.15364129822302 + 268.42548195503974) * xSquared + 1153.029351540485) * xSquared + 1780.406316433197) * xSquared + 896.7859740366387;
        double denominator = ((((xSquared + 58.95697050844462) * xSquared + 536.2653740312153) * xSquared + 1666.7838148816338) * xSquared + 2079.33497444541) * xSquared + 896.7859740366387;
        return numerator / denominator * x;
    }

    // Reduces the argument into the range of the rational approximation
    private static double atanPositive(double x) {
        if (x < 0.41421356237309503)
            return atanRational(x);
        if (x > 2.414213562373095)
            return Math.PI / 2 - atanRational(1.0 / x);
        // Middle range: x = 1 gives pi/4 + atan(0) = pi/4.
        return Math.PI / 4 + atanRational((x - 1.0) / (x + 1.0));
    }

    public static double atan(double a) {
        return a > 0 ? atanPositive(a) : -atanPositive(-a);
    }

    public static double atan2(double y, double x) {
        // Returns 0 at the origin; x zero with y nonzero gives ±pi/2 below.
        if (x == 0 && y == 0)
            return 0;
        // The sum equals y when x is zero or too small to change y, so the result is ±pi/2.
        if (y + x == y)
            return y >= 0 ? Math.PI / 2 : -Math.PI / 2;
        double r = atan(y / x);
        if (x < 0)
            return r <= 0 ? r + Math.PI : r - Math.PI;
        return r;
    }

    // Returns -100000 when the argument is outside [-1, 1]
    public static double asin(double x) {
        int negative = 0;
        if (x < 0) {
            x = -x;
            negative++;
        }
        if (x > 1.0)
            return -100000;
        double root = Math.sqrt(1.0 - x * x);
        // Near 1 the complement form avoids dividing by root, which is 0 at x = 1, giving pi/2 -
        // atan(0) = pi/2.
        double r = x > 0.7 ? Math.PI / 2 - atan(root / x) : atan(x / root);
        if (negative > 0)
            r = -r;
        return r;
    }

    public static double acos(double x) {
        if (x > 1.0 || x < -1.0)
            return -100000;
        return Math.PI / 2 - asin(x);
    }

}
