import javax.microedition.lcdui.Graphics;

public final class DirectionArrow extends Compression
{

	public DirectionArrow(final int width, final int height)
	{
		super(width, height);
	}

	public final void layout()
	{
		super.layout();

		// The anchor is moved to the matching corner for each orientation; other orientations keep
		// the base layout's anchor.
		if (GameState.getOrientationIfReady() == 0)
		{
			this.anchorX = 5;
			this.anchorY = 30;
		}
		else  if (GameState.getOrientationIfReady() == 1)
		{
			this.anchorX = this.width - 30;
			this.anchorY = 5;
		}
		else if (GameState.getOrientationIfReady() == 3)
		{
			this.anchorX = 30;
			this.anchorY = this.height - 5;
		}
	}

	protected final void paintArrow(final Graphics graphics)
	{
		if (GameState.getOrientationIfReady() == 0)
		{
			((TextRenderer) null).drawString(graphics, this.label, this.anchorX + 7, this.anchorY + 5);
			// The numeric value is shown only when difficulty is 2.
			if (GameState.difficulty == 2)
			{
				((TextRenderer) null).drawFloat(graphics, (float) this.value, this.anchorX + 7, this.anchorY + 15);
			}
		}
		else if (GameState.getOrientationIfReady() == 1)
		{
			((TextRenderer) null).drawString(graphics, this.label, this.anchorX - 5, this.anchorY + 7);
			if (GameState.difficulty == 2)
			{
				((TextRenderer) null).drawFloat(graphics, (float) this.value, this.anchorX - 15, this.anchorY + 7);
			}
		}
		else if (GameState.getOrientationIfReady() == 3)
		{
			((TextRenderer) null).drawString(graphics, this.label, this.anchorX + 5, this.anchorY - 7);
			if (GameState.difficulty == 2)
			{
				((TextRenderer) null).drawFloat(graphics, (float) this.value, this.anchorX + 15, this.anchorY - 7);
			}
		}
	}

	protected final void paintOverlay(final Graphics graphics)
	{

	}
}
