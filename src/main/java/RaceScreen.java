import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Race gameplay widget. Owns the TileGrid, the car pool (player and
 * opponents), the background layer, the weather particles and the scene
 * cameras, and runs the per-frame simulation including the collision
 * passes between cars.
 */
public final class RaceScreen extends Widget {
    /** Background layer drawn behind the scene. */
    public static BackgroundLayer background;

    /** The driver-controlled car, cars[settings.getPlayerSlot()]. */
    private SantaPlayer playerCar;

    /** Active track; null between onDestroy and the next onEnter. */
    protected TileGrid track;

    /** Camera currently driving the scene. */
    private static SceneNode currentView;

    /** Follow camera, views[1]. */
    public static ChaseCamera2 chaseCamera = new ChaseCamera2();

    /** Default camera, views[0]. */
    private static SceneNode bumperCamera = new TiltCamera();

    /** Tilt camera, views[2]. */
    private static TiltCamera orbitCamera = new TiltCamera();

    /** Camera used once the player's car has finished. */
    private static CrashCamera crashCamera = new CrashCamera();

    /** Weather particles; only created for graphics quality 1 or 2. */
    private ParticleField weatherEffect;

    /** Selectable cameras, indexed by selectedView. */
    private static SceneNode[] views = {bumperCamera, chaseCamera, orbitCamera};
    private static int selectedView;

    private long startTime;

    /** Frame counter, reset when a new second starts in paint. */
    private int framesThisSecond;
    private int lastSecond;

    /** Pressed state per control slot. */
    private boolean[] keyStates;

    /** Car pool -- settings.getCount() entries. */
    private SantaPlayer[] cars;
    private float raceTime;
    private boolean finished;

    /** Vibration/sound flags seen last; onResume reloads the models when they change. */
    private boolean cachedVibration;
    private boolean cachedPerspectiveCorrection;

    private int counter;

    /** Race phase passed to the sound player: 1 countdown, 2 racing, 3 finished. */
    private int raceState;

    /** Consecutive turbo pickups, capped at 10. */
    private int turboCount;

    /** Set after each update step, cleared once render3D has rendered. */
    private boolean updatePending;

    /** Active race configuration. */
    private GameView settings;

    /** Tilt sample; element 1 drives tilt steering. */
    private float[] accelerometer = {0.0f, 0.0f, 0.0f};

    /** Input state, recreated on every scene build. */
    InputState sceneState;

    /** Whether the player's car collided during the last update. */
    private boolean playerCrashed;

    /** Drag offset; reset on pointer release. */
    private float dragOffset;

    /** Current touch-driven steer magnitude. */
    private float steerAmount;

    /** Current track level (cells crossed). */
    private int level;

    /**
     * Builds the race for the given configuration, loading every car
     * from its resource file.
     */
    public RaceScreen(final MainGameCanvas canvas, final GameView settings) {
        this.keyStates = new boolean[10];
        this.cars = null;
        this.raceTime = 0.0f;
        this.finished = false;
        this.counter = 0;
        this.raceState = 0;
        this.turboCount = 0;
        this.updatePending = false;
        this.sceneState = null;
        this.playerCrashed = false;
        this.dragOffset = 0.0f;
        this.steerAmount = 0.0f;
        this.level = 0;
        this.owner = canvas;
        this.settings = settings;
        // Everything else is built by onEnter, which is also what re-entry uses.
        this.onEnter();
    }

    /**
     * Builds the race with the player's car read from the given stream;
     * only the car at settings.getPlayerSlot() is constructed.
     */
    public RaceScreen(final MainGameCanvas canvas, final GameView settings, final InputStream source) {
        this.keyStates = new boolean[10];
        this.cars = null;
        this.raceTime = 0.0f;
        this.finished = false;
        this.counter = 0;
        this.raceState = 0;
        this.turboCount = 0;
        this.updatePending = false;
        this.sceneState = null;
        this.playerCrashed = false;
        this.dragOffset = 0.0f;
        this.steerAmount = 0.0f;
        this.level = 0;
        this.owner = canvas;
        this.settings = settings;
        // This mirrors onEnter, but the player's car is read from the given stream and only the
        // slot at getPlayerSlot() is filled.
        SoundPlayer.start();
        this.sceneState = new InputState();
        RaceScreen.chaseCamera.resetTransform();
        RaceScreen.bumperCamera.resetTransform();
        RaceScreen.selectedView = 0;
        RaceScreen.currentView = RaceScreen.views[RaceScreen.selectedView];
        initBackground();
        this.cars = new SantaPlayer[this.settings.getCount()];
        // Collects garbage before the large car and track allocations, but only when hasPurchased
        // is false.
        if (!GameState.hasPurchased) {
            System.gc();
        }
        this.track = this.settings.getTrack();
        for (int i = 0; i < this.settings.getCount(); ++i) {
            if (i == this.settings.getPlayerSlot()) {
                if (!this.settings.fastMode) {
                    this.cars[i] = new SantaPlayer(Assets.textures, source, i, this.track, this.settings.getOrder(i));
                }
                else {
                    this.cars[i] = new Walker(Assets.textures, source, i, this.track, this.settings.getOrder(i));
                }
            }
        }
        this.playerCar = this.cars[this.settings.getPlayerSlot()];
        for (int i = 0; i < this.settings.getCount(); ++i) {
            Vector3 placement;
            if (!this.settings.fastMode) {
                placement = this.track.buildPath(this.track.getBaseRow(), this.track.getStartRows());
            }
            else {
                placement = this.track.buildPath(this.track.traceX(this.track.getBaseRow(), this.track.getStartRows(), 1), this.track.traceY(this.track.getBaseRow(), this.track.getStartRows(), 1));
            }
            this.cars[i].placeOnTrack(placement.getX(), placement.getY(), this.settings);
            if (this.settings.fastMode) {
                this.cars[i].updateHeadingOffset();
            }
        }
        for (int i = 0; i < RaceScreen.views.length; ++i) {
            RaceScreen.views[i].update(this.playerCar.getBody(), 1.0f);
        }
        this.cachedVibration = GameState.getVibrationOn();
        this.cachedPerspectiveCorrection = GameState.getPerspectiveCorrection();
        try {
            if (GameState.graphicsQuality == 1) {
                this.weatherEffect = new ParticleField(20, canvas.getWidth(), canvas.getHeight());
            }
            else if (GameState.graphicsQuality == 2) {
                this.weatherEffect = new ParticleField("/images/snow", 20, canvas.getWidth(), canvas.getHeight());
            }
        }
        catch (IOException ex) {}
        SoundPlayer.clearSuspend();
    }

    /** Returns the camera currently driving the scene. */
    public static SceneNode getActiveView() {
        return RaceScreen.currentView;
    }

    /**
     * Rebuilds the InputState, resets the cameras, takes the track from
     * the settings, constructs and places all cars, and primes the
     * weather particles and audio state.
     */
    @Override
    public final void onEnter() {
        SoundPlayer.start();
        this.sceneState = new InputState();
        RaceScreen.chaseCamera.resetTransform();
        RaceScreen.bumperCamera.resetTransform();
        RaceScreen.selectedView = 0;
        RaceScreen.currentView = RaceScreen.views[RaceScreen.selectedView];
        initBackground();
        this.cars = new SantaPlayer[this.settings.getCount()];
        if (!GameState.hasPurchased) {
            System.gc();
        }
        this.track = this.settings.getTrack();
        for (int i = 0; i < this.settings.getCount(); ++i) {
            // The slot decides the car type: 0 is the driven car (Walker in fastMode), 1 is a
            // KeyframePlayer, and the rest are RivalCars tuned to the current mode.
            if (i == 0) {
                if (!this.settings.fastMode) {
                    this.cars[i] = new SantaPlayer(Assets.textures, ResourceArchive.open("/cars/" + this.settings.getLabel(i)), i, this.track, this.settings.getOrder(i));
                }
                else {
                    this.cars[i] = new Walker(Assets.textures, ResourceArchive.open("/cars/" + this.settings.getLabel(i)), i, this.track, this.settings.getOrder(i));
                }
            }
            else if (i == 1) {
                this.cars[i] = new KeyframePlayer(Assets.textures, ResourceArchive.open("/cars/" + this.settings.getLabel(i)), i, this.track, this.settings.getOrder(i));
            }
            else {
                this.cars[i] = new Car(Assets.textures, ResourceArchive.open("/cars/" + this.settings.getLabel(i)), i, this.track, this.settings.getOrder(i));
                this.cars[i].setHandlingLevel(GameView.mode);
            }
        }
        // Must come after the pool is filled, because the player slot indexes into it.
        this.playerCar = this.cars[this.settings.getPlayerSlot()];
        for (int i = 0; i < this.settings.getCount(); ++i) {
            Vector3 placement;
            if (!this.settings.fastMode) {
                placement = this.track.buildPath(this.track.getBaseRow(), this.track.getStartRows());
            }
            else {
                placement = this.track.buildPath(this.track.traceX(this.track.getBaseRow(), this.track.getStartRows(), 1), this.track.traceY(this.track.getBaseRow(), this.track.getStartRows(), 1));
            }
            this.cars[i].placeOnTrack(placement.getX(), placement.getY(), this.settings);
            if (this.settings.fastMode) {
                this.cars[i].updateHeadingOffset();
            }
        }
        // Snaps every selectable camera to the player with dt 1 so the first frame does not lerp
        // from the origin.
        for (int i = 0; i < RaceScreen.views.length; ++i) {
            RaceScreen.views[i].update(this.playerCar.getBody(), 1.0f);
        }
        // Snapshots the flags so onResume can detect a change and reload the models.
        this.cachedVibration = GameState.getVibrationOn();
        this.cachedPerspectiveCorrection = GameState.getPerspectiveCorrection();
        try {
            if (GameState.graphicsQuality == 1) {
                this.weatherEffect = new ParticleField(20, this.owner.getWidth(), this.owner.getHeight());
            }
            else if (GameState.graphicsQuality == 2) {
                this.weatherEffect = new ParticleField("/images/snow", 20, this.owner.getWidth(), this.owner.getHeight());
            }
        }
        catch (IOException ex) {}
        SoundPlayer.clearSuspend();
        this.track.buildPath(this.track.getBaseRow(), this.track.getStartRows());
    }

    /**
     * Suspends the SoundPlayer, then drops every reference to the track,
     * the car pool, the background layer and the weather particles.
     */
    @Override
    public final void onDestroy() {
        // The sound is suspended before the references are dropped. The loop reads
        // settings.getCount(), so settings must still be set.
        SoundPlayer.suspend();
        this.weatherEffect = null;
        RaceScreen.background = null;
        this.track = null;
        this.playerCar = null;
        for (int i = 0; i < this.settings.getCount(); ++i) {
            this.cars[i] = null;
        }
        this.cars = null;
    }

    /** Creates the background layer if it does not exist yet. */
    public static void initBackground() {
        if (RaceScreen.background == null) {
            RaceScreen.background = new BackgroundLayer();
        }
    }

    /**
     * Sets up the renderer with the background and camera transforms,
     * fills the track around the camera and renders the cars.
     */
    @Override
    public final void render3D() {
        try {
            if (!this.updatePending || this.settings.getNextState() >= 0) {
                for (int i = 0; i < this.settings.getCount(); ++i) {
                    this.cars[i].addScore(0);
                }
            }
            final Renderer3D r = this.owner.getRenderer();
            // In screen state 25 the cameras are moved with zero dt before rendering.
            if (GameView.state == 25) {
                this.updateCamera(0.0f);
            }
            // The frame is cleared to the background before the camera transform is set.
            r.clear(RaceScreen.background.getBackground());
            r.setCameraTransform(RaceScreen.currentView.getTransform());
            this.track.fillAround(r, RaceScreen.currentView, this.cars);
            if (RaceScreen.currentView.isActive()) {
                this.playerCar.render(r);
            }
            for (int i = 0; i < this.cars.length; ++i) {
                this.cars[i].renderPending(r);
            }
            this.updatePending = false;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Draws the background layer for the current camera. */
    @Override
    public final void paintBackground(final Graphics g) {
        RaceScreen.background.drawSky(g, RaceScreen.currentView);
    }

    /** Paints the weather particles and updates the frame counter. */
    @Override
    public final void paint(final Graphics g) {
        // Particles are painted only for quality 1 or 2, the only qualities for which they are
        // created.
        if (GameState.hintShown && (GameState.graphicsQuality == 1 || GameState.graphicsQuality == 2)) {
            this.weatherEffect.paint(g);
        }
        if (this.finished) {
            return;
        }
        final long now = System.currentTimeMillis();
        // Seconds wrap from 59 to 0. The difference is negative there, so the frame count is not
        // reset on that wrap.
        final int sec = (int)(now / 1000L % 60L);
        ++this.framesThisSecond;
        if (sec - this.lastSecond > 0) {
            this.framesThisSecond = 0;
        }
        this.lastSecond = sec;
    }

    /** Asks the track about the current camera's target. */
    public final boolean getCurrentView() {
        return this.track.collidesWith(RaceScreen.currentView.getFrustum());
    }

    /** Sets the race time when it is past the countdown or earlier than the current value. */
    public final void setCountdown(final float elapsed) {
        // Values before the 3 s start are accepted only when they move the clock backwards. This
        // keeps an early set from skipping the countdown.
        if (elapsed >= 3.0f || elapsed < this.raceTime) {
            this.raceTime = elapsed;
        }
    }

    /** Returns true once the 3-second countdown is over. */
    public final boolean isStarted() {
        if (this.raceTime >= 3.0f) {
            return true;
        }
        return false;
    }

    /** Returns the elapsed race time in seconds. */
    public final float getCountdown() {
        return this.raceTime;
    }

    /**
     * Main simulation step: moves the cars, resolves car-vs-car collisions
     * in two passes, handles pickups and scoring, and advances the weather
     * particles. Skipped entirely when dt exceeds the frame budget.
     */
    @Override
    public final void update(float dt) {
        try {
            // Frames whose dt exceeds the budget are dropped whole rather than clamped. The budget
            // is 0.2 s when hasPurchased or ads are enabled, otherwise 0.5 s, so a long stall
            // leaves the simulation frozen for that frame.
            if (dt > (GameState.hasPurchased || GameState.getAdsEnabled() ? 0.2f : 0.5f)) {
                return;
            }
            // Keeps the real frame time, because dt is forced to 0 during the countdown below.
            // fastMode cars still step with the real value while the other cars stand still.
            final float frameTime = dt;
            RaceScreen.background.setFrameStep(dt);
            if (this.raceState == 0) {
                this.raceState = 1;
            }
            if (GameState.hintShown && (GameState.graphicsQuality == 1 || GameState.graphicsQuality == 2)) {
                this.weatherEffect.advance(dt, this.playerCar.getBody().getScale(), RaceScreen.currentView.getHeading());
            }
            this.playerCrashed = false;
            this.raceTime += dt;
            // The cast truncates, so raceTime 2.7 shows countdown 2. The countdown keeps being fed
            // until 6.1 s, past the 3 s start.
            if (this.raceTime < 6.1f) {
                this.settings.getRenderer().setCountdown((byte)this.raceTime);
            }
            // Before 3 s only the cameras move. Zeroing dt makes every later step that uses dt a
            // no-op for position, key steering and collision response.
            if (this.raceTime < 3.0f) {
                this.updateCamera(dt);
                dt = 0.0f;
            }
            else {
                // This runs only on the first frame after the countdown, while raceState is still
                // 1, so cars[0] is retired exactly once in fastMode.
                if (this.raceState == 1 && this.settings.fastMode) {
                    this.cars[0].markRetired();
                }
                this.raceState = 2;
            }
            if (this.playerCar.isFinished()) {
                this.raceState = 3;
            }
            SoundPlayer.setPendingSound(this.raceState);
            // This overrides the phase sound with 50 for the whole fastMode countdown, because the
            // second call wins.
            if (this.settings.fastMode && this.raceState == 1) {
                SoundPlayer.setPendingSound(50);
            }
            this.track.setOrigin(this.playerCar.getBody());
            // A car stops stepping once its turn count reaches settings.getLevel(). In fastMode,
            // cars step with the real dt only during the countdown and not at all afterwards.
            for (int i = 0; i < this.settings.getCount(); ++i) {
                if (this.cars[i].getTurnCount() < this.settings.getLevel()) {
                    if (this.settings.fastMode) {
                        if (this.raceTime < 3.0f) {
                            this.cars[i].onStep(frameTime);
                        }
                    }
                    else {
                        this.cars[i].onStep(dt);
                    }
                }
            }
            if (!this.playerCar.isFinished()) {
                if (this.keyStates[2]) {
                    this.playerCar.onChangeZ(dt);
                }
                if (this.keyStates[3]) {
                    this.playerCar.onChangeAngle(dt);
                }
                if (this.steerAmount > 0.0f) {
                    this.playerCar.onChangeAngle(dt * this.steerAmount);
                }
                else if (this.steerAmount < 0.0f) {
                    this.playerCar.onChangeZ(-dt * this.steerAmount);
                }
                // Tilt steering is active only when tiltSteering is positive. In fastMode it
                // also waits for the countdown to end.
                if (GameState.getTiltSteering() > 0 && (!this.settings.fastMode || this.raceTime >= 3.0f)) {
                    final float deadZone = 0.1f;
                    // The tilt is scaled, has a 0.1 dead zone removed, and is clamped to [0,1].
                    // For example, tilt steering 1 and difficulty 1 give a divisor of 10 × 10.1 = 101. A
                    // tilt of 50 gives 0.495, which becomes 0.395 after the dead zone.
                    float tilt = Math.abs(this.accelerometer[1] / (((GameState.getTiltSteering() == 1) ? 10.0f : 6.0f) * ((GameState.difficultyLevel == 1) ? 10.1f : 100.0f)));
                    tilt -= deadZone;
                    if (tilt < 0.0f) {
                        tilt = 0.0f;
                    }
                    if (tilt > 1.0f) {
                        tilt = 1.0f;
                    }
                    // The tilt direction is inverted while the body is locked or a brake ("Oh
                    // no!") penalty is still running.
                    if (!this.playerCar.getBody().isLocked() && Car.brakeTime <= 0.0f) {
                        this.playerCar.applyBrake(TrigMath.signOf(this.accelerometer[1]) * tilt);
                    }
                    else {
                        this.playerCar.applyBrake(-TrigMath.signOf(this.accelerometer[1]) * tilt);
                    }
                }
                // The accelerate slot is treated as held when key binding 0 is Integer.MAX_VALUE.
                // The danger sound follows whether acceleration is applied.
                if (this.keyStates[0] || GameState.getKeyBinding(0) == Integer.MAX_VALUE) {
                    this.playerCar.onChangeX(dt);
                    SoundPlayer.setDanger(true);
                }
                else {
                    SoundPlayer.setDanger(false);
                }
            }
            for (int i = 0; i < this.settings.getCount(); ++i) {
                if (this.settings.fastMode && this.raceTime < 3.0f) {
                    this.cars[i].update(frameTime);
                    this.cars[i].updatePhysics(frameTime);
                }
                else {
                    this.cars[i].update(dt);
                    this.cars[i].updatePhysics(dt);
                }
            }
            // Only cars[0] gets this early steer update. Every car gets another one after the
            // ground pass.
            for (int i = 0; i <= 0; ++i) {
                this.cars[i].updateSteer(dt);
            }
            // Visits each unordered pair of cars once, starting from the back of the pool. For 4
            // cars the order is (2,3), (1,2), (1,3), (0,1), (0,2), (0,3). Both cars of a colliding
            // pair re-run physics with the same dt.
            for (int i = this.settings.getCount() - 2; i >= 0; --i) {
                for (int j = i + 1; j < this.settings.getCount(); ++j) {
                    if (this.cars[i].collidesWith(this.cars[j], true)) {
                        // Vibration is only requested for the player slot in the i position. A
                        // player at index j does not trigger it here, though it can still be
                        // flagged after the ground pass.
                        if (i == this.settings.getPlayerSlot()) {
                            this.playerCrashed = true;
                            if (!this.cars[0].isFinished()) {
                                SoundPlayer.setVibrateMs(50 * GameState.getVibrationLevel());
                            }
                        }
                        this.cars[i].updatePhysics(dt);
                        this.cars[j].updatePhysics(dt);
                    }
                }
            }
            for (int i = 0; i < this.settings.getCount(); ++i) {
                if (this.settings.fastMode && this.raceTime < 3.0f) {
                    this.cars[i].updateGround(dt);
                }
                else {
                    this.cars[i].updateGround(dt);
                }
            }
            // After the ground pass, a step-done player counts as crashed and gets one extra
            // physics and ground step.
            if (this.cars[this.settings.getPlayerSlot()].isStepDone()) {
                this.playerCrashed = true;
                if (!this.cars[0].isFinished()) {
                    SoundPlayer.setVibrateMs(50 * GameState.getVibrationLevel());
                }
                this.cars[this.settings.getPlayerSlot()].updatePhysics(dt);
                this.cars[this.settings.getPlayerSlot()].updateGround(dt);
            }
            for (int i = 0; i < this.settings.getCount(); ++i) {
                this.cars[i].updateSteer(dt);
            }
            // A second collision pass with the flag false. Its result is not used here, so it only
            // matters through what collidesWith does to the cars.
            for (int i = this.settings.getCount() - 2; i >= 0; --i) {
                for (int j = i + 1; j < this.settings.getCount(); ++j) {
                    this.cars[i].collidesWith(this.cars[j], false);
                }
            }
            // Cars that finished their step accumulate time instead of running post-physics. For
            // the player slot this also raises playerCrashed.
            for (int i = 0; i < this.settings.getCount(); ++i) {
                if (!this.cars[i].isStepDone()) {
                    if (this.settings.fastMode && this.raceTime < 3.0f) {
                        this.cars[i].postPhysics(frameTime);
                    }
                    else {
                        this.cars[i].postPhysics(dt);
                    }
                }
                else {
                    if (i == this.settings.getPlayerSlot()) {
                        this.playerCrashed = true;
                    }
                    this.cars[i].accumulateTime(dt);
                }
            }
            // For each pair where both cars are step-done, the later car collides unless the
            // earlier one can jump.
            for (int i = 0; i < this.settings.getCount() - 1; ++i) {
                for (int j = i + 1; j < this.settings.getCount(); ++j) {
                    if (this.cars[i].isStepDone() && this.cars[j].isStepDone() && !this.cars[i].canJump()) {
                        this.cars[j].onCollide();
                    }
                }
            }
            // dt is added to the race clock as whole milliseconds. For example, 0.033 s gives 33,
            // and 0 during the countdown.
            final int elapsedMs = (int)(dt * 1000.0f);
            for (int j = 0; j < this.settings.getCount(); ++j) {
                this.cars[j].addScore(elapsedMs);
                // The car's y position is converted to a tile row rounded to nearest (y / tileSpan
                // + 0.5). A car finishes on the row five before boardSize, or as soon as the remaining
                // time is not positive.
                if (this.settings.getRemainingTime() <= 0.0f || (GameView.started && GameView.boardSize - 5 == (int)(this.cars[j].getBodyPosition().getY() / TrackTile.tileSpan + 0.5f))) {
                    this.cars[j].finish();
                }
            }
            // The finished flag makes this run once. The crash camera copies the current view so
            // the switch does not jump.
            if (!this.finished && this.cars[this.settings.getPlayerSlot()].isFinished()) {
                MainGameCanvas.messageTimer = 0.0f;
                MainGameCanvas.secondMessageTimer = 0.0f;
                this.finished = true;
                this.settings.showDialog();
                if (RaceScreen.currentView != RaceScreen.crashCamera) {
                    RaceScreen.crashCamera.copyFrom(RaceScreen.currentView);
                    RaceScreen.currentView = RaceScreen.crashCamera;
                }
            }
            // The progress bar target drops to zero as soon as the boost expires, even when the
            // race has finished.
            if (Car.boostTime <= 0.0f) {
                MainGameCanvas.progressTarget = 0.0f;
            }
            this.updateCamera(dt);
            if (!this.finished) {
                // Pickup codes: 0 cash, 1 extra time, 2 brake penalty, 3 random, 4 turbo, 5
                // slowdown. Other values do nothing.
                int pickup = this.track.placeAndCount(this.playerCar);
                // 3 means a random pickup; re-roll until a concrete one is chosen
                while (pickup == 3) {
                    if (!GameView.started) {
                        pickup = DR.rand.nextInt(6);
                    }
                    else {
                        pickup = DR.rand.nextInt(3);
                        if (pickup == 0) {
                            pickup = 2;
                        }
                        else if (pickup == 1) {
                            pickup = 4;
                        }
                        else if (pickup == 2) {
                            pickup = 5;
                        }
                    }
                }
                // The level only ever increases. The record in bestLevel follows it.
                if (TileGrid.toCell(this.playerCar.getBody().getPositionY()) > this.level) {
                    this.level = TileGrid.toCell(this.playerCar.getBody().getPositionY());
                    if (this.level > GameState.bestLevel) {
                        GameState.bestLevel = this.level;
                    }
                    // Reaching level 4 shakes the chase camera, starts the car's exit and unlocks
                    // achievement 2. This happens once, because the level cannot return to 4.
                    if (this.level == 4) {
                        RaceScreen.chaseCamera.zoomIn();
                        this.playerCar.beginExit();
                        GameState.unlockAchievement(2);
                    }
                    MainGameCanvas.messageFont = Display2.messageFont;
                    MainGameCanvas.messageText = "Level " + (this.level + 1);
                    MainGameCanvas.messageTimer = 2.0f;
                    // Messages are 1-based. For example, level 2 shows "Level 3" and "$3000
                    // packages".
                    MainGameCanvas.secondMessageText = "$" + (this.level + 1) * 1000 + " packages";
                    MainGameCanvas.secondMessageTimer = 2.0f;
                }
                if (pickup == 0) {
                    // Cash grows by 1000 per level. For example, level 0 gives +1000 and level 3
                    // gives +4000. The achievement is checked against the new total.
                    if ((GameView.cash += (this.level + 1) * 1000) >= 50000) {
                        GameState.unlockAchievement(0);
                    }
                    MainGameCanvas.messageFont = Display2.moneyFont;
                    MainGameCanvas.messageText = "$" + (this.level + 1) * 1000;
                    MainGameCanvas.messageTimer = 1.0f;
                }
                else if (pickup == 1) {
                    this.settings.timeLimit += 5000;
                    if (this.settings.getRemainingTime() >= 150000.0f) {
                        GameState.unlockAchievement(5);
                    }
                    MainGameCanvas.messageFont = Display2.messageFont;
                    MainGameCanvas.messageText = "+5 SEC";
                    MainGameCanvas.messageTimer = 1.0f;
                }
                else if (pickup == 2) {
                    MainGameCanvas.messageFont = Display2.messageFont;
                    MainGameCanvas.messageText = "Oh no!";
                    MainGameCanvas.messageTimer = 1.0f;
                    Car.brakeTime = 15.0f;
                }
                else if (pickup == 4) {
                    // A turbo chain restarts when the previous boost has run out. Otherwise the
                    // count stacks up to 10, and the message becomes, for example, "3xTurbo!".
                    if (Car.boostTime <= 0.0f) {
                        this.turboCount = 0;
                    }
                    ++this.turboCount;
                    if (this.turboCount > 10) {
                        this.turboCount = 10;
                    }
                    MainGameCanvas.messageFont = Display2.messageFont;
                    MainGameCanvas.messageText = "Turbo!";
                    if (this.turboCount > 1) {
                        MainGameCanvas.messageText = this.turboCount + "x" + MainGameCanvas.messageText;
                    }
                    if (this.turboCount == 10) {
                        GameState.unlockAchievement(6);
                    }
                    MainGameCanvas.messageTimer = 1.0f;
                    Car.boostTime = 15.0f;
                }
                else if (pickup == 5) {
                    MainGameCanvas.messageFont = Display2.messageFont;
                    MainGameCanvas.messageText = "Slowdown!";
                    MainGameCanvas.messageTimer = 1.0f;
                    SantaPlayer.slowTime = 15.0f;
                }
                final int oldDistance = GameView.distanceScore;
                // The distance score never decreases. It is 5 per unit of y beyond 5.2 tiles, and
                // is negative or zero near the start.
                GameView.distanceScore = Math.max(GameView.distanceScore, 5 * (int)(this.playerCar.getBody().getPositionY() - 5.2f * TrackTile.tileSpan));
                if (Car.boostTime > 0.0f && GameView.distanceScore - oldDistance > 0) {
                    // During a boost, each new distance point also adds turboCount bonus ticks.
                    // For example, a gain of 10 with a 3x chain adds 30.
                    GameView.turboBonus += (GameView.distanceScore - oldDistance) * this.turboCount;
                }
                // The total shown is cash + distance + bonus ticks.
                GameView.totalScore = GameView.cash + GameView.distanceScore + GameView.turboBonus;
                MainGameCanvas.progressTarget = Car.boostTime * 2.0f;
            }
            // render3D reads this flag. Friction is reset there only when no update ran since the
            // last render, or when a next state is pending.
            this.updatePending = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Returns whether the player's car collided during the last update. */
    public final boolean isPlayerCrashed() {
        return this.playerCrashed;
    }

    /** Indexed accessor for the car pool. */
    public final SantaPlayer getCar(final int index) {
        return this.cars[index];
    }

    /**
     * Advances the cameras: only the crash camera once it is active,
     * otherwise views[0] and views[1].
     */
    private void updateCamera(final float dt) {
        if (RaceScreen.currentView == RaceScreen.crashCamera) {
            RaceScreen.crashCamera.update(this.playerCar.getBody(), dt);
        }
        else {
            RaceScreen.views[0].update(this.playerCar.getBody(), dt);
            RaceScreen.views[1].update(this.playerCar.getBody(), dt);
        }
    }

    /**
     * Key press: maps the key code to the keyStates[] slots the
     * simulation reads.
     */
    @Override
    protected final void onKey(final int keyCode) {
        // Slot 0 (accelerate) accepts the mapped action or key, code 113, or, at reward level 2 or
        // higher, GAME_A or GAME_B depending on orientation. Slot 1 swaps those orientations.
        if (this.owner.getGameAction(keyCode) == GameState.getKeyBinding(0) || keyCode == GameState.getKeyBinding(0) || keyCode == 113 || (GameState.getRewardLevel() >= 2 && ((this.owner.getGameAction(keyCode) == Canvas.GAME_A && GameState.getOrientationIfReady() == 3) || (this.owner.getGameAction(keyCode) == Canvas.GAME_B && GameState.getOrientationIfReady() == 1)))) {
            this.keyStates[0] = true;
        }
        if (this.owner.getGameAction(keyCode) == GameState.getKeyBinding(1) || keyCode == GameState.getKeyBinding(1) || keyCode == 97 || (GameState.getRewardLevel() >= 2 && ((this.owner.getGameAction(keyCode) == Canvas.GAME_A && GameState.getOrientationIfReady() == 1) || (this.owner.getGameAction(keyCode) == Canvas.GAME_B && GameState.getOrientationIfReady() == 3)))) {
            this.keyStates[1] = true;
        }
        if (this.owner.getGameAction(keyCode) == GameState.getKeyBinding(2) || keyCode == GameState.getKeyBinding(2) || keyCode == 110) {
            this.keyStates[2] = true;
        }
        if (this.owner.getGameAction(keyCode) == GameState.getKeyBinding(3) || keyCode == GameState.getKeyBinding(3) || keyCode == 109) {
            this.keyStates[3] = true;
        }
    }

    /**
     * Key release: mirrors onKey to clear the matching keyStates[] slots.
     */
    @Override
    protected final void onKeyRelease(final int keyCode) {
        if (this.owner.getGameAction(keyCode) == GameState.getKeyBinding(0) || keyCode == GameState.getKeyBinding(0) || keyCode == 113 || (GameState.getRewardLevel() >= 2 && ((this.owner.getGameAction(keyCode) == Canvas.GAME_A && GameState.getOrientationIfReady() == 3) || (this.owner.getGameAction(keyCode) == Canvas.GAME_B && GameState.getOrientationIfReady() == 1)))) {
            this.keyStates[0] = false;
        }
        if (this.owner.getGameAction(keyCode) == GameState.getKeyBinding(1) || keyCode == GameState.getKeyBinding(1) || keyCode == 97 || (GameState.getRewardLevel() >= 2 && ((this.owner.getGameAction(keyCode) == Canvas.GAME_A && GameState.getOrientationIfReady() == 1) || (this.owner.getGameAction(keyCode) == Canvas.GAME_B && GameState.getOrientationIfReady() == 3)))) {
            this.keyStates[1] = false;
        }
        if (this.owner.getGameAction(keyCode) == GameState.getKeyBinding(2) || keyCode == GameState.getKeyBinding(2) || keyCode == 110) {
            this.keyStates[2] = false;
        }
        if (this.owner.getGameAction(keyCode) == GameState.getKeyBinding(3) || keyCode == GameState.getKeyBinding(3) || keyCode == 109) {
            this.keyStates[3] = false;
        }
        // Slot 4 is only ever cleared here. No press sets it in onKey.
        if (this.owner.getGameAction(keyCode) == GameState.getKeyBinding(4) || keyCode == GameState.getKeyBinding(4)) {
            this.keyStates[4] = false;
        }
    }

    /**
     * Clears the touch steering state, then calls onResume.
     */
    public final void onReset() {
        // onPointerReleased is used as a touch reset. onResume calls it again.
        this.onPointerReleased(0, 0);
        this.onResume();
    }

    /**
     * Re-selects the camera, reloads the track and car models when the
     * vibration/sound flags changed (or only the track when the save flag
     * differs), refreshes the car models and resumes the music.
     */
    @Override
    public final void onResume() {
        this.onPointerReleased(0, 0);
        if (GameState.backgroundFrames != 0) {
            initBackground();
        }
        RaceScreen.selectedView = GameState.getRewardLevel();
        RaceScreen.currentView = RaceScreen.views[RaceScreen.selectedView];
        try {
            // A vibrationOn or perspective correction change forces a full reload of tiles and car
            // models. A save-flag change only refreshes the tiles.
            if (this.cachedVibration != GameState.getVibrationOn() || this.cachedPerspectiveCorrection != GameState.getPerspectiveCorrection()) {
                this.track.renderAll(Assets.textures);
                for (int i = 0; i < this.settings.getCount(); ++i) {
                    this.cars[i].reloadModels(Assets.textures, true);
                }
                this.cachedVibration = GameState.getVibrationOn();
                this.cachedPerspectiveCorrection = GameState.getPerspectiveCorrection();
            }
            else if (GameState.autoSave != TrackTile.warnFlag) {
                this.track.updateAll(Assets.textures);
            }
            for (int i = 0; i < this.settings.getCount(); ++i) {
                this.cars[i].refreshModels(Assets.textures);
            }
            SoundPlayer.resumeMusic();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every pressed key and the touch steering state, and pauses
     * the music.
     */
    @Override
    public final void onPause() {
        this.onPointerReleased(0, 0);
        // Clears every slot so no key stays held across the pause.
        for (int i = 0; i < this.keyStates.length; ++i) {
            this.keyStates[i] = false;
        }
        SoundPlayer.pauseMusic();
    }

    /** Pointer entry point -- forwards to onPointerDragged. */
    @Override
    public final boolean handlePointer(final int x, final int y) {
        this.onPointerDragged(x, y);
        return true;
    }

    /**
     * Touch press or drag: pause-button hit test in the screen corner, then
     * steering direction from the touch position.
     */
    @Override
    public final void onPointerDragged(final int x, final int y) {
        // The pause button is the top-right 80 px square in orientation 0, and the bottom-right 70
        // px square otherwise.
        if (GameState.getOrientationIfReady() == 0) {
            if (x > Display2.screenWidth - 80 && y < 80) {
                this.settings.getRenderer().setTouchButton(3);
                return;
            }
        }
        else if (x > Display2.screenWidth - 70 && y > Display2.screenHeight - 70) {
            this.settings.getRenderer().setTouchButton(3);
            return;
        }
        if (GameState.getOrientationIfReady() == 0) {
            // Steer is proportional to the offset from the screen centre. For example, on a 240 px
            // width a touch at x 180 gives 1.5 × 60 / 240 = 0.375.
            this.steerAmount = 1.5f * (x - Display2.screenWidth / 2) / Display2.screenWidth;
        }
        else if (GameState.getOrientationIfReady() == 1) {
            this.steerAmount = 1.5f * (y - Display2.screenHeight / 2) / Display2.screenHeight;
        }
        else if (GameState.getOrientationIfReady() == 3) {
            this.steerAmount = 1.5f * (Display2.screenHeight / 2 - y) / Display2.screenHeight;
        }
        // A positive steer is converted to a held key with steerAmount reset to 0. A negative
        // steer keeps its magnitude and also holds slot 2.
        if (this.steerAmount > 0.0f) {
            this.steerAmount = 0.0f;
            this.keyStates[3] = true;
            this.settings.getRenderer().setTouchButton(1);
        }
        else if (this.steerAmount < 0.0f) {
            this.keyStates[2] = true;
            this.settings.getRenderer().setTouchButton(0);
        }
    }

    /** Touch release: clears the steer state and both steering key slots. */
    @Override
    public final void onPointerReleased(final int x, final int y) {
        // Called for every pointer release and reset, so both steering slots and the touch button
        // indicator always clear together.
        this.dragOffset = 0.0f;
        this.steerAmount = 0.0f;
        this.keyStates[2] = false;
        this.keyStates[3] = false;
        this.settings.getRenderer().setTouchButton(-1);
    }
}
