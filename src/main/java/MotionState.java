/**
 * Holds one moving object's motion state for per-frame updates: current and previous position,
 * velocity with its planar part and a derived scale, a speed that snaps to zero when near it,
 * rotation and spin, a touch vector with its start point and tilt ratio, and a pitch and a tilt
 * that are smoothed over time. Callers write through setters each frame. approachTargetPitch eases
 * smoothedPitch toward targetPitch, updateTilt low-pass filters tilt readings, and applyFlick
 * decays the touch vector until it crosses zero. setTargetPitch and updateTilt treat -100000.0 as
 * no reading.
 */
public final class MotionState
{
    /**
     * The getters return these vectors themselves, so a caller's changes to them alter this state.
     */
    private Vector3 position = null;
    private Vector3 previousPosition = null;
    private Vector3 velocity = null;
    private Vec2 touchPoint = null;
    private Vec2 touchStart = null;
    private float tiltRatio = 0.0f;
    private Vec2 forward = null;
    private float rotation = 0.0f;
    private float spin = 0.0f;
    private float speed = 0.0f;
    private float smoothedPitch = 0.0f;
    private float smoothedTilt = 0.0f;
    private float targetPitch = 0.0f;
    /**
     * Largest change of smoothedPitch per unit of delta in approachTargetPitch.
     */
    private float easing = 0.7f;
    private float scroll = 0.0f;
    private float scrollLimit = 0.0f;
    private float scale = 0.0f;
    private boolean locked = false;
    private boolean onGround = true;
    private float zoom = 0.0f;
    public float offset = 0.0f;

    public MotionState() {
        this.position = new Vector3(0.0f,0.0f,0.0f);
        this.previousPosition = new Vector3(0.0f,0.0f,0.0f);
        this.velocity = new Vector3(0.0f,0.0f,0.0f);
        this.touchPoint = new Vec2(0.0f,0.0f);
        this.touchStart = new Vec2(0.0f,0.0f);
        this.forward = new Vec2(0.0f,0.0f);
    }

    public final void setZoom(final float zoom) {
        this.zoom = zoom;
    }

    public final float getZoom() {
        return this.zoom;
    }

    public final float getPositionX() {
        return this.position.getX();
    }

    public final float getPositionY() {
        return this.position.getY();
    }

    public final float getPositionZ() {
        return this.position.getZ();
    }

    public final Vector3 getPosition() {
        return this.position;
    }

    public final Vector3 getPreviousPosition() {
        return this.previousPosition;
    }

    public final void setPosition(final float x, final float y, final float z) {
        this.moveTo(x, y, z, true);
    }

    public final void moveTo(final float x, final float y, final float z, final boolean onGround) {
        this.onGround = onGround;
        // The old position is copied before it is overwritten, so previousPosition always holds
        // the position from before the latest move.
        this.previousPosition.set(this.position.getX(), this.position.getY(), this.position.getZ());
        this.position.set(x, y, z);
    }

    public final float getScroll() {
        return this.scroll;
    }

    public final void setScroll(final float scroll) {
        this.scroll = scroll;
    }

    public final void addScroll(final float delta) {
        this.scroll += delta;
    }

    /**
     * Starting a new scroll sets the limit to 100; clearScrollLimit drops it to 0.
     */
    public final void resetScroll() {
        this.scroll = 0.0f;
        this.scrollLimit = 100.0f;
    }

    public final void clearScrollLimit() {
        this.scrollLimit = 0.0f;
    }

    public final float getScrollLimit() {
        return this.scrollLimit;
    }

    public final void setSpin(final float spin) {
        this.spin = spin;
    }

    public final void addSpin(final float delta) {
        this.spin += delta;
    }

    public final float getRotationDegrees() {
        // Converts radians to degrees; a rotation of 1.5707964, for example, gives 90.
        return this.rotation / 3.1415927f * 180.0f;
    }

    public final void setTargetPitch(final double pitch) {
        // -100000.0 marks a missing reading and leaves the target unchanged.
        if (pitch == -100000.0) {
            return;
        }
        this.targetPitch = (float)pitch;
    }

    public final void addTargetPitch(final double delta) {
        this.targetPitch += (float)delta;
    }

    /**
     * Moves at most easing * delta per call and clamps at the target, so it never overshoots:
     * going from 0 toward 1 with delta 1 gives 0.7, then 1.
     */
    public final void approachTargetPitch(final float delta) {
        if (this.smoothedPitch < this.targetPitch) {
            this.smoothedPitch += this.easing * delta;
            if (this.smoothedPitch > this.targetPitch) {
                this.smoothedPitch = this.targetPitch;
            }
        }
        else if (this.smoothedPitch > this.targetPitch) {
            this.smoothedPitch -= this.easing * delta;
            if (this.smoothedPitch < this.targetPitch) {
                this.smoothedPitch = this.targetPitch;
            }
        }
    }

    public final float getSmoothedPitch() {
        return this.smoothedPitch;
    }

    public final void updateTilt(final double tilt) {
        // Sentinel readings and readings beyond ±0.3 are dropped; others are blended in at one
        // fifth weight, so a smoothed value of 0 and a reading of 0.25 give 0.05.
        if (tilt != -100000.0 && !(Math.abs(tilt) > 0.3f)) {
            this.smoothedTilt = (4.0f * this.smoothedTilt + (float)tilt) / 5.0f;
            return;
        }
    }

    public final void addTilt(final float delta) {
        this.smoothedTilt += delta;
    }

    public final float getSmoothedTilt() {
        return this.smoothedTilt;
    }

    public final float getScale() {
        return this.scale;
    }

    public final void resetRotation(final float angle) {
        this.rotation = 0.0f;
    }

    public final float getRotation() {
        return this.rotation;
    }

    public final void addRotation(final float delta) {
        this.rotation += delta;
    }

    public final float getSpin() {
        return this.spin;
    }

    /**
     * Pulls touchPoint back along touchStart by factor on each call. Once TrigMath.signOf of its x
     * differs from that of touchStart's x, both are reset to zero; x starting at 10 with factor
     * 0.6 goes to 4, then to -2, and is reset.
     */
    public final void applyFlick(final float factor) {
        this.touchPoint.translate(-this.touchStart.getX() * factor, -this.touchStart.getY() * factor);
        if (TrigMath.signOf(this.touchPoint.getX()) != TrigMath.signOf(this.touchStart.getX())) {
            this.updateTouch(0.0f, 0.0f);
        }
    }

    public final Vec2 getTouchPoint() {
        return this.touchPoint;
    }

    public final float getTouchLength() {
        return this.touchPoint.length();
    }

    public final float getTiltRatio() {
        return this.tiltRatio;
    }

    public final float getSpeed() {
        return this.speed;
    }

    public final void setSpeedValue(final float speed) {
        // Values within ±0.001 are stored as exactly 0.
        if (Math.abs(speed) > 0.001f) {
            this.speed = speed;
        }
        else {
            this.speed = 0.0f;
        }
    }

    public final void addSpeed(final float delta) {
        // Deltas within ±0.001 are ignored, and a result that lands within ±0.001 snaps to 0.
        if (Math.abs(delta) > 0.001f) {
            this.speed += delta;
        }
        if (Math.abs(this.speed) < 0.001f) {
            this.speed = 0.0f;
        }
    }

    public final void setVelocity(final float x, final float y, float z) {
        // A z below -50 is replaced by 0 before storing; forward takes only x and y, and scale is
        // a tenth of the stored velocity's length().
        if (z < -50.0f) {
            z = 0.0f;
        }
        this.velocity.set(x, y, z);
        this.forward.set(x, y);
        this.scale = this.velocity.length() / 10.0f;
    }

    public final Vector3 getVelocity() {
        return this.velocity;
    }

    public final Vec2 getForward() {
        return this.forward;
    }

    /**
     * Sets an absolute touch point, while setTouch moves it relatively; both copy the result into
     * touchStart, so applyFlick decays from the latest point.
     */
    public final void updateTouch(final float x, final float y) {
        this.touchPoint.set(x, y);
        this.touchStart.set(x, y);
        this.updateTiltRatio();
    }

    public final void setTouch(final float dx, final float dy) {
        this.touchPoint.translate(dx, dy);
        this.touchStart.set(this.touchPoint.getX(), this.touchPoint.getY());
        this.updateTiltRatio();
    }

    private void updateTiltRatio() {
        final float length;
        // tiltRatio is y over length(), so y 4 with length 5 gives 0.8; a zero length yields 0
        // instead of a division by zero.
        if ((length = this.touchPoint.length()) > 0.0f) {
            this.tiltRatio = this.touchPoint.getY() / length;
        }
        else {
            this.tiltRatio = 0.0f;
        }
    }

    public final boolean isOnGround() {
        return this.onGround;
    }

    public final void setLocked(final boolean locked) {
        this.locked = locked;
    }

    public final boolean isLocked() {
        return this.locked;
    }
}
