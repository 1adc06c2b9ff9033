/*
 * Wraps the M3G Graphics3D singleton and one Camera for immediate-mode drawing. A frame runs
 * beginFrame, which binds the target and sets the camera, then clear and any renderNode or
 * renderModel calls, then endFrame to release the target. The camera's far plane follows the
 * game's view distance and view range settings.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class Renderer3D {
	private Graphics3D graphics3D = null;
	private Camera camera = null;
	private Transform worldTransform = null;
	private Transform translation = null;
	private Transform rotation = null;
	private Transform baseTransform = null;

	public Renderer3D() {
		graphics3D = Graphics3D.getInstance();
		new World();
		camera = new Camera();
		worldTransform = new Transform();
		baseTransform = new Transform();
		translation = new Transform();
		rotation = new Transform();
		// translation and rotation stay identity within this class, so beginFrame always sets an
		// identity camera transform.
		translation.setIdentity();
		rotation.setIdentity();
	}

	public final void setViewSize(int w, int h) {
		setPerspective(w, h, 70.0f);
	}

	public final void setPerspective(int w, int h, float fov) {
		// The fov argument is ignored; the field of view is 70 plus the current progress, and the
		// far plane is the view distance times 0.7 plus 0.3 per view range step above 1.
		camera.setPerspective(70.0f
				+ MainGameCanvas.progressCurrent,
				(float) w / h, 1.0f,
				GameState.getViewDistance() * (0.7f + (GameState.getViewRange() - 1) * 0.3f));
	}

	/**
	 * Orthographic view 6 units high with the same far plane as the perspective; e.g. view
	 * distance 100 at range 3 gives 100 * 1.3 = 130.
	 */
	public final void setParallel(int w, int h) {
		camera.setParallel(6.0f, (float) w / h, 1.0f,
				GameState.getViewDistance() * (0.7f + (GameState
						.getViewRange() - 1) * 0.3f));
	}

	public final void beginFrame(Graphics g) {
		// Binds with depth buffering on and no rendering hints.
		graphics3D.bindTarget(g, true, 0);

		worldTransform.setIdentity();
		worldTransform.postMultiply(translation);
		worldTransform.postMultiply(rotation);

		setCameraTransform(worldTransform);
	}

	public final void clear(Background bg) {
		graphics3D.clear(bg);
	}

	public final void setCameraTransform(Transform cameraSetup) {
		graphics3D.setCamera(camera, cameraSetup);
	}

	public final void endFrame() {
		graphics3D.releaseTarget();
	}

	public final void renderNode(Node node, Transform transform) {
		graphics3D.render(node, transform);
	}

	public final void renderModel(Model model) {
		renderNode(model.getMesh(), model.getCombinedTransform());
	}

	public final Graphics3D getGraphics3D() {
		return graphics3D;
	}

	public final void resetTransform() {
		baseTransform.setIdentity();
		setCameraTransform(baseTransform);
	}
}
