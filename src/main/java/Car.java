/*
 * Drives a computer-controlled car. The constructor sets up a WaypointPath over the world, and
 * each onStep asks it for the next target node, turns the car toward that node, and picks one of
 * the onChange calls from the steering amount and the body scale. updateStuckTimer can stop the
 * car and hand onStep to a 1.5 second branch. collidesWith separates two players that come within
 * 0.8 of each other in the plane. reloadModels, updateModels and renderPending keep the mesh, its
 * rotation and its shadow in step with the body and the score multiplier.
 */
import java.io.IOException;
import java.io.InputStream;

public final class Car extends SantaPlayer
{

    /**
     * toTarget and sideAxis are allocated once here and reused by onStep on every step, while
     * target is replaced by each findNode result.
     */
    public Car(TextureCache textures, InputStream stream, int playerIndex, TileGrid world, int slot)
    {
        super(textures, stream, playerIndex, world, slot);
        target = null;
        speedValue = 0.0F;
        reverseTimer = 0.0F;
        toTarget = null;
        sideAxis = null;
        aiController = null;
        finishedFlag = false;
        lastSideSpeed = 0.0F;
        lastHeading = 0.0F;
        dimColor = 0xa0a0a0;
        brightColor = 0xd0d0d0;
        target = new Vec2(0.0F, 0.0F);
        toTarget = new Vec2(0.0F, 0.0F);
        sideAxis = new Vec2(0.0F, 0.0F);
        aiController = new WaypointPath(world);
    }

    protected final void createHandling()
    {
        // Handling is a CarSpecsLoaded built on this car, and onStep and onAirborne read its
        // stage.
        handling = new CarSpecsLoaded(this);
    }

    public final void refreshModels(TextureCache textures)
    {
        // Reloads only when the score multiplier differs from the model kind last loaded, so
        // repeated calls with no change do nothing.
        if(currentModelKind == GameState.getScoreMultiplier())
            return;
        reloadModels(textures, true);
    }

    public final void reloadModels(TextureCache textures, boolean force)
    {
        // A multiplier above 1 switches textures on for TrackMesh, and nothing here switches them
        // off again.
        if(GameState.getScoreMultiplier() > 1)
            TrackMesh.textureEnabled = true;
        if(currentModelKind != GameState.getScoreMultiplier())
            currentModelKind = GameState.getScoreMultiplier();
        // A model kind of zero or less loads skinName and any higher kind loads modelName; both
        // use the same texture under /tex/.
        mainModel = Assets.meshLoader.loadModel((new StringBuffer()).append("/models/").append(currentModelKind <= 0 ? skinName : modelName).toString(), (new StringBuffer()).append("/tex/").append(textureName).toString(), false);
        // The shadow sprite is made at most once, and only with a positive multiplier in
        // fullscreen; if loading throws, the exception is dropped, the sprite stays null and the
        // next reload tries again.
        if(GameState.getScoreMultiplier() > 0 && GameState.getFullscreen() && shadowSprite == null)
            try
            {
                shadowSprite = new QuadSprite(textures.getTexture("/tex/shadow.png", true), true, true);
            }
            catch(Exception ignored) { }
        // Places the new mesh at the body position before updateModels rotates it.
        mainModel.setPosition(body.getPositionX(), body.getPositionY(), body.getPositionZ());
        updateModels();
    }

    public final boolean collidesWith(SantaPlayer other, boolean resolve)
    {
        // Until the step is done, the pending position is used instead of the body's committed
        // one, and the other player is handled the same way.
        Vector3 ownPosition;
        if(!isStepDone())
            ownPosition = getBodyPosition();
        else
            ownPosition = getBody().getPosition();
        Vector3 otherPosition;
        if(!other.isStepDone())
            otherPosition = other.getBodyPosition();
        else
            otherPosition = other.getBody().getPosition();
        float distance;
        // Only the planar distance counts: cars closer than 0.8 shake, have their bodies synced
        // and count as colliding even when resolve is false.
        if((distance = Vec2.pointDistance(ownPosition, otherPosition)) < 0.8F)
        {
            addShake();
            other.addShake();
            syncBodyPosition();
            other.syncBodyPosition();
            if(!resolve)
                return true;
            float bodyDistance = Vector3.distance(getBody().getPosition(), other.getBody().getPosition());
            // Fraction of the way from the pending toward the committed position where the cars
            // are exactly 0.8 apart; none when the two distances are the same.
            float ratio = bodyDistance != distance ? (0.8F - distance) / (bodyDistance - distance) : 0.0F;
            // Example: a pending distance of 0.5 and a committed distance of 1.0 give ratio (0.8 -
            // 0.5) / (1.0 - 0.5) = 0.6; addScaled combines each car's pending and committed
            // positions with this ratio, and the line between the two results is the contact line
            // that both cars are pushed along.
            sideForce.addScaled(getBodyPosition(), getBody().getPosition(), ratio);
            liftForce.addScaled(other.getBodyPosition(), other.getBody().getPosition(), ratio);
            scratchLine.setEndpoints(liftForce, sideForce);
            // When the two distances differ by less than 0.01, the stronger 0.5 factor is used,
            // otherwise 0.2, and each car is given the other's velocity.
            if(bodyDistance - distance < 0.01F)
            {
                applyRayForce(scratchLine, sideForce, 0.5F, 0.4F, other.getVelocity());
                other.applyRayForce(scratchLine, liftForce, 0.5F, 0.4F, getVelocity());
            } else
            {
                applyRayForce(scratchLine, sideForce, 0.2F, 0.4F, other.getVelocity());
                other.applyRayForce(scratchLine, liftForce, 0.2F, 0.4F, getVelocity());
            }
            return true;
        } else
        {
            return false;
        }
    }

    public final void onCollide()
    {
        // Once set, nothing in this class clears the flag, so canJump stays true from the first
        // collision on.
        finishedFlag = true;
    }

    public final boolean canJump()
    {
        return finishedFlag;
    }

    public final void onStep(float dt)
    {
        if(isFinished())
            return;
        // A positive lateralOffset acts as a delay: each step subtracts dt and skips all steering
        // until the offset reaches zero or below.
        if(lateralOffset > 0.0F)
        {
            lateralOffset -= dt;
            return;
        }
        skipNextDrag = true;
        reduceShake();
        // After being stuck, this branch runs instead of steering until reverseTimer runs out.
        if(reverseTimer > 0.0F)
        {
            onChangeY(dt);
            reverseTimer -= dt;
            return;
        }
        // The target comes from the path for the current surface height and handling stage.
        target = aiController.findNode(surfaceHeight, handling.getStage());
        Vec2 heading = getHeading();
        scratchLine.setPointAndDirection(getBody().getPosition(), heading.getX(), heading.getY());
        // Distance of the target from the line built through the body position with the heading as
        // its direction.
        float pathDistance = scratchLine.distanceToPoint(target);
        toTarget.subtract(target, getBody().getPosition());
        sideAxis.set(-getBody().getForward().getY(), getBody().getForward().getX());
        sideAxis.normalize();
        // signed angle between the forward direction and the direction to the target
        float side = TrigMath.signOf(Vec2.dot(sideAxis, target) - Vec2.dotPointVector(getBody().getPosition(), sideAxis));
        // acos of the cosine gives an unsigned angle from 0 to pi, and multiplying it by side
        // gives it the sign of the target's side.
        float angle = (float)TrigMath.acos(Vec2.cosineBetween(toTarget, getBody().getForward()));
        float steerOffset = 0.0F;
        float steer = side * angle;
        getBody().setSpin(0.0F);
        toTarget.length();
        // Squaring with the sign kept and scaling by 1.5 weakens small errors and strengthens
        // large ones, then the result is clamped to plus or minus 1.5; for example, an angle of
        // 0.5 gives 0.375, while 1.2 gives 2.16, which is clamped to 1.5.
        if((steer = 1.5F * steer * Math.abs(steer)) > 1.5F)
            steer = 1.5F;
        if(steer < -1.5F)
            steer = -1.5F;
        // Negative steering goes to onChangeZ and positive steering to onChangeAngle, both with a
        // positive amount; exactly zero calls neither.
        if(steer < -0.0F)
            onChangeZ(-steer);
        else
        if(steer > 0.0F)
            onChangeAngle(steer);
        centered = false;
        float ratio = 0.0F;
        // ratio is steering per unit of path distance, with the distance floored at 1; for
        // example, steer 0.375 at distance 0.5 gives 0.375.
        if(pathDistance > 0.0F)
        {
            if(pathDistance < 1.0F)
                pathDistance = 1.0F;
            ratio = (steer + steerOffset) / pathDistance;
        }
        // A large ratio against a scale above 1.2 makes the same onChangeY call as the stuck
        // branch; otherwise a small, gentle turn or a scale below 0.4 calls onChangeX, and any
        // other case calls neither. Example: ratio 0.375 and scale 2 give 2.625 > 2, so onChangeY
        // runs.
        if(7F * ratio > getBody().getScale() && getBody().getScale() > 1.2F)
            onChangeY(dt);
        else
        if(ratio < 0.1F && Math.abs(steer) < 1.0F || getBody().getScale() < 0.4F)
            onChangeX(dt);
    }

    public final void updateStuckTimer(float dt)
    {
        // airTime keeps adding dt across calls, and this method resets it only after it passes one
        // second.
        airTime += dt;
        // After more than one second accumulated, the car is stopped and the 1.5 second
        // reverseTimer branch starts.
        if(airTime > 1.0F)
        {
            airTime = 0.0F;
            reverseTimer = 1.5F;
            getBody().setSpin(0.0F);
            getBody().setVelocity(0.0F, 0.0F, 0.0F);
            getBody().setSpeedValue(0.0F);
        }
    }

    protected final void refreshGroundPlane()
    {
    }

    protected final void markSceneDirty()
    {
        // Sets the shared Defaults.ready flag; the car keeps no dirty state of its own.
        Defaults.ready = true;
    }

    public final void renderPending(Renderer3D renderer3d)
    {
        // The shadow is drawn only while one is pending and the multiplier is positive.
        if(!shadowPending || GameState.getScoreMultiplier() <= 0)
            return;
        drawShadow(renderer3d);
    }

    protected final void onAirborne()
    {
        super.onAirborne();
        // Skipped in chapter 1 and from handling stage 2 on. Example: a previous value of 2 and a
        // current value of 4 store 3 in both the velocity and lastSideSpeed.
        if(GameState.chapterIndex != 1 && handling.getStage() < 2)
        {
            // Averages sideways velocity with the previous value to damp jumps between frames.
            velocity.set(velocity.getX(), (velocity.getY() + lastSideSpeed) / 2.0F, velocity.getZ());
            lastSideSpeed = velocity.getY();
        }
    }

    protected final void updateModels()
    {
        // The drawn heading is the mean of this rotation and the previous one, converted from
        // radians to degrees; for example, pi/2 after 0 gives pi/4, which is a rotation of -45
        // degrees about z.
        float headingAngle = (body.getRotation() + lastHeading) / 2.0F;
        lastHeading = body.getRotation();
        mainModel.rotate((-headingAngle / 3.1415927F) * 180F, 0.0F, 0.0F, 1.0F);
        // Pitch turns about x and tilt about y, and the body offset is added after the degree
        // conversion.
        mainModel.postRotate((body.getSmoothedPitch() / 3.1415927F) * 180F, 1.0F, 0.0F, 0.0F);
        mainModel.postRotate((-body.getSmoothedTilt() / 3.1415927F) * 180F + getBody().offset, 0.0F, 1.0F, 0.0F);
    }

    private Vec2 target;
    private float speedValue;
    /**
     * Seconds left in the stuck branch of onStep, set to 1.5 by updateStuckTimer.
     */
    private float reverseTimer;
    private Vec2 toTarget;
    private Vec2 sideAxis;
    private WaypointPath aiController;
    /**
     * Set by onCollide and returned by canJump.
     */
    private boolean finishedFlag;
    /**
     * Sideways velocity kept from the previous airborne step for averaging.
     */
    private float lastSideSpeed;
    /**
     * Body rotation from the previous updateModels call.
     */
    private float lastHeading;
}
