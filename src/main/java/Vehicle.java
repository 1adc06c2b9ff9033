/*
 * Abstract holder of vehicle tuning values that load decodes from a binary stream, plus formulas
 * that combine those values with global state (GameState.chapterIndex, SantaPlayer.turboEnabled,
 * boostTime and slowTime, and the GameView flags) into speed, grip, torque, drag and boost
 * figures. Until load runs, most fields are zero apart from maxSpeed 70, maxDistance 1000 and
 * damping 0.4. The owning SantaPlayer supplies the distance count and slot kind used by
 * computeSpeed and computeGrip.
 */
import java.io.IOException;
import java.io.InputStream;

public abstract class Vehicle {
   protected float mass;
   protected float wheelRadius;
   protected float trackWidth;
   protected float power;
   protected float gripFactor;
   protected float downforce;
   protected float frontAxleOffset = 0.0F;
   protected float rearAxleOffset = 0.0F;
   protected float maxSteer = 0.0F;
   protected float dragCoefficient = 0.0F;
   protected float rollResistance = 0.0F;
   protected float brakeBias = 0.0F;
   protected float steerLimit = 0.0F;
   protected float steerRate = 0.0F;
   protected float inertia = 0.0F;
   protected float tireWear = 0.0F;
   private float maxSpeed = 0.0F;
   private float maxDistance = 0.0F;
   protected float topSpeedBase = 0.0F;
   protected float topSpeedBoost = 0.0F;
   protected float gearRatio = 0.0F;
   private float damping = 0.4F;
   protected float speedFactor = 0.0F;
   protected float accelFactor = 0.0F;
   protected int gearLevel = 0;
   protected int boostLevel = 0;
   protected int checkpoint = 0;
   private boolean initialized = false;
   private float handling = 0.0F;
   private SantaPlayer player = null;

   public Vehicle(SantaPlayer player) {
      this.player = player;
      this.mass = 0.0F;
      this.wheelRadius = 0.0F;
      this.trackWidth = 0.0F;
      this.power = 0.0F;
      this.gripFactor = 0.0F;
      this.downforce = 0.0F;
      this.maxSpeed = 70.0F;
      this.maxDistance = 1000.0F;
   }

   public final float getDamping() {
      return this.damping;
   }

   public final float getMass() {
      return this.mass;
   }

   public final float getWheelRadius() {
      return this.wheelRadius;
   }

   public final float getTrackWidth() {
      return this.trackWidth;
   }

   public final float getPower() {
      return this.power;
   }

   public final float getGripFactor() {
      return this.gripFactor;
   }

   public final float getDownforce() {
      return this.downforce;
   }

   public float computeAccel() {
      // After load, accelFactor is 2, so this gives (2 + 1) / 5 = 0.6 × frontAxleOffset.
      return (this.accelFactor + 1.0F) / 5.0F * this.frontAxleOffset;
   }

   public float computeTopSpeed() {
      // After load, gearLevel is 10, giving 11 / 5 = 2.2 × rearAxleOffset.
      return (this.gearLevel + 1) / 5.0F * this.rearAxleOffset;
   }

   public final float computeDrag(float speed) {
      // Speed is doubled with a floor of 2.5: an input of 1 gives 2, raised to 2.5; an input of 3
      // gives 6.
      if((speed *= 2.0F) < 2.5F) {
         speed = 2.5F;
      }

      return this.maxSteer * speed;
   }

   public float computeSpeed() {
      float speed;
      // In chapter 2 without turbo, each unit of factor above 3 adds 1 instead of 10: a factor of
      // 4 gives 40 − 9 = 31.
      if(GameState.chapterIndex == 2 && !SantaPlayer.turboEnabled && this.speedFactor > 3.0F) {
         speed = this.speedFactor * 10.0F - (this.speedFactor - 3.0F) * 9.0F;
      } else {
         speed = this.speedFactor * 10.0F;
      }

      // With speedFactor 2, (20/10 + 1)/5 = 0.6 × dragCoefficient × a multiplier. The multiplier
      // starts at 1.5 and adds 1 per 600000 distance, 0.4 per slot kind, boostTime/10, and 0.6
      // once GameView.started; the result is divided by 1 + slowTime/15.
      return (speed / 10.0F + 1.0F) / 5.0F * this.dragCoefficient * (1.5F + this.player.getDistanceCount() / 600000.0F + 0.4F * this.player.getSlotKind() + SantaPlayer.boostTime / 10.0F + (GameView.started?0.6F:0.0F)) / (1.0F + SantaPlayer.slowTime / 15.0F);
   }

   public float computeGrip() {
      // Uses the same multiplier as computeSpeed, applied to rollResistance.
      return (this.speedFactor + 1.0F) / 5.0F * this.rollResistance * (1.5F + this.player.getDistanceCount() / 600000.0F + 0.4F * this.player.getSlotKind() + SantaPlayer.boostTime / 10.0F + (GameView.started?0.6F:0.0F)) / (1.0F + SantaPlayer.slowTime / 15.0F);
   }

   public final float getBrakeBias() {
      return this.brakeBias;
   }

   public final float computeSteer(float speed) {
      // Speed is quartered with a floor of 1.3: an input of 4 gives 1, raised to 1.3.
      if((speed *= 0.25F) < 1.3F) {
         speed = 1.3F;
      }

      return this.steerLimit * speed;
   }

   public final float getSteerRate() {
      return this.steerRate;
   }

   public final float getInertia() {
      return this.inertia;
   }

   public final float getMaxSpeed() {
      return this.maxSpeed;
   }

   public final float getMaxDistance() {
      return this.maxDistance;
   }

   public float computeBoost() {
      // In chapter 2 without turbo, while GameView.stamp is 0, the base gets +10 instead of being
      // doubled.
      return GameState.chapterIndex == 2 && !SantaPlayer.turboEnabled && GameView.stamp == 0?this.topSpeedBase + 10.0F:this.topSpeedBase * 2.0F;
   }

   public float computeGearBoost() {
      return GameState.chapterIndex == 2 && !SantaPlayer.turboEnabled && GameView.stamp == 0?this.topSpeedBoost + 10.0F:this.topSpeedBoost;
   }

   public float computeTorque() {
      // After load, boostLevel is 10, so the factor is 1 + 10/10 = 2; chapter 2 without turbo
      // multiplies by another 1.2.
      return GameState.chapterIndex == 2 && !SantaPlayer.turboEnabled?this.gearRatio * (1.0F + this.boostLevel / 10.0F) * 1.2F:this.gearRatio * (1.0F + this.boostLevel / 10.0F);
   }

   public final float getTireWear() {
      return this.tireWear;
   }

   public void load(InputStream in) throws IOException {
      // The five header bytes are read and discarded; the factors get fixed values instead.
      this.speedFactor = 2.0F;
      StreamReader.readByte(in);
      this.accelFactor = 2.0F;
      StreamReader.readByte(in);
      this.gearLevel = 10;
      StreamReader.readByte(in);
      this.boostLevel = 10;
      StreamReader.readByte(in);
      this.initialized = true;
      StreamReader.readByte(in);
      // stored values are offset by 1000 and scaled by 100
      this.power = (StreamReader.readShort(in) - 1000) / 100.0F * 1000.0F;
      this.downforce = this.power * 9.8F * 0.5F;
      this.frontAxleOffset = (StreamReader.readShort(in) - 1000) / 100.0F;
      this.rearAxleOffset = (StreamReader.readShort(in) - 1000) / 100.0F;
      // The constant is divided by the decoded value, so a stored 1000 decodes to 0 and produces
      // float infinity rather than an exception.
      this.maxSteer = 2.3561945F / ((StreamReader.readShort(in) - 1000) / 100.0F);
      this.rollResistance = (StreamReader.readShort(in) - 1000) / 100.0F;
      this.dragCoefficient = (StreamReader.readShort(in) - 1000) / 100.0F;
      this.brakeBias = (StreamReader.readShort(in) - 1000) / 100.0F;
      this.steerLimit = 3.1415927F / ((StreamReader.readShort(in) - 1000) / 100.0F);
      this.steerRate = 3.1415927F / ((StreamReader.readShort(in) - 1000) / 100.0F);
      this.inertia = (StreamReader.readShort(in) - 1000) / 100.0F;
      // Shorts at this position and the three before handling are read only to keep the stream
      // aligned.
      StreamReader.readShort(in);
      this.tireWear = (StreamReader.readShort(in) - 1000) / 100.0F;
      this.topSpeedBase = (StreamReader.readShort(in) - 1000) / 100.0F;
      this.topSpeedBoost = (StreamReader.readShort(in) - 1000) / 100.0F;
      this.gearRatio = (StreamReader.readShort(in) - 1000) / 100.0F;
      StreamReader.readShort(in);
      StreamReader.readShort(in);
      StreamReader.readShort(in);
      this.handling = (StreamReader.readShort(in) - 1000) / 100.0F;
      if(this.speedFactor == 3.0F && this.accelFactor == 3.0F) {
         this.speedFactor *= 0.85F;
         this.accelFactor *= 0.85F;
      }

   }

   public final float getHandling() {
      return this.handling;
   }

   public final boolean isInitialized() {
      return this.initialized;
   }

   public final void setCheckpoint(int number) {
      // Stored one lower, so setCheckpoint(1) makes getStage return 0.
      this.checkpoint = number - 1;
   }

   public final int getStage() {
      return this.checkpoint;
   }
}
