/**
 * Derives a car's handling figures from the inherited checkpoint value and the tuning fields the
 * constructor fills in. Grip, acceleration, top speed and speed scale one curve, (v + 0.75) * (2 *
 * checkpoint + 5) / 7, with v 0.35 at checkpoint 0 and 0.2 otherwise, by rollResistance,
 * frontAxleOffset, rearAxleOffset and dragCoefficient.
 */
public final class CarSpecs extends Vehicle {

    public final float computeGrip() {
        float v = 0.2f;
        float d = checkpoint;
        if(super.checkpoint == 0) {
            v = 0.35f;
        }
        if(super.checkpoint == 1) {
            d = 0.7f * checkpoint;
        }
        // With the constructor's rollResistance of 80, checkpoint 1 gives d = 0.7 and (0.95 * 6.4
        // / 7) * 80 ≈ 69.5, while checkpoint 0 gives (1.1 * 5 / 7) * 80 ≈ 62.9.
        return ((v + 0.75f) * (d * 2.0f + 5.0f) / 7.0f) * rollResistance;
    }

    public final float computeAccel() {
        float v = 0.2f;
        if(super.checkpoint == 0) {
            v = 0.35f;
        }
        return ((v + 0.75f) * (2.0f * checkpoint + 5.0f) / 7.0f) * frontAxleOffset;
    }

    public final float computeTopSpeed() {
        float v = 0.2f;
        if(super.checkpoint == 0) {
            v = 0.35f;
        }
        return ((v + 0.75f) * (2.0f * checkpoint + 5.0f) / 7.0f) * rearAxleOffset;
    }

    public final float computeSpeed() {
        float v = 0.2f;
        if(super.checkpoint == 0) {
            v = 0.35f;
        }
        return ((v + 0.75f) * (2.0f * checkpoint + 5.0f) / 7.0f) * dragCoefficient;
    }

    public CarSpecs(SantaPlayer car) {
        super(car);
        wheelRadius = 1;
        trackWidth = 1;
        mass = wheelRadius + trackWidth;
        power = 1500.0f;
        gripFactor = 1500.0f;
        downforce = power * 9.8f * 0.5f;
        frontAxleOffset = 150;
        rearAxleOffset = 0.5f;
        maxSteer = 1.0471976f;
        rollResistance = 80.0f;
        dragCoefficient = 20.0f;
        brakeBias = -30.0f;
        steerLimit = 0.7853982f;
        steerRate = 1.5707964f;
        inertia = 60.0f;
        tireWear = 2.0f;
        topSpeedBase = -20.0f;
        topSpeedBoost = -20.0f;
        gearRatio = 1.3f;
        // The second assignments win, so computeBoost returns -12 and computeGearBoost returns -3.
        topSpeedBase = -6;
        topSpeedBoost = -3.0f;
        gearRatio = 1.3f;
    }

    public final float computeTorque() {
        // boostLevel 5 gives 1.3 * 1.5 = 1.95.
        return gearRatio * (1.0f + boostLevel / 10.0f);
    }

    public final float computeBoost() {
        return topSpeedBase * 2.0f;
    }

    public final float computeGearBoost() {
        return topSpeedBoost;
    }

}
