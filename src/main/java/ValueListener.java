/**
 * Every callback is empty, so subclasses override only the ones they need.
 */
public abstract class ValueListener {

	/**
	 * Change X
	 */
	public void onChangeX(float amount) {
	}

	/**
	 * Change Y
	 */
	public void onChangeY(float amount) {
	}

	/**
	 * Change Z
	 */
	public void onChangeZ(float amount) {
	}

	/**
	 * Change Angle
	 */
	public void onChangeAngle(float amount) {
	}

}
