/*
 * Puts the timer readout at a corner that depends on the screen orientation. drawStatus draws the
 * seconds there, and at difficulty 2 it also draws the elapsed time. drawRank draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class DirectionArrow extends Compression
{

	public DirectionArrow(final int width, final int height)
	{
		super(width, height);
	}

	public final void updateLayout()
	{
		super.updateLayout();

		// Orientations other than 0, 1 and 3 keep whatever timeX and timeY the superclass layout
		// set.
		if (GameState.getOrientationIfReady() == 0)
		{
			this.timeX = 5;
			this.timeY = 30;
		}
		else  if (GameState.getOrientationIfReady() == 1)
		{
			this.timeX = this.screenWidth - 30;
			this.timeY = 5;
		}
		else if (GameState.getOrientationIfReady() == 3)
		{
			this.timeX = 30;
			this.timeY = this.screenHeight - 5;
		}
	}

	protected final void drawStatus(final Graphics graphics)
	{
		// Each offset matches the corner chosen in updateLayout. Orientations 1 and 3 put the
		// second value beside the seconds rather than below them.
		if (GameState.getOrientationIfReady() == 0)
		{
			Display2.mainFont.drawInt(graphics, this.seconds, this.timeX + 7, this.timeY + 5);
			if (GameState.difficulty == 2)
			{
				Display2.mainFont.drawFloat(graphics, this.elapsedTime, this.timeX + 7, this.timeY + 15);
			}
		}
		else if (GameState.getOrientationIfReady() == 1)
		{
			Display2.mainFont.drawInt(graphics, this.seconds, this.timeX - 5, this.timeY + 7);
			if (GameState.difficulty == 2)
			{
				Display2.mainFont.drawFloat(graphics, this.elapsedTime, this.timeX - 15, this.timeY + 7);
			}
		}
		else if (GameState.getOrientationIfReady() == 3)
		{
			Display2.mainFont.drawInt(graphics, this.seconds, this.timeX + 5, this.timeY - 7);
			if (GameState.difficulty == 2)
			{
				Display2.mainFont.drawFloat(graphics, this.elapsedTime, this.timeX + 15, this.timeY - 7);
			}
		}
	}

	protected final void drawRank(final Graphics graphics)
	{

	}
}
