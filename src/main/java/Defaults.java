/**
 * Shared static state: zeroed move segment and heights, a null wall segment, ready false.
 */
public final class Defaults {

    public static LineSegment moveSegment = new LineSegment(0.0f, 0.0f, 0.0f, 0.0f);
    public static LineSegment wallSegment = null;
    public static Vector3 moveHeights;
    public static boolean ready = false;

    static {
        moveHeights = new Vector3(0.0f, 0.0f, 0.0f);
    }

}
