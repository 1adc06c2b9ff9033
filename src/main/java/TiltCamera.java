/**
 * Camera node that follows a MotionState on each update. It rebuilds its transform from identity,
 * translates to the body's position offset by height in z, then rotates by heading, by pitch about
 * x, and by a roll that eases toward five times the zoom, capped at ±1.5 degrees and moving at 5
 * degrees per second. The roll is also written to motionState.offset.
 */
public final class TiltCamera extends SceneNode {
   private float rollAngle = 0.0F;
   private float maxRoll = 1.5F;
   private float rollSpeed = 5.0F;

   public TiltCamera() {
      this.pitch = -0.0F;
      this.height = -0.6F;
   }

   public final void update(MotionState motionState, float dt) {
      this.transform.setIdentity();
      this.heading = motionState.getRotationDegrees();
      // Converts the smoothed pitch from radians to degrees, negates it and averages it with the
      // previous pitch, so each change is halved.
      this.pitch = (-motionState.getSmoothedPitch() * 57.295776F + this.pitch) / 2.0F;
      this.transform.postTranslate(motionState.getPositionX(), motionState.getPositionY(), motionState.getPositionZ() + this.height);
      this.frustum.setView(motionState.getPosition().getComponents(), -this.heading, 0.0F);
      float targetAngle = 5.0F * motionState.getZoom();
      if (targetAngle < -this.maxRoll) {
         targetAngle = -this.maxRoll;
      } else if (targetAngle > this.maxRoll) {
         targetAngle = this.maxRoll;
      }
      if (this.rollAngle < targetAngle) {
         this.rollAngle += dt * this.rollSpeed;
         if (this.rollAngle > targetAngle) {
            this.rollAngle = targetAngle;
         }
      } else if (this.rollAngle > targetAngle) {
         this.rollAngle -= dt * this.rollSpeed;
         if (this.rollAngle < targetAngle) {
            this.rollAngle = targetAngle;
         }
      }

      motionState.offset = this.rollAngle;
      this.transform.postRotate(180.0F - this.heading, 0.0F, 0.0F, 1.0F);
      this.transform.postRotate(270.0F + this.pitch, 1.0F, 0.0F, 0.0F);
      this.transform.postRotate(this.rollAngle, 0.0F, 0.0F, 1.0F);
      this.transform.postRotate(GameState.getRotationAngle(), 0.0F, 0.0F, 1.0F);
   }

   public final boolean isActive() {
      return false;
   }
}
