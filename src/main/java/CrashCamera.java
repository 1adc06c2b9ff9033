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
		distance = 3.5f;
		direction = new Vector3(0.0F, 0.0F, 0.0F);
	}

	public final void update(MotionState carBody, float tpf) {
		// The heading grows without wrapping: at 20 degrees per second a full circle takes 18
		// seconds.
		heading += turnSpeed * tpf;
		// The pitch eases toward maxPitch, so a camera taken over at road level rises above the car.
		if (pitch > maxPitch) {
			pitch -= pitchSpeed * tpf;
			if (pitch < maxPitch) {
				pitch = maxPitch;
			}
		} else if (pitch < maxPitch) {
			pitch += pitchSpeed * tpf;
			if (pitch > maxPitch) {
				pitch = maxPitch;
			}
		}

		// The offset starts as unit Y. It is tilted about X by the pitch, then turned about Z by
		// the heading, and the order of the two turns matters.
		direction.set(0.0F, 1.0F, 0.0F);
		direction.rotateX(pitch);
		direction.rotateZ(heading);
		position[0] = carBody.getPositionX() + distance * direction.getX();
		position[1] = carBody.getPositionY() - distance * direction.getY();
		// The height is added on top of the orbit offset.
		position[2] = carBody.getPositionZ() + distance * direction.getZ() + height;

		transform.setIdentity();
		transform.postTranslate(position[0], position[1], position[2]);
		frustum.setView(position, -heading, 0.0F);
		// The turns apply in order after the translation: heading, then pitch.
		transform.postRotate(180.0f - heading, 0.0F, 0.0F, 1.0F);
		transform.postRotate(270.0f + pitch, 1.0F, 0.0F, 0.0F);
		// Applied last, so this roll turns the view about the camera's own viewing axis.
		transform.postRotate(GameState.getRotationAngle(), 0.0F, 0.0F, 1.0F);
	}
}
