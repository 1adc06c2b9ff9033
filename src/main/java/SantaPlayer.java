/*
 * Simulates and draws one player-driven vehicle body on a tile-based track. The constructor reads
 * four strings and handling data from a stream, then loads the models those strings name. Input
 * callbacks adjust the MotionState's scroll and spin: onChangeX and onChangeY act on throttle,
 * while onChangeZ, onChangeAngle and applyBrake act on steering; update decays both once input
 * stops. Each step, updatePhysics turns the body's velocity into body-frame tire, engine, drag and
 * slope forces and integrates a candidate velocity and bodyPosition; updateGround may replace that
 * move with a wall bounce, and postPhysics then commits it and advances tilt, pitch and rotation.
 * Several scratch vectors and the brake, boost and slow timers are static, so all instances share
 * them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Transform;

public class SantaPlayer extends ValueListener {
  protected int dimColor = 11141120;
  protected int brightColor = 16711680;
  /**
   * The committed physical state. postPhysics writes it once per step, and rendering,
   * serialization and the input handlers all read from it.
   */
  protected MotionState body = null;
  /**
   * Built by createHandling before the constructor loads data into it, so a subclass that
   * overrides createHandling gets its own handling object filled from the same stream.
   */
  protected Vehicle handling = null;
  /**
   * The previous step's lateral front and rear tire forces; at low scale they are averaged with
   * the new ones to soften jumps.
   */
  private float lastFrontForce = 0.0F;
  private float lastRearForce = 0.0F;
  protected Model mainModel = null;
  private Model lowModel = null;
  private Model bonusModel = null;
  private Model bonusModelCopy = null;
  private Model lightsModel = null;
  /**
   * Cleared by throttle input (onChangeX/onChangeY) and set back to true by applyFriction. While
   * it is true, no throttle input has arrived since the last update, so scroll decays toward zero
   * and update damps speeds above 10.
   */
  private int pendingCount = 0;
  private boolean grounded = true;
  /**
   * Cleared by each steering input. recenterSteer zeroes the spin only when this is still true,
   * meaning no steering input arrived since its previous call.
   */
  protected boolean centered = true;
  private boolean firstStep = true;
  /**
   * Cross product of the two sampled terrain tangents. It is valid only on steps where
   * terrainSampled is true, and postPhysics turns it into tilt and target pitch.
   */
  private Vector3 terrainNormal = null;
  protected Vector3 bodyPosition = null;
  protected Vector3 velocity = null;
  /**
   * Body velocity in the body frame, with X forward and Y sideways, recomputed at the start of
   * each updatePhysics call.
   */
  private Vector3 headingVelocity = null;
  /**
   * Body-frame velocity carried from one integration substep to the next.
   */
  private Vector3 localVelocity = null;
  private Vector3 lastPosition = null;
  /**
   * Null while airborne; otherwise set to the terrain normal sampled under the body. Collision
   * code checks for null before reading it.
   */
  private Plane groundPlane = null;
  /**
   * Result of the last ground test in updatePhysics. The next call runs its 0.01 substeps only
   * while this is false.
   */
  private boolean onGround = true;
  /**
   * Yaw acceleration from the tire torque. postPhysics applies it to the body speed, and
   * updateSteer applies it to a preview.
   */
  private float spinRate = 0.0F;
  /**
   * Sine and cosine of the body rotation, cached by updatePhysics or updateHeadingOffset. The
   * collision methods reuse them later in the same step.
   */
  private float sinAngle = 0.0F;
  private float cosAngle = 0.0F;
  /**
   * Multiplier on the rear tire force while the body's scroll limit is positive.
   */
  private float rearGrip = 0.5F;
  private Vec2 headingVector = null;
  /**
   * Facing predicted by updateSteer. The body itself is not changed.
   */
  private Vec2 facingVector = null;
  private int scoreTicks = 0;
  private int turnTicks = 0;
  /**
   * distanceCount and totalCount both grow through addScore while not finished. Only distanceCount
   * can be overwritten, through setDistanceCount.
   */
  private int distanceCount = 0;
  private int bonusTicks = 0;
  private int totalCount = 0;
  protected float surfaceHeight = 0.0F;
  private float heightReadout = 0.0F;
  private int playerIndex = 0;
  /**
   * Time since the last postPhysics, added up by accumulateTime. Past 0.1, the body is brought to
   * a halt.
   */
  protected float airTime = 0.0F;
  protected TileGrid world = null;
  /**
   * Set by syncBodyPosition when a wall hit replaces the move, and cleared at the start of
   * updatePhysics. updateSteer skips its preview while it is set.
   */
  protected boolean stepDone = false;
  private int time = 0;
  /**
   * Starts at -1, so the first refreshModels call loads models unless GameState.getLives() returns
   * -1.
   */
  protected int currentModelKind = -1;
  /**
   * Set by render and cleared only by drawShadow. When vibration is on it stays set, so that a
   * later renderPending call can draw the shadow.
   */
  protected boolean shadowPending = false;
  protected String modelName = "";
  protected String skinName = "";
  protected String textureName = "";
  private Vec2 bounce = null;
  /**
   * True only on steps where updatePhysics found the body on the ground and sampled the four
   * terrain heights.
   */
  private boolean terrainSampled = false;
  private Vec2 frontWheelForce = null;
  private Vec2 rearWheelForce = null;
  private Vec2 wheelForce = null;
  /**
   * Static scratch vectors. Each constructor replaces them, every instance shares them, and they
   * hold meaningful values only within a single updatePhysics or applyRayForce call.
   */
  private static Vector3 engineForce = null;
  private static Vector3 gravityForce = null;
  private static Vector3 dragForce = null;
  private static Vector3 totalForce = null;
  private static Vector3 accel = null;
  private static Vector3 scratchVector = null;
  /**
   * Scratch transform that render uses to scroll the bonus model textures.
   */
  private Transform shadowTransform = null;
  protected Vector3 sideForce = null;
  protected Vector3 liftForce = null;
  private Vector3 tmpVector = null;
  protected LineSegment scratchLine = null;
  /**
   * Starting grid position from 0 to 5, read by placeOnTrack when there are opponents.
   */
  private int slot = 0;
  /**
   * Once set, input is ignored and scores stop counting. It also switches rendering and
   * orientation from lowModel and bonusModelCopy to mainModel and bonusModel.
   */
  private boolean finished = false;
  private boolean hitFlag = false;
  private int shakeLevel = 0;
  /**
   * Sequence number written with each state record. It is incremented after each write and
   * overwritten by readState.
   */
  private long packetSeq = 0L;
  protected float lateralOffset = 0.0F;
  protected boolean retired = false;
  protected static QuadSprite shadowSprite = null;
  /**
   * Ground height found by the last updatePhysics probe; the shadow is placed at this height.
   */
  private float groundHeight = 0.0F;
  private Transform bodyTransform = null;
  public static boolean turboEnabled = false;
  /**
   * When set, the next steering call skips its 1.2-based boost factor; either steering helper then
   * clears it.
   */
  public boolean skipNextDrag = false;
  /**
   * Countdown timers shared by all instances. A positive brakeTime swaps the steering direction in
   * onChangeZ and onChangeAngle.
   */
  public static float brakeTime = 0.0F;
  public static float boostTime = 0.0F;
  public static float slowTime = 0.0F;
  /**
   * prevPosition holds the last grounded position, and jumpStartPosition the one before it.
   * Because neither changes while airborne, their distance on landing is the jump length.
   */
  private Vec2 prevPosition = new Vec2(0.0F, 0.0F);
  private Vec2 jumpStartPosition = new Vec2(0.0F, 0.0F);
  private float wobbleAngle = 0.0F;
  private float wobbleTimer = 0.0F;
  private Transform lightTransform = null;
  /**
   * Exit fade state: exitTimer counts down from exitDuration (1.5) in updatePhysics while render
   * crossfades the models.
   */
  private boolean exiting = false;
  private float exitTimer = 0.0F;
  private float exitDuration = 1.5F;

  public SantaPlayer(TextureCache textures, InputStream stream, int playerIndex, TileGrid world, int slot) {
    this.world = world;
    this.playerIndex = playerIndex;
    this.slot = slot;
    this.body = new MotionState();
    this.body.setPosition(0.0F, 0.0F, 0.0F);
    this.headingVector = new Vec2(0.0F, 0.0F);
    this.frontWheelForce = new Vec2(0.0F, 0.0F);
    this.rearWheelForce = new Vec2(0.0F, 0.0F);
    this.facingVector = new Vec2(0.0F, 0.0F);
    // These timers are static, so constructing any player clears them for every instance; slowTime
    // is not reset here.
    brakeTime = 0.0F;
    boostTime = 0.0F;
    // The handling object must exist before the stream is read, because handling.load fills it.
    this.createHandling();

    try {
      this.modelName = StreamReader.readString(stream);
      this.skinName = StreamReader.readString(stream);
      this.textureName = StreamReader.readString(stream);
      // The fourth string in the stream is read and discarded so that handling data starts at the
      // right offset.
      StreamReader.readString(stream);
      this.handling.load(stream);
      stream.close();
    } catch (Exception ignored) {
    }

    // Models load before the vectors below are created; reloadModels and updateModels only read
    // body, which already exists.
    this.refreshModels(textures);
    this.bounce = new Vec2(0.0F, 0.0F);
    this.wheelForce = new Vec2(0.0F, 0.0F);
    this.terrainNormal = new Vector3(0.0F, 0.0F, 0.0F);
    this.headingVelocity = new Vector3(0.0F, 0.0F, 0.0F);
    this.localVelocity = new Vector3(0.0F, 0.0F, 0.0F);
    this.lastPosition = new Vector3(0.0F, 0.0F, 0.0F);
    gravityForce = new Vector3(0.0F, 0.0F, 0.0F);
    engineForce = new Vector3(0.0F, 0.0F, 0.0F);
    dragForce = new Vector3(0.0F, 0.0F, 0.0F);
    accel = new Vector3(0.0F, 0.0F, 0.0F);
    totalForce = new Vector3(0.0F, 0.0F, 0.0F);
    this.velocity = new Vector3(0.0F, 0.0F, 0.0F);
    this.bodyPosition = new Vector3(0.0F, 0.0F, 0.0F);
    this.sideForce = new Vector3(0.0F, 0.0F, 0.0F);
    this.liftForce = new Vector3(0.0F, 0.0F, 0.0F);
    this.tmpVector = new Vector3(0.0F, 0.0F, 0.0F);
    scratchVector = new Vector3(0.0F, 0.0F, 0.0F);
    this.scratchLine = new LineSegment(0.0F, 0.0F, 0.0F, 0.0F);
    this.bodyTransform = new Transform();
    this.lightTransform = new Transform();
    this.shadowTransform = new Transform();
  }

  /**
   * Starts the exit crossfade and moves the ground probe to 0.8 behind the body along its heading
   * (see updatePhysics). Once exitTimer reaches zero, only the bonus and lights models are drawn.
   */
  public final void beginExit() {
    this.exiting = true;
    this.exitTimer = this.exitDuration;
    Display2.probeOffset = 0.8F;
  }

  /**
   * Factory for the handling model. The constructor calls it before loading, so subclasses can
   * supply another Vehicle.
   */
  protected void createHandling() {
    this.handling = new PhysicsBody(this);
  }

  protected final void addShake() {
    this.shakeLevel += DR.rand.nextInt(10);
  }

  protected final void reduceShake() {
    if (this.shakeLevel > 0) {
      this.shakeLevel -= DR.rand.nextInt(2);
    }

  }

  public final int getSlotKind() {
    return 0;
  }

  /**
   * Reloads only when the lives count differs from the one the current models were loaded for.
   */
  public void refreshModels(TextureCache textures) {
    if (this.currentModelKind != GameState.getLives()) {
      this.reloadModels(textures, true);
    }
  }

  /**
   * When lives are zero or fewer, shadowPending stays set and nothing is drawn.
   */
  public void renderPending(Renderer3D renderer) {
    if (this.shadowPending) {
      if (GameState.getLives() <= 0) {
        return;
      }

      this.drawShadow(renderer);
    }

  }

  /**
   * Draws only after an exit has fully faded (exiting with exitTimer at zero); at all other times
   * it leaves shadowPending unchanged.
   */
  public final void drawShadow(Renderer3D renderer) {
    if (this.exiting && !(this.exitTimer > 0.0F)) {
      this.bodyTransform.setIdentity();
      this.bodyTransform.postTranslate(this.body.getPositionX(), this.body.getPositionY(), this.groundHeight);
      this.bodyTransform.postTranslate(-0.0F, -0.3F, 1.8F);
      // Radians are turned into degrees for the m3g Transform rotation calls; the axis order is Z
      // for heading, X for smoothed pitch, then Y for tilt plus offset.
      this.bodyTransform.postRotate(-this.body.getRotation() / 3.1415927F * 180.0F, 0.0F, 0.0F, 1.0F);
      this.bodyTransform.postRotate(this.body.getSmoothedPitch() / 3.1415927F * 180.0F, 1.0F, 0.0F, 0.0F);
      this.bodyTransform.postRotate(-this.body.getSmoothedTilt() / 3.1415927F * 180.0F + this.body.offset, 0.0F, 1.0F, 0.0F);
      // the shadow grows with the height above the ground
      float scale;
      // Above the ground, groundHeight minus Z is positive: 2 units up gives a scale of 1.6, and 5
      // or more units up is capped at 2.5.
      if ((scale = 1.0F + (this.groundHeight - this.body.getPositionZ()) * 0.3F) > 2.5F) {
        scale = 2.5F;
      }

      this.bodyTransform.postScale(0.55F * scale, 1.21F * scale, 1.1F);
      shadowSprite.renderRaw(renderer, this.bodyTransform);
      this.shadowPending = false;
    }

  }

  /**
   * Marks the models as loaded for the current lives count, then builds every model from the names
   * read in the constructor. Finally it moves all of them to the body and orients them.
   */
  public void reloadModels(TextureCache textures, boolean force) {
    TrackMesh.textureEnabled = false;
    if (this.currentModelKind != GameState.getLives()) {
      this.currentModelKind = GameState.getLives();
    }

    this.mainModel = Assets.meshLoader.loadModel((new StringBuffer()).append("/models/").append(this.modelName).toString(), (new StringBuffer()).append("/tex/").append(this.textureName).toString(), false);
    this.lowModel = Assets.meshLoader.loadModel("/models/santa_low", (new StringBuffer()).append("/tex/").append(this.textureName).toString(), false);
    // The static reflection flag is on only while the bonus model is built and is off again before
    // the lights model.
    CarModel.hasReflection = true;
    this.bonusModel = new CarModel(Assets.textures, "/models/bonus", "/tex/bonus.png", GameState.textureFilter, false, false);
    // Both fields refer to the same CarModel, so later code that positions, rotates, fades and
    // draws either field acts on that one object.
    this.bonusModelCopy = this.bonusModel;
    CarModel.hasReflection = false;
    this.lightsModel = new CarModel(Assets.textures, "/models/lights", "/tex/bonus.png", GameState.textureFilter, false, false);
    // The shadow sprite is static and loaded once, and only in fullscreen. Without it, render
    // never sets shadowPending.
    if (GameState.getFullscreen() && shadowSprite == null) {
      try {
        if (false) {
          throw (IOException) null;
        }
        shadowSprite = new QuadSprite(textures.getTexture("/tex/shadow.png", true), true, true);
      } catch (IOException ignored) {
      }
    }

    this.mainModel.setPosition(this.body.getPositionX(), this.body.getPositionY(), this.body.getPositionZ());
    this.lowModel.setPosition(this.body.getPositionX(), this.body.getPositionY(), this.body.getPositionZ());
    this.bonusModel.setPosition(this.body.getPositionX(), this.body.getPositionY(), this.body.getPositionZ());
    this.bonusModelCopy.setPosition(this.body.getPositionX(), this.body.getPositionY(), this.body.getPositionZ());
    this.lightsModel.setPosition(this.body.getPositionX(), this.body.getPositionY(), this.body.getPositionZ());
    this.updateModels();
  }

  public final void render(Renderer3D renderer) {
    // Z grows downward, so subtracting 0.5 draws the models 0.5 above the body point.
    this.mainModel.setPosition(this.body.getPositionX(), this.body.getPositionY(), this.body.getPositionZ() - 0.5F);
    this.lowModel.setPosition(this.body.getPositionX(), this.body.getPositionY(), this.body.getPositionZ() - 0.5F);
    this.bonusModel.setPosition(this.body.getPositionX(), this.body.getPositionY(), this.body.getPositionZ() - 0.5F);
    this.bonusModelCopy.setPosition(this.body.getPositionX(), this.body.getPositionY(), this.body.getPositionZ() - 0.5F);
    this.lightsModel.setPosition(this.body.getPositionX(), this.body.getPositionY(), this.body.getPositionZ() - 0.5F);
    this.updateModels();
    // The normal models are drawn until an exit finishes. During an exit their alpha is exitTimer
    // / 1.5, so at exitTimer 0.75 they are half transparent.
    if (!this.exiting || this.exitTimer > 0.0F) {
      if (shadowSprite != null) {
        this.shadowPending = true;
        // With vibration on, the shadow is left pending for a later renderPending call instead of
        // being drawn here.
        if (!GameState.getVibrationOn()) {
          this.renderPending(renderer);
        }
      }

      if (this.exiting) {
        this.lowModel.setAlpha(this.exitTimer / this.exitDuration);
        this.mainModel.setAlpha(this.exitTimer / this.exitDuration);
      }

      // A finished player is drawn with mainModel; otherwise the low model is used.
      if (this.finished) {
        renderer.renderModel(this.mainModel);
      } else {
        renderer.renderModel(this.lowModel);
      }
    }

    // During an exit, the bonus and lights models fade in with alpha (1.5 - exitTimer) / 1.5, the
    // inverse of the fade above.
    if (this.exiting) {
      if (this.bonusModel.texture != null) {
        // Scrolls the bonus texture horizontally once per full turn of the camera heading and
        // vertically with the smoothed pitch.
        float scrollU = RaceScreen.getActiveView().getHeading() / 360.0F;
        float scrollV = -this.body.getSmoothedPitch();
        this.shadowTransform.setIdentity();
        this.shadowTransform.postTranslate(scrollU, scrollV, 0.0F);
        this.bonusModel.texture.setTransform(this.shadowTransform);
      }

      if (this.bonusModelCopy.texture != null) {
        float scrollU = RaceScreen.getActiveView().getHeading() / 360.0F;
        float scrollV = -this.body.getSmoothedPitch();
        this.shadowTransform.setIdentity();
        this.shadowTransform.postTranslate(scrollU, scrollV, 0.0F);
        this.bonusModelCopy.texture.setTransform(this.shadowTransform);
      }

      if (shadowSprite != null) {
        this.shadowPending = true;
        if (!GameState.getVibrationOn()) {
          this.renderPending(renderer);
        }
      }

      this.bonusModelCopy.setAlpha((this.exitDuration - this.exitTimer) / this.exitDuration);
      this.bonusModel.setAlpha((this.exitDuration - this.exitTimer) / this.exitDuration);
      this.lightsModel.setAlpha((this.exitDuration - this.exitTimer) / this.exitDuration);
      if (this.finished) {
        renderer.renderModel(this.bonusModel);
      } else {
        renderer.renderModel(this.bonusModelCopy);
      }

      // blink the lights by shifting their texture every 150 ms
      if (System.currentTimeMillis() / 150L % 2L == 0L) {
        this.lightTransform.postTranslate(0.5F, 0.0F, 0.0F);
      }

      this.lightsModel.texture.setTransform(this.lightTransform);
      renderer.renderModel(this.lightsModel);
      this.lightTransform.setIdentity();
      this.lightsModel.texture.setTransform(this.lightTransform);
    }

  }

  /**
   * Forward throttle. While scroll is negative (reverse), the first press resets it instead of
   * adding to it. Otherwise scroll grows by computeAccel() * amount and is capped at
   * computeGrip(); for example, accel 2 and amount 0.5 add 1.
   */
  public final void onChangeX(float amount) {
    if (!this.finished) {
      this.firstStep = false;
      if (this.body.getScroll() < 0.0F) {
        this.body.resetScroll();
      } else {
        this.body.addScroll(this.getHandling().computeAccel() * amount);
        if (this.body.getScroll() > this.getHandling().computeGrip()) {
          this.body.setScroll(this.getHandling().computeGrip());
        }
      }
    }
  }

  /**
   * Reverse throttle. When the body is moving forward (not locked) faster than scale 0.1, the
   * press resets scroll, which acts as a brake. Otherwise scroll drops by accel * amount and is
   * floored at getBrakeBias().
   */
  public final void onChangeY(float amount) {
    if (!this.finished) {
      this.firstStep = false;
      if (!this.body.isLocked() && this.body.getScale() > 0.1F) {
        this.body.resetScroll();
      } else {
        this.body.addScroll(-this.getHandling().computeAccel() * amount);
        if (this.body.getScroll() < this.getHandling().getBrakeBias()) {
          this.body.setScroll(this.getHandling().getBrakeBias());
        }
      }
    }
  }

  /**
   * Steers in the positive spin direction. Below scale 0.01, spin is zeroed. Otherwise spin grows
   * by computeDrag(scale) * amount and is capped above at min(computeSteer(scale) / scale,
   * getSteerRate()); the negative side is not clamped here.
   */
  private void accelerateForward(float amount) {
    if (!this.finished) {
      if (this.body.getScale() < 0.01F) {
        this.body.setSpin(0.0F);
      } else {
        float drag = this.getHandling().computeDrag(this.body.getScale()) * amount;
        float spin = Math.abs(this.body.getSpin());
        // Under these conditions, small spins get an extra boost. At spin 0 the factor is 1.2, at
        // spin 0.5 it is 1.1, and it falls to 1.0 as |spin| reaches 1.
        if (!this.skipNextDrag && spin < 1.0F && this.handling.isInitialized() && (GameState.chapterIndex != 1 || turboEnabled) && GameState.getTiltSteering() == 0) {
          drag *= 1.2F - 0.2F * spin;
        }

        this.skipNextDrag = false;
        this.body.addSpin(drag);
        float limit;
        if (!(this.body.getScale() > 0.0F) || (limit = this.getHandling().computeSteer(this.body.getScale()) / this.body.getScale()) > this.getHandling().getSteerRate()) {
          limit = this.getHandling().getSteerRate();
        }

        if (this.body.getSpin() > limit) {
          this.body.setSpin(limit);
        }

      }
    }
  }

  /**
   * Sets spin directly to the full steer rate times amount, instead of accumulating it. The sign
   * flips while the body is locked (moving backward).
   */
  public final void applyBrake(float amount) {
    if (!this.finished) {
      this.centered = false;
      if (this.body.getScale() < 0.01F) {
        this.body.setSpin(0.0F);
      } else {
        this.body.setSpin(this.body.isLocked() ? this.getHandling().getSteerRate() * amount : -this.getHandling().getSteerRate() * amount);
      }
    }
  }

  /**
   * Mirror of accelerateForward: spin falls by the same amount and is clamped only below, at
   * -limit.
   */
  private void accelerateBackward(float amount) {
    if (!this.finished) {
      if (this.body.getScale() < 0.01F) {
        this.body.setSpin(0.0F);
      } else {
        float drag = -this.getHandling().computeDrag(this.body.getScale()) * amount;
        float spin = Math.abs(this.body.getSpin());
        if (!this.skipNextDrag && spin < 1.0F && this.handling.isInitialized() && (GameState.chapterIndex != 1 || turboEnabled) && GameState.getTiltSteering() == 0) {
          drag *= 1.2F - 0.2F * spin;
        }

        this.skipNextDrag = false;
        this.body.addSpin(drag);
        float limit;
        if (!(this.body.getScale() > 0.0F) || (limit = this.getHandling().computeSteer(this.body.getScale()) / this.body.getScale()) > this.getHandling().getSteerRate()) {
          limit = this.getHandling().getSteerRate();
        }

        if (this.body.getSpin() < -limit) {
          this.body.setSpin(-limit);
        }

      }
    }
  }

  /**
   * Steering input. The direction swaps while reversing or while brakeTime is running, so one
   * input can turn the body either way.
   */
  public final void onChangeZ(float amount) {
    if (!this.finished) {
      this.centered = false;
      if (!this.body.isLocked() && brakeTime <= 0.0F) {
        this.accelerateForward(amount);
      } else {
        this.accelerateBackward(amount);
      }
    }
  }

  /**
   * Opposite of onChangeZ, using the same swap rule.
   */
  public final void onChangeAngle(float amount) {
    if (!this.finished) {
      this.centered = false;
      if (!this.body.isLocked() && brakeTime <= 0.0F) {
        this.accelerateBackward(amount);
      } else {
        this.accelerateForward(amount);
      }
    }
  }

  public final void update(float delta) {
    // Speeds above 10 are damped when no throttle arrived since the last update, or while
    // airborne. At speed 13 with delta 0.1, the scale factor is 1 - 0.1 * 3 / 13 / 1.7 ≈ 0.986 on
    // the ground, and 0.988 in the air with divisor 2.
    if (this.firstStep || !this.body.isOnGround()) {
      // damp excessive velocity
      if (this.body.getVelocity().length() > 10.0F) {
        if (this.body.isOnGround()) {
          this.body.getVelocity().scale(1.0F - delta * (this.body.getVelocity().length() - 10.0F) / 13.0F / 1.7F);
        } else {
          this.body.getVelocity().scale(1.0F - delta * (this.body.getVelocity().length() - 10.0F) / 13.0F / 2.0F);
        }
      }
    }

    // Both calls rely on flags that the input handlers cleared since the previous update, so
    // update has to run once per frame after input is processed.
    this.applyFriction(delta);
    this.recenterSteer();
    this.body.applyFlick(delta * this.getHandling().getTireWear());
    // Every instance's update subtracts delta from these shared static timers, and each timer is
    // clamped at zero.
    if (boostTime > 0.0F && (boostTime -= delta) < 0.0F) {
      boostTime = 0.0F;
    }

    if (brakeTime > 0.0F && (brakeTime -= delta) < 0.0F) {
      brakeTime = 0.0F;
    }

    if (slowTime > 0.0F && (slowTime -= delta) < 0.0F) {
      slowTime = 0.0F;
    }

  }

  /**
   * Without throttle input, scroll moves toward zero by getInertia() * delta and never crosses it.
   * For example, scroll 0.3 with inertia 2 and delta 0.1 becomes 0.1, while scroll 0.1 would
   * overshoot to -0.1 and is clamped to 0.
   */
  public void applyFriction(float delta) {
    if (this.firstStep) {
      if (this.body.getScroll() > 0.0F) {
        this.body.addScroll(-this.getHandling().getInertia() * delta);
        if (this.body.getScroll() < 0.0F) {
          this.body.setScroll(0.0F);
        }
      } else {
        this.body.addScroll(this.getHandling().getInertia() * delta);
        if (this.body.getScroll() > 0.0F) {
          this.body.setScroll(0.0F);
        }
      }

    } else {
      this.firstStep = true;
    }
  }

  /**
   * Spin survives only while steering input keeps arriving: a call after input just re-arms the
   * flag, and the next call without input zeroes spin.
   */
  public void recenterSteer() {
    if (!this.centered) {
      this.centered = true;
    } else {
      this.body.setSpin(0.0F);
    }
  }

  public void updatePhysics(float delta) {
    // Counts the exit fade down and stops it at zero, which is where render and drawShadow switch
    // to the end-of-exit models and shadow.
    if (this.exitTimer > 0.0F) {
      this.exitTimer -= delta;
      if (this.exitTimer < 0.0F) {
        this.exitTimer = 0.0F;
      }
    }

    // occasional random wobble of the model
    if (this.wobbleTimer <= 0.0F && DR.rand.nextInt(100) == 1) {
      this.wobbleTimer = 1.0F;
    } else if (this.wobbleTimer > 0.0F) {
      // Over a 1.0 s wobble, the first 5/6 s lowers the angle at 1.5 per second (-1.25 in total).
      // The last 1/6 s raises it at 7.5 per second (+1.25), so the angle returns to about zero
      // before the reset.
      if (this.wobbleTimer > 0.16666667F) {
        this.wobbleAngle -= delta / 2.0F * 3.0F;
      } else {
        this.wobbleAngle += delta / 2.0F * 5.0F * 3.0F;
      }

      this.wobbleTimer -= delta;
      if (this.wobbleTimer < 0.0F) {
        this.wobbleTimer = 0.0F;
        this.wobbleAngle = 0.0F;
      }
    }

    // Cleared here so updateSteer runs its preview unless updateGround replaces this step's move.
    this.stepDone = false;
    this.sinAngle = (float)Math.sin(this.body.getRotation());
    this.cosAngle = (float)Math.cos(this.body.getRotation());
    // Rotation 0 gives the heading (0, 1), so rotation is measured from +Y toward +X.
    this.headingVector.set(this.sinAngle, this.cosAngle);
    this.headingVector.normalize();
    // Rotates the world-frame velocity into the body frame by heading, so X points forward and
    // Y sideways. A negative forward component marks the body as locked.
    this.headingVelocity.set(this.cosAngle * this.body.getVelocity().getY() + this.sinAngle * this.body.getVelocity().getX(), -this.sinAngle * this.body.getVelocity().getY() + this.cosAngle * this.body.getVelocity().getX(), this.body.getVelocity().getZ());
    this.body.setLocked(this.headingVelocity.getX() < 0.0F);
    // Tiny components are zeroed so the branches below treat near-zero forward motion as zero. The
    // locked flag above uses the value before this snapping.
    if (Math.abs(this.headingVelocity.getX()) < 0.001F) {
      this.headingVelocity.setX(0.0F);
    }

    if (Math.abs(this.headingVelocity.getY()) < 0.001F) {
      this.headingVelocity.setY(0.0F);
    }

    if (Math.abs(this.headingVelocity.getZ()) < 0.001F) {
      this.headingVelocity.setZ(0.0F);
    }

    // The slip angle uses atan2 of mass * 0.5 * speed against the forward speed, and the drift
    // angle uses atan2 of the sideways speed against it. For forward speed 4 and sideways 1, the
    // drift angle is about 0.245 rad. With zero forward speed, both angles are zero.
    float slipBase = this.getHandling().getMass() * 0.5F * this.body.getSpeed();
    float slipAngle;
    float driftAngle;
    if (this.headingVelocity.getX() < 0.0F) {
      slipAngle = (float)TrigMath.atan2(slipBase, -this.headingVelocity.getX());
      driftAngle = (float)TrigMath.atan2(this.headingVelocity.getY(), -this.headingVelocity.getX());
    } else if (this.headingVelocity.getX() > 0.0F) {
      slipAngle = (float)TrigMath.atan2(slipBase, this.headingVelocity.getX());
      driftAngle = (float)TrigMath.atan2(this.headingVelocity.getY(), this.headingVelocity.getX());
    } else {
      slipAngle = 0.0F;
      driftAngle = 0.0F;
    }

    if (Math.abs(slipAngle) < 0.01F) {
      slipAngle = 0.0F;
    }

    if (Math.abs(driftAngle) < 0.01F) {
      driftAngle = 0.0F;
    }

    // Only the front slip includes the steering spin. While airborne, both slips are zeroed, so
    // the tires produce no lateral force.
    float frontSlip = driftAngle + slipAngle - this.body.getSpin();
    float rearSlip = driftAngle - slipAngle;
    this.body.setZoom(rearSlip);
    if (!this.body.isOnGround()) {
      frontSlip = 0.0F;
      rearSlip = 0.0F;
    }

    // Lateral tire force is downforce * clamp(gain * slip, -torque, +torque). For torque 5 and
    // gain 20, a slip of 0.1 gives 2 (times downforce), while a slip of 0.5 would give 10 and is
    // clamped to 5. Only Y is set; X stays 0.
    this.frontWheelForce.set(0.0F, this.getHandling().getDownforce() * Math.max(-this.getHandling().computeTorque(), Math.min(this.getHandling().computeTorque(), this.getHandling().computeGearBoost() * frontSlip)));
    if (this.body.getScrollLimit() > 0.0F) {
      this.rearWheelForce.set(0.0F, this.getHandling().getDownforce() * this.rearGrip * Math.max(-this.getHandling().computeTorque(), Math.min(this.getHandling().computeTorque(), this.getHandling().computeBoost() * rearSlip)));
    } else {
      this.rearWheelForce.set(0.0F, this.getHandling().getDownforce() * Math.max(-this.getHandling().computeTorque(), Math.min(this.getHandling().computeTorque(), this.getHandling().computeBoost() * rearSlip)));
    }

    // Below scale 0.4, a nonzero force is averaged with the previous step's nonzero force; for
    // example, 4 and 2 give 3. The averaged value is what gets stored for the next step.
    if (Math.abs(this.frontWheelForce.getY()) > 0.0F && Math.abs(this.lastFrontForce) > 0.0F && this.body.getScale() < 0.4F) {
      this.frontWheelForce.setY((this.frontWheelForce.getY() + this.lastFrontForce) / 2.0F);
    }

    if (Math.abs(this.rearWheelForce.getY()) > 0.0F && Math.abs(this.lastRearForce) > 0.0F && this.body.getScale() < 0.4F) {
      this.rearWheelForce.setY((this.rearWheelForce.getY() + this.lastRearForce) / 2.0F);
    }

    this.lastRearForce = this.rearWheelForce.getY();
    this.lastFrontForce = this.frontWheelForce.getY();
    // Reset each step, so collision code sees a plane only when this step started on the ground.
    this.groundPlane = null;
    if (this.body.isOnGround()) {
      this.groundPlane = this.world.sampleNormal(this.body.getPositionX(), this.body.getPositionY());
      // The slope is the terrain normal projected on the heading and divided by its Z, giving rise
      // per unit forward. The engine force is 100 * (scroll - topSpeed * scrollLimit * sign of
      // forward speed).
      float slope = (this.groundPlane.getNormalX() * this.sinAngle + this.groundPlane.getNormalY() * this.cosAngle) / this.groundPlane.getNormalZ();
      engineForce.set(100.0F * (this.body.getScroll() - this.getHandling().computeTopSpeed() * this.body.getScrollLimit() * TrigMath.signOf(this.headingVelocity.getX())), 0.0F, 0.0F);
      gravityForce.set(-TrigMath.signOf(slope), 0.0F, 0.0F);
      gravityForce.setZ(Math.abs(gravityForce.getX() * slope));
      engineForce.setZ(Math.abs(engineForce.getX() * slope));
      float slopeSquared = slope * slope;
      // The slope force is scaled by 19.6 * power * s² / √(s² + 1). At slope 0.5 that is 0.25 /
      // 1.118 ≈ 0.224, giving about 4.38 * power.
      gravityForce.scale(19.6F * this.getHandling().getPower() * slopeSquared / (float)Math.sqrt(slopeSquared + 1.0F));
    } else {
      engineForce.set(0.0F, 0.0F, 0.0F);
      // In the air there is no engine force, and gravity pulls 39.2 * power along +Z, which is
      // downward here.
      gravityForce.set(0.0F, 0.0F, 39.2F * this.getHandling().getPower());
    }

    // Drag on each horizontal axis is -maxDistance * v plus maxSpeed * v * |v|. The vertical axis
    // gets only the linear term.
    dragForce.set(-(this.getHandling().getMaxDistance() * this.headingVelocity.getX()) + this.getHandling().getMaxSpeed() * this.headingVelocity.getX() * Math.abs(this.headingVelocity.getX()), -(this.getHandling().getMaxDistance() * this.headingVelocity.getY()) + this.getHandling().getMaxSpeed() * this.headingVelocity.getY() * Math.abs(this.headingVelocity.getY()), -(this.getHandling().getMaxDistance() * this.headingVelocity.getZ()));
    // Both tire forces have X = 0, so the wheel force is purely lateral. Its Y is cos(spin) *
    // front + rear.
    this.wheelForce.set((float)Math.sin(this.body.getSpin()) * this.frontWheelForce.getX() + this.rearWheelForce.getX(), (float)Math.cos(this.body.getSpin()) * this.frontWheelForce.getY() + this.rearWheelForce.getY());
    totalForce.set(engineForce.getX() + this.wheelForce.getX() + dragForce.getX() + gravityForce.getX(), engineForce.getY() + this.wheelForce.getY() + dragForce.getY() + gravityForce.getY(), engineForce.getZ() + gravityForce.getZ() + dragForce.getZ());
    // Nearly stopped, with lateral force dominating and no wall contact, the sideways velocity and
    // force are zeroed.
    if (this.body.getScale() < 0.2F && Math.abs(totalForce.getX()) < Math.abs(totalForce.getY()) && this.body.getTouchLength() <= 0.0F) {
      this.headingVelocity.setY(0.0F);
      totalForce.setY(0.0F);
    }

    // Yaw comes from the front force at wheelRadius minus the rear force at trackWidth; power
    // divides the force as a mass would.
    float yawTorque = this.getHandling().getWheelRadius() * this.frontWheelForce.getY() - this.getHandling().getTrackWidth() * this.rearWheelForce.getY();
    accel.set(totalForce.getX() / this.getHandling().getPower(), totalForce.getY() / this.getHandling().getPower(), totalForce.getZ() / this.getHandling().getPower());
    this.spinRate = yawTorque / this.getHandling().getGripFactor();
    this.localVelocity.set(this.headingVelocity.getX(), this.headingVelocity.getY(), this.headingVelocity.getZ());
    this.lastPosition.set(this.body.getPositionX(), this.body.getPositionY(), this.body.getPositionZ());

    // integrate in fixed steps of 0.01, the remainder is applied below
    while (!this.onGround && delta > 0.01F) {
      delta -= 0.01F;
      this.velocity.set(0.01F * accel.getX(), 0.01F * accel.getY(), 0.01F * accel.getZ());
      this.velocity.add(this.localVelocity.getX(), this.localVelocity.getY(), this.localVelocity.getZ());
      // The same expression converts body to world and back, because the mapping (x, y) → (s·x +
      // c·y, c·x − s·y) with s² + c² = 1 is its own inverse.
      this.velocity.set(this.cosAngle * this.velocity.getY() + this.sinAngle * this.velocity.getX(), -this.sinAngle * this.velocity.getY() + this.cosAngle * this.velocity.getX(), this.velocity.getZ());
      if (this.velocity.lengthXY() > this.getHandling().computeSpeed()) {
        this.velocity.normalizeXY();
        this.velocity.setX(this.velocity.getX() * this.getHandling().computeSpeed());
        this.velocity.setY(this.velocity.getY() * this.getHandling().computeSpeed());
      }

      this.localVelocity.set(this.cosAngle * this.velocity.getY() + this.sinAngle * this.velocity.getX(), -this.sinAngle * this.velocity.getY() + this.cosAngle * this.velocity.getX(), this.velocity.getZ());
      this.bodyPosition.set(this.lastPosition.getX() + 0.01F * this.velocity.getX(), this.lastPosition.getY() + 0.01F * this.velocity.getY(), this.lastPosition.getZ() + 0.01F * this.velocity.getZ());
      this.lastPosition.set(this.bodyPosition.getX(), this.bodyPosition.getY(), this.bodyPosition.getZ());
    }

    this.velocity.set(delta * accel.getX(), delta * accel.getY(), delta * accel.getZ());
    this.velocity.add(this.localVelocity.getX(), this.localVelocity.getY(), this.localVelocity.getZ());
    // The hook runs while velocity is still in the body frame.
    this.onAirborne();
    this.velocity.set(this.cosAngle * this.velocity.getY() + this.sinAngle * this.velocity.getX(), -this.sinAngle * this.velocity.getY() + this.cosAngle * this.velocity.getX(), this.velocity.getZ());
    if (this.velocity.lengthXY() > this.getHandling().computeSpeed()) {
      this.velocity.normalizeXY();
      this.velocity.setX(this.velocity.getX() * this.getHandling().computeSpeed());
      this.velocity.setY(this.velocity.getY() * this.getHandling().computeSpeed());
    }

    // A candidate position only. postPhysics commits it unless updateGround replaces the move
    // first.
    this.bodyPosition.set(this.lastPosition.getX() + delta * this.velocity.getX(), this.lastPosition.getY() + delta * this.velocity.getY(), this.lastPosition.getZ() + delta * this.velocity.getZ());
    // The ground is probed offset behind the body along its heading.
    float groundLevel = this.world.sampleHeight(this.bodyPosition.getX() - Display2.probeOffset * this.sinAngle, this.bodyPosition.getY() - Display2.probeOffset * this.cosAngle) * TrackTile.tileSpan;
    this.onGround = true;
    this.groundHeight = groundLevel;
    float gap;
    // onGround becomes false when the body is more than 0.01 above the ground (Z grows downward).
    // Otherwise, within 2.5 of the ground the body snaps to the ground and gets a vertical speed
    // that matches the slope it travelled along.
    if ((gap = groundLevel - this.bodyPosition.getZ()) > 0.01F) {
      this.onGround = false;
    } else if (Math.abs(gap) <= 2.5F) {
      this.bodyPosition.setZ(groundLevel);
      // On the ground, vertical speed follows the path just travelled: vz = vx * dz / dx, or the Y
      // version if X did not change. For example, dx 0.5, dz -0.1 and vx 5 give vz -1, which is
      // upward.
      if (this.bodyPosition.getX() - this.body.getPosition().getX() != 0.0F) {
        this.velocity.setZ(this.velocity.getX() * (this.bodyPosition.getZ() - this.body.getPosition().getZ()) / (this.bodyPosition.getX() - this.body.getPosition().getX()));
      } else if (this.bodyPosition.getY() - this.body.getPosition().getY() != 0.0F) {
        this.velocity.setZ(this.velocity.getY() * (this.bodyPosition.getZ() - this.body.getPosition().getZ()) / (this.bodyPosition.getY() - this.body.getPosition().getY()));
      } else {
        this.velocity.setZ(0.0F);
      }

      // On landing, an upward vertical speed beyond 0.3 is dropped, so touching down does not
      // launch the body again.
      if (!this.body.isOnGround() && this.velocity.getZ() < -0.3F) {
        this.velocity.setZ(0.0F);
      }
    }

    // Covers the case where the body ends more than 2.5 below the ground: it is lifted onto the
    // ground, while onGround stays true and vertical speed is left unchanged.
    if (this.bodyPosition.getZ() > groundLevel) {
      this.bodyPosition.setZ(groundLevel);
    }

    // Heights are sampled 0.6 ahead and behind along the heading and 0.3 to each side, in tile
    // units; below they are scaled by tileSpan.
    float frontHeight = this.world.sampleHeight(this.bodyPosition.getX() + 0.6F * this.sinAngle, this.bodyPosition.getY() + 0.6F * this.cosAngle);
    float rearHeight = this.world.sampleHeight(this.bodyPosition.getX() - 0.6F * this.sinAngle, this.bodyPosition.getY() - 0.6F * this.cosAngle);
    float leftHeight = this.world.sampleHeight(this.bodyPosition.getX() - 0.3F * this.cosAngle, this.bodyPosition.getY() + 0.3F * this.sinAngle);
    float rightHeight = this.world.sampleHeight(this.bodyPosition.getX() + 0.3F * this.cosAngle, this.bodyPosition.getY() - 0.3F * this.sinAngle);
    this.terrainSampled = false;
    if (this.onGround) {
      // A forward tangent of length 1.2 and a sideways tangent of length 0.6, each carrying its
      // height difference. Their cross product is the terrain normal that postPhysics reads.
      this.sideForce.set(1.2F, 0.0F, TrackTile.tileSpan * (frontHeight - rearHeight));
      this.liftForce.set(0.0F, 0.6F, TrackTile.tileSpan * (rightHeight - leftHeight));
      this.terrainSampled = true;
      this.terrainNormal.setCross(this.liftForce, this.sideForce);
    }

  }

  /**
   * Adds 4 to the body-frame forward velocity, then rotates it into the world-frame velocity.
   */
  public final void updateHeadingOffset() {
    this.sinAngle = (float)Math.sin(this.body.getRotation());
    this.cosAngle = (float)Math.cos(this.body.getRotation());
    this.velocity.add(4.0F, 0.0F, 0.0F);
    this.body.setVelocity(this.cosAngle * this.velocity.getY() + this.sinAngle * this.velocity.getX(), -this.sinAngle * this.velocity.getY() + this.cosAngle * this.velocity.getX(), this.velocity.getZ());
  }

  /**
   * Hook called once per updatePhysics, with velocity still in the body frame; it does nothing
   * here.
   */
  protected void onAirborne() {
  }

  public final void markRetired() {
    this.retired = true;
  }

  /**
   * Returns 1 and replaces the move when world.isPlayerOnTile() reports contact, and 0 otherwise.
   * The step's segment is stored both here and in the Defaults statics, with heights negated.
   */
  public final int updateGround(float delta) {
    int result = 0;
    this.scratchLine.setEndpoints(this.body.getPosition(), this.bodyPosition);
    this.tmpVector.set(-this.body.getPosition().getZ(), -this.bodyPosition.getZ(), 0.0F);
    Defaults.moveSegment.setEndpoints(this.body.getPosition(), this.bodyPosition);
    Defaults.moveHeights.set(-this.body.getPosition().getZ(), -this.bodyPosition.getZ(), 0.0F);
    this.markSceneDirty();
    if (this.world.isPlayerOnTile()) {
      LineSegment wall = Defaults.wallSegment;
      float spinFactor = 0.5F;
      float speedFactor = 0.7F;
      // Below scale 0.7, the bounce keeps 80% of speed instead of 70% and uses spin factor 0.7
      // instead of 0.5.
      if (this.body.getScale() < 0.7F) {
        speedFactor = 0.8F;
        spinFactor = 0.7F;
      }

      // bounce the velocity off the wall
      float along = Vec2.dot(this.velocity, wall.getNormal());
      // keep is 0.2 plus the unused fraction of computeSpeed(), capped at 1. With computeSpeed 10,
      // speed 6 gives 0.6, speed 10 gives 0.2, and speed 0 gives 1.2, which is capped to 1.
      float speed = this.velocity.length();
      float keep;
      if ((keep = 0.2F + (this.getHandling().computeSpeed() - speed) / this.getHandling().computeSpeed()) > 1.0F) {
        keep = 1.0F;
      }

      // The velocity's component along the wall normal is removed to leave the sliding direction.
      // That direction is then nudged along the normal by push * 4 * delta.
      this.bounce.set(this.velocity.getX() - along * 1.0F * wall.getNormalX(), this.velocity.getY() - along * 1.0F * wall.getNormalY());
      this.bounce.normalize();
      float push = (1.0F - Math.abs(this.bounce.getX() * wall.getNormalX() + this.bounce.getY() * wall.getNormalY()) + keep) / 2.0F;
      this.bounce.translate(wall.getNormalX() * push * 4.0F * delta, wall.getNormalY() * push * 4.0F * delta);
      float length;
      // The new speed is 70% (or 80%) of the old, but at least 2. For example, speed 10 gives 7,
      // while speed 2 gives 1.4, which is raised to 2.
      if ((length = speedFactor * this.velocity.length()) < 2.0F) {
        length = 2.0F;
      }

      this.bounce.normalize();
      this.bounce.scale(length);
      float verticalSpeed = this.velocity.getZ();
      // On the ground, the vertical speed is solved from n · v = 0, so the bounce stays along the
      // sampled terrain plane.
      if (this.onGround && this.groundPlane != null && this.groundPlane.getNormalZ() != 0.0F) {
        this.refreshGroundPlane();
        verticalSpeed = -(this.groundPlane.getNormalX() * this.bounce.getX() + this.groundPlane.getNormalY() * this.bounce.getY()) / this.groundPlane.getNormalZ();
      }

      this.body.setVelocity(this.bounce.getX(), this.bounce.getY(), verticalSpeed);
      this.bounce.set(this.cosAngle * this.bounce.getY() + this.sinAngle * this.bounce.getX(), -this.sinAngle * this.bounce.getY() + this.cosAngle * this.bounce.getX());
      // Above scale 1, the body-frame lateral touch is limited to ±5.
      if (this.body.getScale() > 1.0F) {
        if (this.bounce.getY() > 5.0F) {
          this.bounce.setY(5.0F);
        } else if (this.bounce.getY() < -5.0F) {
          this.bounce.setY(-5.0F);
        }
      }

      this.body.setTouch(this.bounce.getX(), this.bounce.getY());
      float spin;
      // A nonzero spin is pushed out to a magnitude of at least 1.5, while zero stays zero. Above
      // scale 2, the magnitude is also capped at 2. The sign flips when moving backward.
      if ((spin = spinFactor * this.body.getTiltRatio() * this.body.getTouchLength()) < 1.5F && spin > 0.0F) {
        spin = 1.5F;
      }

      if (spin > -1.5F && spin < 0.0F) {
        spin = -1.5F;
      }

      if (this.body.getScale() > 2.0F) {
        if (spin > 2.0F && spin > 0.0F) {
          spin = 2.0F;
        }

        if (spin < -2.0F && spin < 0.0F) {
          spin = -2.0F;
        }
      }

      if (this.headingVelocity.getX() >= 0.0F) {
        this.body.setSpeedValue(spin);
      } else {
        this.body.setSpeedValue(-spin);
      }

      // Discards the candidate position, so postPhysics commits the body's current position with
      // the bounced velocity.
      this.syncBodyPosition();
      result = 1;
    }

    return result;
  }

  protected void refreshGroundPlane() {
    this.groundPlane = this.world.sampleNormal(this.body.getPositionX(), this.body.getPositionY());
  }

  /**
   * Bounces the velocity off a segment, relative to a contact velocity, and sets the body
   * velocity, touch and spin the way updateGround does but with a 0.4 spin factor.
   */
  protected final void applyRayForce(LineSegment segment, Vector3 contact, float keep, float grip, Vector3 impulse) {
    // Works on the contact point minus the velocity. That point is moved along the segment normal
    // by twice its negated signed distance, then taken relative to the contact and normalized.
    scratchVector.setDifference(contact, this.velocity);
    float distance = -segment.signedDistance(scratchVector);
    this.bounce.copyFrom(segment.getNormal());
    this.bounce.scale(distance * 2.0F);
    this.bounce.translate(scratchVector.getX(), scratchVector.getY());
    this.bounce.setDifference(this.bounce, contact);
    this.bounce.normalize();
    // The result is scaled to keep times the current speed, then per axis by impulse.x * (0.75 -
    // keep) and impulse.y * (1 - keep). With keep 0.5, those factors are impulse.x * 0.25 and
    // impulse.y * 0.5.
    this.bounce.scale(this.velocity.length() * keep);
    this.bounce.scale(impulse.getX() * (0.75F - keep), impulse.getY() * (1.0F - keep));
    float verticalSpeed = this.velocity.getZ();
    if (this.onGround && this.groundPlane != null && this.groundPlane.getNormalZ() != 0.0F) {
      this.refreshGroundPlane();
      verticalSpeed = -(this.groundPlane.getNormalX() * this.bounce.getX() + this.groundPlane.getNormalY() * this.bounce.getY()) / this.groundPlane.getNormalZ();
    }

    this.body.setVelocity(this.bounce.getX(), this.bounce.getY(), verticalSpeed);
    this.bounce.set(this.cosAngle * this.bounce.getY() + this.sinAngle * this.bounce.getX(), -this.sinAngle * this.bounce.getY() + this.cosAngle * this.bounce.getX());
    this.body.setTouch(this.bounce.getX(), this.bounce.getY());
    float spin;
    // Unlike updateGround, there is no ±5 touch limit and no cap at 2 above scale 2.
    if ((spin = 0.4F * this.body.getTiltRatio() * this.body.getTouchLength()) < 1.5F && spin > 0.0F) {
      spin = 1.5F;
    }

    if (spin > -1.5F && spin < 0.0F) {
      spin = -1.5F;
    }

    if (this.headingVelocity.getX() >= 0.0F) {
      this.body.setSpeedValue(spin);
    } else {
      this.body.setSpeedValue(-spin);
    }

  }

  /**
   * This class reports no collisions, and resolve is ignored; subclasses may override.
   */
  public boolean collidesWith(SantaPlayer other, boolean resolve) {
    return false;
  }

  /**
   * Previews the facing after applying spinRate, without changing the body. As in postPhysics, the
   * speed is zeroed if it would change sign while scale is below getDamping().
   */
  public final void updateSteer(float delta) {
    if (!this.stepDone) {
      int signBefore = TrigMath.signOf(this.body.getSpeed());
      float speed;
      int signAfter = TrigMath.signOf(speed = this.body.getSpeed() + this.spinRate * delta);
      if (this.body.getScale() < this.getHandling().getDamping() && signBefore != 0 && signAfter != 0 && signBefore != signAfter) {
        speed = 0.0F;
      }

      float facingX = (float)Math.sin(this.body.getRotation() + delta * speed);
      float facingY = (float)Math.cos(this.body.getRotation() + delta * speed);
      this.facingVector.set(facingX, facingY);
    }
  }

  public final boolean isStepDone() {
    return this.stepDone;
  }

  /**
   * Cancels this step's move and clears boostTime for every instance, since boostTime is static.
   */
  public void syncBodyPosition() {
    boostTime = 0.0F;
    this.stepDone = true;
    this.bodyPosition.set(this.body.getPositionX(), this.body.getPositionY(), this.body.getPositionZ());
  }

  public void postPhysics(float delta) {
    this.airTime = 0.0F;
    // Commits the candidate velocity and position from updatePhysics or updateGround, together
    // with this step's ground flag.
    this.body.setVelocity(this.velocity.getX(), this.velocity.getY(), this.velocity.getZ());
    this.body.moveTo(this.bodyPosition.getX(), this.bodyPosition.getY(), this.bodyPosition.getZ(), this.onGround);
    if (this.body.isOnGround()) {
      this.jumpStartPosition.set(this.prevPosition.getX(), this.prevPosition.getY());
      // Before the first grounded step, prevPosition is (0, 0). Substituting the current position
      // keeps the distance from the origin from counting as a jump.
      if (this.jumpStartPosition.getX() == 0.0F && this.jumpStartPosition.getY() == 0.0F) {
        this.jumpStartPosition.set(this.body.getPositionX(), this.body.getPositionY());
      }

      this.prevPosition.set(this.body.getPositionX(), this.body.getPositionY());
      float jumpLength;
      // Landing 20 units from the takeoff point records 20 as the best jump if it beats the old
      // record, and shows "200 ft. jump". Only jumps over 30 units unlock achievement 4.
      if ((jumpLength = Vec2.distance(this.prevPosition, this.jumpStartPosition)) > GameState.bestJump) {
        GameState.bestJump = jumpLength;
      }

      if (jumpLength > 30.0F) {
        GameState.unlockAchievement(4);
      }

      if (jumpLength > 15.0F) {
        MainGameCanvas.secondMessageText = (new StringBuffer()).append((int)(jumpLength * 10.0F)).append(" ft. jump").toString();
        MainGameCanvas.secondMessageTimer = 1.0F;
      }
    }

    int signBefore = TrigMath.signOf(this.body.getSpeed());
    this.body.addSpeed(this.spinRate * delta);
    int signAfter = TrigMath.signOf(this.body.getSpeed());
    if (this.body.getScale() < this.getHandling().getDamping() && signBefore != 0 && signAfter != 0 && signBefore != signAfter) {
      this.body.setSpeedValue(0.0F);
    }

    // The tilt follows the terrain normal on frames where a ground sample was taken. After one
    // frame without one it gives up; later it aims at a rest pitch of 0.3.
    if (this.terrainSampled) {
      this.grounded = true;
      this.body.updateTilt(TrigMath.asin(this.terrainNormal.getY()));
      this.body.setTargetPitch(TrigMath.asin(this.terrainNormal.getX()));
    } else if (this.grounded) {
      this.grounded = false;
    } else {
      this.body.setTargetPitch(0.3F);
    }

    // Pitch eases toward its target. Rotation advances by the body speed plus
    // handling.getHandling(), both times delta.
    this.body.approachTargetPitch(delta);
    this.body.addRotation(delta * (this.body.getSpeed() + this.handling.getHandling()));
    // The scroll limit is cleared each step, so it affects rear grip and engine force only if it
    // is set again before the next updatePhysics.
    this.body.clearScrollLimit();
    this.airTime = 0.0F;
  }

  public final MotionState getBody() {
    return this.body;
  }

  /**
   * With opponents, slots 0 to 5 form three rows of two, forward offsets +0.3, 0 and -0.3 tiles by
   * sideways ±0.1; for example, slot 3 gets (0, +0.1 × tileSpan). Other slot values get no offset.
   * Without opponents, the body sits 0.3 tiles forward unless the view is in fast mode.
   */
  public final void placeOnTrack(float x, float y, GameView view) {
    float offsetX = 0.0F;
    float offsetY = 0.0F;
    if (GameView.opponentCount > 0) {
      if (this.slot == 0) {
        offsetX = 0.0F + 0.3F * TrackTile.tileSpan;
        offsetY = 0.0F + -0.1F * TrackTile.tileSpan;
      } else if (this.slot == 1) {
        offsetX = 0.0F + 0.3F * TrackTile.tileSpan;
        offsetY = 0.0F + 0.1F * TrackTile.tileSpan;
      } else if (this.slot == 2) {
        offsetY = 0.0F + -0.1F * TrackTile.tileSpan;
      } else if (this.slot == 3) {
        offsetY = 0.0F + 0.1F * TrackTile.tileSpan;
      } else if (this.slot == 4) {
        offsetX = 0.0F - 0.3F * TrackTile.tileSpan;
        offsetY = 0.0F + -0.1F * TrackTile.tileSpan;
      } else if (this.slot == 5) {
        offsetX = 0.0F - 0.3F * TrackTile.tileSpan;
        offsetY = 0.0F + 0.1F * TrackTile.tileSpan;
      }
    } else if (!view.fastMode) {
      offsetX = 0.0F + 0.3F * TrackTile.tileSpan;
    }

    // turn is 2 minus the start cell's rotation, and 2 - turn is passed on, so the offset is
    // rotated by the cell's own rotation; for example, rotation 1 passes 1.
    int turn = 2 - this.world.getOrCreateCell(this.world.getBaseRow(), this.world.getStartRows()).rotation;
    float rotatedY = Display2.rotateOffsetY(2 - turn, offsetX, offsetY);
    float rotatedX = Display2.rotateOffsetX(2 - turn, offsetX, offsetY);
    // The height is sampled at the offset point and not at (x, y), so the body starts on the
    // ground where it is placed.
    this.body.setPosition(x + rotatedX, y + rotatedY, this.world.sampleHeight(x + rotatedX, y + rotatedY) * TrackTile.tileSpan);
    this.body.resetRotation(0.0F);
    if (this.finished) {
      this.mainModel.setPosition(this.body.getPositionX(), this.body.getPositionY(), this.body.getPositionZ());
    } else {
      this.lowModel.setPosition(this.body.getPositionX(), this.body.getPositionY(), this.body.getPositionZ());
    }

    this.updateModels();
  }

  public Vehicle getHandling() {
    return this.handling;
  }

  public void onStep(float delta) {
  }

  public final Vector3 getBodyPosition() {
    return this.bodyPosition;
  }

  public final Vector3 getVelocity() {
    return this.velocity;
  }

  /**
   * Resets when postPhysics runs. If more than 0.1 builds up first, the body's speed, velocity and
   * scroll are zeroed.
   */
  public void accumulateTime(float delta) {
    this.airTime += delta;
    if (this.airTime > 0.1F) {
      this.body.setSpeedValue(0.0F);
      this.body.setVelocity(0.0F, 0.0F, 0.0F);
      this.body.setScroll(0.0F);
    }

  }

  public final Vec2 getHeading() {
    return this.headingVector;
  }

  public final int getLane() {
    return -1;
  }

  /**
   * Counts move only while not finished, but the world ray cast that sets the height readout runs
   * every call.
   */
  public final void addScore(int amount) {
    if (!this.finished) {
      this.distanceCount += amount;
      this.totalCount += amount;
    }

    this.hitFlag = false;
    this.surfaceHeight = this.world.rayCast(this.body, this.playerIndex);
    this.heightReadout = 0.0F + this.surfaceHeight;
  }

  public final int getTotalCount() {
    return this.totalCount;
  }

  public final int getDistanceCount() {
    return this.distanceCount;
  }

  public final int getBonusCount() {
    return 0;
  }

  public final float getHeightReadout() {
    return this.heightReadout;
  }

  public final int getTurnCount() {
    return 0;
  }

  /**
   * Applies heading about Z, smoothed pitch about X and tilt plus offset about Y, all in degrees.
   * Each step updates the finished or unfinished model pair and the lights model.
   */
  protected void updateModels() {
    if (this.finished) {
      this.mainModel.rotate(-this.body.getRotation() / 3.1415927F * 180.0F, 0.0F, 0.0F, 1.0F);
      this.mainModel.postRotate(this.body.getSmoothedPitch() / 3.1415927F * 180.0F, 1.0F, 0.0F, 0.0F);
      this.mainModel.postRotate(-this.body.getSmoothedTilt() / 3.1415927F * 180.0F + this.body.offset, 0.0F, 1.0F, 0.0F);
      this.bonusModel.rotate(-this.body.getRotation() / 3.1415927F * 180.0F, 0.0F, 0.0F, 1.0F);
      this.bonusModel.postRotate(this.body.getSmoothedPitch() / 3.1415927F * 180.0F, 1.0F, 0.0F, 0.0F);
      this.bonusModel.postRotate(-this.body.getSmoothedTilt() / 3.1415927F * 180.0F + this.body.offset, 0.0F, 1.0F, 0.0F);
    } else {
      this.lowModel.rotate(-this.body.getRotation() / 3.1415927F * 180.0F, 0.0F, 0.0F, 1.0F);
      this.lowModel.postRotate(this.body.getSmoothedPitch() / 3.1415927F * 180.0F, 1.0F, 0.0F, 0.0F);
      this.lowModel.postRotate(-this.body.getSmoothedTilt() / 3.1415927F * 180.0F + this.body.offset, 0.0F, 1.0F, 0.0F);
      this.bonusModelCopy.rotate(-this.body.getRotation() / 3.1415927F * 180.0F, 0.0F, 0.0F, 1.0F);
      this.bonusModelCopy.postRotate(this.body.getSmoothedPitch() / 3.1415927F * 180.0F, 1.0F, 0.0F, 0.0F);
      this.bonusModelCopy.postRotate(-this.body.getSmoothedTilt() / 3.1415927F * 180.0F + this.body.offset, 0.0F, 1.0F, 0.0F);
    }

    this.lightsModel.rotate(-this.body.getRotation() / 3.1415927F * 180.0F, 0.0F, 0.0F, 1.0F);
    this.lightsModel.postRotate(this.body.getSmoothedPitch() / 3.1415927F * 180.0F, 1.0F, 0.0F, 0.0F);
    this.lightsModel.postRotate(-this.body.getSmoothedTilt() / 3.1415927F * 180.0F + this.body.offset, 0.0F, 1.0F, 0.0F);
  }

  /**
   * Called by updateGround before the contact test; subclasses can override it.
   */
  protected void markSceneDirty() {
    Defaults.ready = true;
  }

  public void onCollide() {
  }

  public boolean canJump() {
    return false;
  }

  public final int getDimColor() {
    return this.dimColor;
  }

  public final int getBrightColor() {
    return this.brightColor;
  }

  public final boolean isFinished() {
    return this.finished;
  }

  public final void finish() {
    this.finished = true;
  }

  /** Race time in ms, as exchanged in the two-phone race. */
  public final int getTime() {
    return this.time;
  }

  public final void setTime(int time) {
    this.time = time;
  }

  public final int getRank() {
    return 0;
  }

  /**
   * One record is a long followed by thirteen floats (60 bytes): position, velocity, rotation,
   * smoothed pitch, smoothed tilt, scroll, spin and touch point. The first record written carries
   * sequence 0.
   */
  public final void writeState(DataOutputStream stream) throws IOException {
    stream.writeLong(this.packetSeq);
    ++this.packetSeq;
    stream.writeFloat(this.body.getPosition().getX());
    stream.writeFloat(this.body.getPosition().getY());
    stream.writeFloat(this.body.getPosition().getZ());
    stream.writeFloat(this.body.getVelocity().getX());
    stream.writeFloat(this.body.getVelocity().getY());
    stream.writeFloat(this.body.getVelocity().getZ());
    stream.writeFloat(this.body.getRotation());
    stream.writeFloat(this.body.getSmoothedPitch());
    stream.writeFloat(this.body.getSmoothedTilt());
    stream.writeFloat(this.body.getScroll());
    stream.writeFloat(this.body.getSpin());
    stream.writeFloat(this.body.getTouchPoint().getX());
    stream.writeFloat(this.body.getTouchPoint().getY());
  }

  /**
   * Reads one record in writeState's layout and applies it at once. KeyframePlayer overrides this
   * to move towards the record over a quarter of a time unit instead.
   */
  public void readState(DataInputStream stream) throws IOException {
    this.packetSeq = stream.readLong();
    // Java evaluates arguments left to right, so each group of three reads fills X, Y and Z in
    // stream order.
    this.bodyPosition.set(stream.readFloat(), stream.readFloat(), stream.readFloat());
    this.velocity.set(stream.readFloat(), stream.readFloat(), stream.readFloat());
    this.body.setVelocity(this.velocity.getX(), this.velocity.getY(), this.velocity.getZ());
    this.body.setPosition(this.bodyPosition.getX(), this.bodyPosition.getY(), this.bodyPosition.getZ());
    // Rotation and tilt have no setters here, so each is moved by the difference between the
    // stored value and the current one.
    this.body.addRotation(stream.readFloat() - this.body.getRotation());
    // The body has no setter for the smoothed pitch: the target is set and then reached at once.
    this.body.setTargetPitch(stream.readFloat());
    this.body.approachTargetPitch(Float.MAX_VALUE);
    this.body.addTilt(stream.readFloat() - this.body.getSmoothedTilt());
    this.body.setScroll(stream.readFloat());
    this.body.setSpin(stream.readFloat());
    this.body.updateTouch(stream.readFloat(), stream.readFloat());
  }

  public final void setDistanceCount(int distanceCount) {
    this.distanceCount = distanceCount;
  }

  /**
   * Forwards the level to the handling object as its checkpoint.
   */
  public final void setHandlingLevel(int level) {
    this.getHandling().setCheckpoint(level);
  }
}
