public final class Defaults {

    public static LineSegment zeroVector = new LineSegment(0.0f, 0.0f, 0.0f, 0.0f);
    public static LineSegment vectorSlot = null;
    public static Vector3 zeroPoint;
    public static boolean ready = false;

    static {
        // The Vec2 is created and discarded; only its constructor's side effects remain.
        new Vec2(0.0f, 0.0f);
        zeroPoint = new Vector3(0.0f, 0.0f, 0.0f);
    }

}
