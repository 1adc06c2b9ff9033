import javax.microedition.lcdui.Graphics;

public final class ColorMatchScreen extends InfoDialog
{
	private boolean m_barHidden = false;

	public ColorMatchScreen()
	{
	}

	public ColorMatchScreen(MainGameCanvas host)
	{
		super(host);
		bonusEnabled = false;
	}

	/**
	 * Each option is a distinct value in 0..3 that differs from playerIndex. With more than 3
	 * rows this loops forever.
	 */
	public final void readOptions() throws java.io.IOException
	{
		super.readOptions();
		// Results just in random order
		opponents = new int[opponentCount];
		for (int i = 0; i < opponentCount; ++i)
		{
			boolean ok;
			do
			{
				ok = true;
				// Make sure we're not reusing the answer or a previously generated option
				opponents[i] = DR.rand.nextInt(4);
				if (opponents[i] == playerIndex)
				{
					ok = false;
				}
				else
				{
					for (int j = 0; j < i; ++j)
					{
						if (opponents[i] == opponents[j])
						{
							ok = false;
						}
					}
				}
			}
			while (!ok);
		}
	}

	public final void paint(Graphics g)
	{
		// The bar is drawn only up to state 21, and before the dialog so the dialog paints over
		// it.
		if (!m_barHidden && state <= 21)
		{
			// Paint the bar behind the softbuttons
			g.setColor(0x000000);
			g.fillRect(0, Display2.screenHeight - 25, Display2.screenWidth, 25);
		}
		super.paint(g);
	}

	public final void onKey(int key)
	{
		// In state 22 a key press jumps straight to state 24
		if (state == 22)
		{
			state = 24;
		}
		else
		{
			super.onKey(key);
		}
	}

	public final void hideBar()
	{
		m_barHidden = true;
	}
}
