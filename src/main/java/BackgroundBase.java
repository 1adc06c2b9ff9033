import javax.microedition.m3g.Background;

/**
 * Holds the M3G background cleared behind the 3D scene, and the frame step.
 */
public abstract class BackgroundBase
{
	protected Background	background;
	protected float			frameStep;

	public BackgroundBase()
	{
		// Each instance gets its own M3G Background.
		this.background = new Background();
		// Stays 0 until setFrameStep is called.
		this.frameStep = 0.0F;
	}

	public void setFrameStep(final float frameStep)
	{
		this.frameStep = frameStep;
	}
}
