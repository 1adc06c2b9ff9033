public final class Defaults {

    public static LineSegment moveSegment = new LineSegment(0.0f, 0.0f, 0.0f, 0.0f);
    public static LineSegment wallSegment = null;
    public static Vector3 moveHeights;
    public static boolean ready = false;

    static {
        // The Vec2 is created and discarded; only its constructor's side effects remain.
        new Vec2(0.0f, 0.0f);
        moveHeights = new Vector3(0.0f, 0.0f, 0.0f);
    }

}
