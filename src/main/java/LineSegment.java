/**
 * Represents a 2D line by a normal and an offset, so that normal · p + offset is the signed
 * distance of p, and also keeps two endpoints for measuring distance to the segment. The static
 * reachesWall and crossesWall test the move in Defaults.moveSegment against Defaults.wallSegment,
 * using the heights in Defaults.moveHeights to decide whether the move is blocked. Only the x and
 * y of any Vector3 are used, and all instances share the static scratch vectors.
 */
public final class LineSegment
{
    private Vec2 normal;
    private float offset;
    private Vec2 startPoint;
    private Vec2 endPoint;

    public LineSegment()
    {
        offset = 0.0F;
        normal = null;
        startPoint = null;
        endPoint = null;
        // The vectors are allocated before any setter runs because the setters write into them
        // instead of replacing them.
        normal = new Vec2(0.0F, 0.0F);
        startPoint = new Vec2(0.0F, 0.0F);
        endPoint = new Vec2(0.0F, 0.0F);
    }

    public LineSegment(Vector3 start, Vector3 end)
    {
        offset = 0.0F;
        normal = null;
        startPoint = null;
        endPoint = null;
        normal = new Vec2(0.0F, 0.0F);
        startPoint = new Vec2(0.0F, 0.0F);
        endPoint = new Vec2(0.0F, 0.0F);
        setEndpoints(start.getX(), start.getY(), end.getX(), end.getY());
    }

    public final void setEndpoints(Vector3 start, Vector3 end)
    {
        setEndpoints(start.getX(), start.getY(), end.getX(), end.getY());
    }

    public LineSegment(float x1, float y1, float x2, float y2)
    {
        offset = 0.0F;
        normal = null;
        startPoint = null;
        endPoint = null;
        normal = new Vec2(0.0F, 0.0F);
        startPoint = new Vec2(0.0F, 0.0F);
        endPoint = new Vec2(0.0F, 0.0F);
        setEndpoints(x1, y1, x2, y2);
    }

    public final void setPointAndDirection(Vector3 point, float dirX, float dirY)
    {
        // The given direction becomes the normal exactly as passed, without normalizing, so the
        // line runs through point at right angles to that direction and signed distances scale
        // with its length; the end point is left unchanged.
        startPoint.set(point.getX(), point.getY());
        normal.set(dirX, dirY);
        offset = -(point.getX() * normal.getX() + point.getY() * normal.getY());
    }

    public final void setEndpoints(float x1, float y1, float x2, float y2)
    {
        // the normal is perpendicular to the segment direction
        normal.set(y2 - y1, x1 - x2);
        // Example: (0,0) to (2,0) gives normal (0,-2), normalized to (0,-1), and offset 0, so the
        // point (1,3) lies at signed distance -3.
        normal.normalize();
        offset = -(x1 * normal.getX() + y1 * normal.getY());
        startPoint.set(x1, y1);
        endPoint.set(x2, y2);
    }

    public final float getNormalX()
    {
        return normal.getX();
    }

    public final float getNormalY()
    {
        return normal.getY();
    }

    public final Vec2 getNormal()
    {
        // Returns the internal vector, so changes made through it alter this segment; the same
        // holds for getStart and getEnd.
        return normal;
    }

    public final Vec2 getStart()
    {
        return startPoint;
    }

    public final Vec2 getEnd()
    {
        return endPoint;
    }

    public static boolean reachesWall()
    {
        // Signed distance of the move's start from the wall line, positive on the side the wall
        // normal points to.
        float startDistance = Vec2.dot(Defaults.wallSegment.normal, Defaults.moveSegment.startPoint) + Defaults.wallSegment.offset;
        // Same test as the first branch of crossesWall, but with twice the tolerance.
        if(startDistance > 2.0F * Display2.tolerance && Defaults.wallSegment.distanceToPoint(Defaults.moveSegment.endPoint) < 2.0F * Display2.tolerance && Defaults.moveHeights.getY() < Defaults.moveHeights.length())
            return true;
        return false;
    }

    public static boolean crossesWall()
    {
        float startDistance = Vec2.dot(Defaults.wallSegment.normal, Defaults.moveSegment.startPoint) + Defaults.wallSegment.offset;
        // The move is blocked when it starts more than the tolerance in front of the wall, ends
        // within the tolerance of the wall segment, and moveHeights.getY() is below
        // moveHeights.length().
        if(startDistance > Display2.tolerance && Defaults.wallSegment.distanceToPoint(Defaults.moveSegment.endPoint) < Display2.tolerance && Defaults.moveHeights.getY() < Defaults.moveHeights.length())
            return true;
        int startSide = TrigMath.signOf(startDistance);
        int endSide = TrigMath.signOf(Vec2.dot(Defaults.wallSegment.normal, Defaults.moveSegment.endPoint) + Defaults.wallSegment.offset);
        // Otherwise the wall's endpoints must lie on opposite sides of the move line, the move's
        // ends must lie on opposite sides of the wall line, and the end side must be zero or
        // negative.
        if(TrigMath.signOf(Vec2.dot(Defaults.moveSegment.normal, Defaults.wallSegment.startPoint) + Defaults.moveSegment.offset) != TrigMath.signOf(Vec2.dot(Defaults.moveSegment.normal, Defaults.wallSegment.endPoint) + Defaults.moveSegment.offset) && startSide != endSide && !(endSide > 0.001F))
        {
            float dx1 = Defaults.moveSegment.endPoint.getX() - Defaults.moveSegment.startPoint.getX();
            float dy1 = Defaults.moveSegment.endPoint.getY() - Defaults.moveSegment.startPoint.getY();
            float dx2 = Defaults.wallSegment.endPoint.getX() - Defaults.wallSegment.startPoint.getX();
            float dy2 = Defaults.wallSegment.endPoint.getY() - Defaults.wallSegment.startPoint.getY();
            // This is the 2D cross product of the two directions; zero means the segments are
            // parallel, and that case counts as blocked under the same height test.
            float denominator = dx2 * dy1 - dy2 * dx1;
            if(denominator == 0.0F && Defaults.moveHeights.getY() < Defaults.moveHeights.length())
                return true;
            // parameters of the intersection point along both segments
            float t1 = (dx1 * (Defaults.wallSegment.startPoint.getY() - Defaults.moveSegment.startPoint.getY()) + dy1 * (Defaults.moveSegment.startPoint.getX() - Defaults.wallSegment.startPoint.getX())) / denominator;
            // t1 runs along the wall and t2 along the move. Example: a move from (0,0) to (2,0)
            // and a wall from (1,-1) to (1,1) give denominator -4, t1 = 0.5 and t2 = 0.5.
            float t2 = (dx2 * (Defaults.moveSegment.startPoint.getY() - Defaults.wallSegment.startPoint.getY()) + dy2 * (Defaults.wallSegment.startPoint.getX() - Defaults.moveSegment.startPoint.getX())) / -denominator;
            // Both parameters may overshoot by 0.001. The height is interpolated along the move,
            // from moveHeights.getX() at t2 = 0 to getY() at t2 = 1, and must be below
            // moveHeights.length().
            if(t1 >= -0.001F && t1 <= 1.001F && t2 >= -0.001F && t2 <= 1.001F)
                return Defaults.moveHeights.getX() + t2 * (Defaults.moveHeights.getY() - Defaults.moveHeights.getX()) < Defaults.moveHeights.length();
        }
        return false;
    }

    public final float distanceToPoint(Vec2 point)
    {
        scratchA.subtract(endPoint, startPoint);
        scratchB.subtract(point, startPoint);
        // projection of the point onto the segment, 0 at the start and 1 at the end
        float t = Vec2.dot(scratchB, scratchA) / Vec2.dot(scratchA, scratchA);
        // Before the start, the distance to the start point is returned. If start and end
        // coincide, t is NaN, both tests fail and the line distance is used.
        if(t < 0.0F)
            return scratchB.length();
        if(t > 1.0F)
        {
            // Past the end, the distance to the end point is returned. Example: segment (0,0) to
            // (2,0) and point (3,1) give t = 1.5 and a distance of sqrt 2.
            scratchB.set(point.getX() - endPoint.getX(), point.getY() - endPoint.getY());
            return scratchB.length();
        } else
        {
            return Math.abs(Vec2.dot(normal, point) + offset);
        }
    }

    public final float signedDistance(Vector3 point)
    {
        return Vec2.dotVectorPoint(normal, point) + offset;
    }

    /**
     * These are shared by every instance, so distanceToPoint calls must not overlap across
     * threads.
     */
    private static Vec2 scratchA = new Vec2(0.0F, 0.0F);
    private static Vec2 scratchB = new Vec2(0.0F, 0.0F);

}
