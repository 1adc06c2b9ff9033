/**
 * After the Compression layout, sets edgeOffset to 5 and puts rankX 5 pixels from the right edge
 * in orientation 1, the left in 3.
 */
public final class OrientedPanel extends Compression
{
	public OrientedPanel(int width, 
						 int height)							 
	{
		super(width, height);
	}
	
	public final void updateLayout()
	{
		super.updateLayout();
		
		edgeOffset = 5;
		
		if (GameState.getOrientationIfReady() == 1)
		{
			rankX = screenWidth - 5;
		}
		else if (GameState.getOrientationIfReady() == 3)
		{
			rankX = 5;
		}
	}
}
