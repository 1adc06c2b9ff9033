import javax.microedition.m3g.Transform;

/**
 * Base for nodes with a transform and a view frustum that are updated each frame.
 */
public abstract class SceneNode
{
	protected Transform       transform  = null;
    protected ViewFrustum          frustum = null;

	protected float 	  heading   = 0.0f;
	protected float 	  pitch   = 0.0f;
	protected float 	  distance   = 0.0f;

	// camera position
	protected float 	  []position = {0.0f,0.0f,0.0f};

	protected float 	   height   = 0.0f;
	protected float        targetHeight   = 0.0f;


	public SceneNode()
	{
		transform = new Transform();
		transform.setIdentity();

		frustum = new ViewFrustum();
	}

	public void resetTransform()
	{
		transform.setIdentity();
	}

	public final Transform getTransform()
	{
	    return transform;
	}

	// Update position based on the given motion state and the frame's seconds.
	public abstract void update(MotionState state, float dt);

	// Get the view frustum for this node
	public final ViewFrustum getFrustum()
	{
		return frustum;
	}

	public boolean isActive()
	{
		return true;
	}

	/**
	 * Copies only heading, pitch and height; the transform, distance, position and target height
	 * are kept.
	 */
	public void copyFrom(SceneNode source)
	{
		heading = source.heading;
		pitch	   = source.getPitch();
		height = source.getHeight();
	}

	public final float getHeading()
	{
		return heading;
	}

	public float getPitch()
	{
		return pitch;
	}

	public float getHeight()
	{
		return height;
	}

}
