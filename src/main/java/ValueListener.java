/**
 * Every callback is empty, so subclasses override only the ones they need.
 */
public abstract class ValueListener {

	/**
	 * Change X
	 */
	public void onChangeX(float oldValue) {
	}

	/**
	 * Change Y
	 */
	public void onChangeY(float oldValue) {
	}

	/**
	 * Change Z
	 */
	public void onChangeZ(float oldValue) {
	}

	/**
	 * Change Angle
	 */
	public void onChangeAngle(float oldValue) {
	}

}
