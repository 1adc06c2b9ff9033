import javax.microedition.m3g.Transform;

/**
 * Base for nodes with a transform and render attributes that are updated each frame.
 */
public abstract class SceneNode
{
	protected Transform       m_transform  = null;
    protected ViewFrustum          m_attributes = null;

	protected float 	  m_priority   = 0.0f;
	protected float 	  m_top   = 0.0f;
	protected float 	  m_left   = 0.0f;

	// texture offsets
	protected float 	  []m_texOffset = {0.0f,0.0f,0.0f};

	protected float 	   m_rotSpeed   = 0.0f;
	protected float        m_rotRatio   = 0.0f;


	public SceneNode()
	{
		m_transform = new Transform();
		m_transform.setIdentity();

		m_attributes = new ViewFrustum();
	}

	public void resetTransform()
	{
		m_transform.setIdentity();
	}

	public final Transform getTransform()
	{
	    return m_transform;
	}

	// Update position based on the given orientation, position and scroll state.
	public abstract void update(MotionState state, float scrollDelta);

	// Get the render attributes for this node
	public final ViewFrustum getAttributes()
	{
		return m_attributes;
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
		m_priority = source.m_priority;
		m_top	   = source.getTop();
		m_rotSpeed = source.getRotSpeed();
	}

	public final float getPriority()
	{
		return m_priority;
	}

	public float getTop()
	{
		return m_top;
	}

	public float getRotSpeed()
	{
		return m_rotSpeed;
	}

}
