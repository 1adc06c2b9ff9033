/**
 * Camera used once the player's car has finished: it takes over heading, pitch and height from the
 * previous camera (copyFrom) and then circles slowly around the car.
 */
public final class CrashCamera extends SceneNode {
	private float turnSpeed;	// degrees per second
	private float pitchSpeed;	// degrees per second
	private float maxPitch;
	private Vector3 direction;

	public CrashCamera() {
		turnSpeed = 20f;
		pitchSpeed = 10f;
		maxPitch = -20f;
		left = 3.5f;
		direction = new Vector3(0.0F, 0.0F, 0.0F);
	}

	public final void update(MotionState carBody, float tpf) {
		physics += turnSpeed * tpf;
		// The pitch eases toward maxPitch, so a camera taken over at road level rises above the car.
		if (top > maxPitch) {
			top -= pitchSpeed * tpf;
			if (top < maxPitch) {
				top = maxPitch;
			}
		} else if (top < maxPitch) {
			top += pitchSpeed * tpf;
			if (top > maxPitch) {
				top = maxPitch;
			}
		}

		direction.set(0.0F, 1.0F, 0.0F);
		direction.rotateX(top);
		direction.rotateZ(physics);
		offset[0] = carBody.getPositionX() + left * direction.getX();
		offset[1] = carBody.getPositionY() - left * direction.getY();
		offset[2] = carBody.getPositionZ() + left * direction.getZ() + extent;

		transform.setIdentity();
		transform.postTranslate(offset[0], offset[1], offset[2]);
		attributes.setView(offset, -physics, 0.0F);
		transform.postRotate(180.0f - physics, 0.0F, 0.0F, 1.0F);
		transform.postRotate(270.0f + top, 1.0F, 0.0F, 0.0F);
		transform.postRotate(GameState.getRotationAngle(), 0.0F, 0.0F, 1.0F);
	}
}
