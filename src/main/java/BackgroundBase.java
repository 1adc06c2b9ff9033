import javax.microedition.m3g.Background;

/**
 * Holds the M3G background cleared behind the 3D scene, and the frame step.
 */
public abstract class BackgroundBase
{
	protected Background	background;
	protected float			alpha;

	public BackgroundBase()
	{
		this.background = new Background();
		this.alpha = 0.0F;
	}

	public void setAlpha(final float alpha)
	{
		this.alpha = alpha;
	}
}
