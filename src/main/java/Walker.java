/*
 * A SantaPlayer driven by its own CarSpecs, set to checkpoint 1, until it retires.
 */
import java.io.InputStream;

public final class Walker extends SantaPlayer {
	private float idleTimer = 0.0f;
	private Vehicle behavior = null;
	private boolean collided = false;

	public Walker(TextureCache textureManager, InputStream file, int cols, TileGrid grid, int rows) {
		// Call super constructor
		super(textureManager, file, cols, grid, rows);

		behavior = new CarSpecs(this);
		behavior.setCheckpoint(1);

		new Vec2(0.0f, 0.0f);
		new Vec2(0.0f, 0.0f);
		new Vec2(0.0f, 0.0f);
		new Vec2(0.0f, 0.0f);
	}

	public final void onCollide() {
		collided = true;
	}

	/**
	 * Becomes true on the first collision and stays so, since nothing here resets it.
	 */
	public final boolean canJump() {
		return collided;
	}

	public final void onStep(float deltaTime) {
		if (isFinished()) {
			return;
		}

		// While lateralOffset is positive it only counts down and the rest of the step is skipped.
		if (lateralOffset > 0.0f) {
			lateralOffset -= deltaTime;
			return;
		}

		skipNextDrag = true;
		reduceShake();

		// A positive idleTimer drives onChangeY and counts down; once it runs out, onChangeX takes
		// over.
		if (idleTimer > 0.0f) {
			onChangeY(deltaTime);
			idleTimer -= deltaTime;
			return;
		} else {
			onChangeX(deltaTime);
		}
	}

	public final Vehicle getHandling() {
		if (!retired) {
			return behavior;
		} else {
			return handling;
		}
	}
}
