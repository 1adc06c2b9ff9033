/**
 * Vehicle tuning with unit wheel radius and track width, and mass set to their sum. Its boosts
 * scale the base speeds by GameState background factors; computeBoost also multiplies by
 * (boostLevel + 3) / 7.
 */
public final class PhysicsBody extends Vehicle {
   public PhysicsBody(SantaPlayer player) {
      super(player);
      this.wheelRadius = 1.0F;
      this.trackWidth = 1.0F;
      this.mass = this.wheelRadius + this.trackWidth;
      this.gripFactor = 1500.0F;
   }

   public final float computeBoost() {
      return this.topSpeedBase * GameState.backgroundScaleY * (this.boostLevel + 3) / 7.0F;
   }

   public final float computeGearBoost() {
      return this.topSpeedBoost * GameState.backgroundScaleX;
   }
}
