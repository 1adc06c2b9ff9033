import javax.microedition.lcdui.Graphics;

public final class ColorMatchScreen extends InfoDialog
{
	private boolean m_barHidden = false;

	public ColorMatchScreen(MainGameCanvas host)
	{
		super(host);
		m_dialogVisible = false;
	}

	/**
	 * Each option is a distinct value in 0..3 that differs from m_answerIndex. With more than 3
	 * rows this loops forever.
	 */
	public final void readOptions()
	{
		// Results just in random order
		m_options = new int[m_rowCount];
		for (int i = 0; i < m_rowCount; ++i)
		{
			boolean ok;
			do
			{
				ok = true;
				// Make sure we're not reusing the answer or a previously generated option
				m_options[i] = DR.rand.nextInt(4);
				if (m_options[i] == m_answerIndex)
				{
					ok = false;
				}
				else
				{
					for (int j = 0; j < i; ++j)
					{
						if (m_options[i] == m_options[j])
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
		if (!m_barHidden && m_state <= 21)
		{
			// Paint the bar behind the softbuttons
			g.setColor(0x000000);
			g.fillRect(0, Display2.height - 25, Display2.width, 25);
		}
		super.paint(g);
	}

	public final void onKey(int key)
	{
		// In state 22 a key press jumps straight to state 24
		if (m_state == 22)
		{
			m_state = 24;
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
