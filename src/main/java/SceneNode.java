import javax.microedition.m3g.Transform;

/**
 * Base for nodes with a transform and render attributes that are updated each frame.
 */
public abstract class SceneNode
{
	protected Transform       transform  = null;
    protected ViewFrustum          attributes = null;

	protected float 	  physics   = 0.0f;
	protected float 	  top   = 0.0f;
	protected float 	  left   = 0.0f;

	// texture offsets
	protected float 	  []offset = {0.0f,0.0f,0.0f};

	protected float 	   extent   = 0.0f;
	protected float        targetExtent   = 0.0f;


	public SceneNode()
	{
		transform = new Transform();
		transform.setIdentity();

		attributes = new ViewFrustum();
	}

	public void resetTransform()
	{
		transform.setIdentity();
	}

	public final Transform getTransform()
	{
	    return transform;
	}

	// Update position based on the given orientation, position and scroll state.
	public abstract void update(MotionState state, float scrollDelta);

	// Get the render attributes for this node
	public final ViewFrustum getAttributes()
	{
		return attributes;
	}

	public boolean isActive()
	{
		return true;
	}

	/**
	 * Copies only priority, top and rotation speed; the transform, left, texture offsets and
	 * rotation ratio are kept.
	 */
	public void copyFrom(SceneNode source)
	{
		physics = source.physics;
		top	   = source.getTop();
		extent = source.getRotSpeed();
	}

	public final float getPriority()
	{
		return physics;
	}

	public float getTop()
	{
		return top;
	}

	public float getRotSpeed()
	{
		return extent;
	}

}
