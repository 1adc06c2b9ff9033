/*
 * Computes a car's handling figures like CarSpecs, but the curves also depend on the chapter index
 * in GameState. Grip, acceleration, top speed and speed each scale a checkpoint curve by one
 * tuning field. In chapter 0 the 0.75 base stands alone because chapter * v is zero. load fills
 * the speed, accel, gear and boost values from a stream and resets the tuning fields to the
 * constructor's values.
 */
import java.io.IOException;
import java.io.InputStream;

public final class CarSpecsLoaded extends Vehicle {

    public final float computeGrip() {
        float v = 0.2f;
        float d = checkpoint;
        if(GameState.getChapterIndex() == 1 && super.checkpoint == 0) {
            v = 0.35f;
        }
        // Only chapter 0 shrinks d: checkpoint 2 gives d = 1.3 and a result of 0.75 * 7.3 / 7 * 80
        // ≈ 62.6.
        if(GameState.getChapterIndex() == 0 && super.checkpoint > 0) {
            d = 0.65f * checkpoint;
        }
        if(GameState.chapterIndex == 2) {
            // Chapter 2 has its own curve, whose leading factor stops shrinking once d passes 4: d
            // = 2 gives (12 * 9 / 7) * 80 / 20 ≈ 61.7.
            return ((14.0f - Math.min(d, 4.0f)) * (d * 2.0f + 5.0f) / 7.0f) * rollResistance / 20.0f;
        }
        return ((0.75f + GameState.getChapterIndex() * v) * (d + 6.0f) / 7.0f) * rollResistance;
    }

    public final float computeAccel() {
        float v = 0.2f;
        if(GameState.getChapterIndex() == 1 && super.checkpoint == 0) {
            v = 0.35f;
        }
        if(GameState.chapterIndex == 2) {
            // Chapter 2 ignores v and halves frontAxleOffset: checkpoint 0 gives (5 / 7) * 150 / 2
            // ≈ 53.6.
            return ((2.0f * checkpoint + 5.0f) / 7.0f) * frontAxleOffset / 2.0f;
        }
        if(GameState.chapterIndex == 1) {
            // Chapter 1 uses checkpoint + 6, which equals 2 * checkpoint + 5 only at checkpoint 1.
            return ((0.75f + GameState.getChapterIndex() * v) * (checkpoint + 6) / 7.0f) * frontAxleOffset;
        }
        return ((0.75f + GameState.getChapterIndex() * v) * (2 * checkpoint + 5) / 7.0f) * frontAxleOffset;
    }

    public final float computeTopSpeed() {
        float v = 0.2f;
        if(GameState.getChapterIndex() == 1 && super.checkpoint == 0) {
            v = 0.35f;
        }
        return ((0.75f + GameState.getChapterIndex() * v) * (2.0f * checkpoint + 5.0f) / 7.0f) * rearAxleOffset;
    }

    public final float computeSpeed() {
        float v = 0.2f;
        if(GameState.getChapterIndex() == 1 && super.checkpoint == 0) {
            v = 0.35f;
        }
        return ((0.75f + GameState.getChapterIndex() * v) * (2.0f * checkpoint + 5.0f) / 7.0f) * dragCoefficient;
    }

    public CarSpecsLoaded(SantaPlayer car) {
        super(car);
        wheelRadius = 1;
        trackWidth = 1;
        mass = wheelRadius + trackWidth;
        power = 1500.0f;
        gripFactor = 1500.0f;
        downforce = power * 9.8f * 0.5f;
        frontAxleOffset = 150;
        rearAxleOffset = 0.5f;
        maxSteer = 0.62831855f;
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
        topSpeedBase = -6;
        topSpeedBoost = -3.0f;
        gearRatio = 1.3f;
    }

    public final void load(InputStream is) throws IOException {
        // Four floats are read in this fixed order. The casts truncate gearLevel and boostLevel
        // toward zero, so 2.9 becomes 2. If a read throws, the fields after it keep their old
        // values.
        super.speedFactor = StreamReader.readFloat(is);
        super.accelFactor = StreamReader.readFloat(is);
        super.gearLevel = (int)StreamReader.readFloat(is);
        super.boostLevel = (int)StreamReader.readFloat(is);
        frontAxleOffset = 150;
        rearAxleOffset = 0.5f;
        maxSteer = 0.62831855f;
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
        topSpeedBase = -6;
        topSpeedBoost = -3.0f;
        gearRatio = 1.3f;
    }

    public final float computeTorque() {
        return gearRatio * (1.0f + boostLevel / 10.0f);
    }

    public final float computeBoost() {
        return topSpeedBase * 2.0f;
    }

    public final float computeGearBoost() {
        return topSpeedBoost;
    }

}
