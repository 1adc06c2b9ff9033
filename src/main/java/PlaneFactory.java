public final class PlaneFactory {

	/**
	 * One shared instance; the factory holds no state.
	 */
	public static final PlaneFactory instance = new PlaneFactory();

	// Returns a new Plane on each call; callers may change it.
	public final Plane createPlane(float nX, float nY, float nZ, float d) {
		return new Plane(nX, nY, nZ, d);
	}
}
