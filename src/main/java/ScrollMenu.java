import javax.microedition.lcdui.Graphics;

public final class ScrollMenu extends MenuContainer
{
	public ScrollMenu(Widget2 parent, int posX, int posY, int width, int height,
	                int spacing, boolean enabled)
	{
		// The constructor arguments are ignored; fixed geometry is used instead.
		super(parent, 20, 20, 300, 300, 100, false);
		m_clipEnabled = true;
	}

	public final void paint(Graphics g, int offsetX, int offsetY)
	{
		//set width of this panel to hold menu panels
		setWidth(300);
		setHeight(260);
		setPosX(30);
		setPosY(50);

		g.setColor(0x666666);
		g.fillRect(offsetX + getX(), offsetY + getY(), this.getTrackWidth(), this.getHeight());

		int totalAccumulatedHeight = 0;

		for (int i = 0; i < m_childCount; i++)
		{
			// Children are stacked from y=0, each by its height plus the gap. Layout is redone
			// each frame.
			m_children[i].setPosY(totalAccumulatedHeight);
			totalAccumulatedHeight = totalAccumulatedHeight + m_children[i].getHeight() + m_gap;
			m_children[i].layout();
			m_children[i].paint(g,  offsetX + getX(), offsetY + getY());
		}
	}

	public final void setPosX(int x)
	{
		m_posX = x;
	}

	public final int getX()
	{
		return m_posX;
	}

	public final boolean containsPoint(int x, int y)
	{
		m_pressedIndex = -1;
		m_dragged      = false;

		// Touches with x above 360 are outside the menu.
		if (x > 360)
		{
			return false;
		}

		if (y < 50)
		{
			// Only the last item can be hit above the list area
			int i = m_childCount - 1;
			if (m_children[i] != null && m_children[i].containsPoint(x,y - this.getY()) == true)
			{
				Widget2 previousItem = m_children[m_selected];
				previousItem.setFocused(false);
				m_selected = i;
				Widget2 selected = m_children[m_selected];
				selected.onFocusChange(true, (byte)5);
				scrollToItem(m_selected);
				return true;
			}
			return false;
		}

		if (getSelectedItem() != null && !getSelectedItem().canFocus())
		{
			if (getSelectedItem().containsPoint(x, y - this.getY()) == true)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		boolean itemGotFocus = false;

		for(int i = 0; i < m_childCount; i++)
		{
			if (itemGotFocus == false &&
				m_children[i] != null && m_children[i].containsPoint(x, y - this.getY()) == true)
			{
				Widget2 previousItem = m_children[m_selected];
				previousItem.setFocused(false);
				m_selected = i;
				Widget2 selected = m_children[m_selected];
				selected.onFocusChange(true, (byte)5);
				scrollToItem(m_selected);
				itemGotFocus = true;
			}
		}

		return itemGotFocus;
	}

	public final void clearHover(int x, int y)
	{
		m_pressedIndex = -1;
		m_dragged      = false;

        for(int i = 0; i < m_childCount; i++)
        {
            if (m_children[i] != null)
            {
				m_children[i].clearHover(x, y);
		    }
		}
	}

	public final boolean updateHover(int x, int y)
	{
		// Only drag inside the list area
		if(x > 360 || y < 50 || y > 305 )
		{
			return false;
		}

		if(!m_looping)
		{
			int lh = m_scrollOffset;
			if (m_pressedIndex >= 0)
			{
				// m_pressedIndex holds the previous touch y while dragging, not an item index.
				m_scrollOffset += y - m_pressedIndex;

				// Content that overflows by less than 70 pixels does not scroll at all.
				int maxScroll = m_nextOffset - getHeight() + Display2.metrics.getSoftkeyHeight(true)+7+30;
				if (maxScroll < 70)
				{
					maxScroll = 0;
				}
				if (m_scrollOffset > 0)
				{
					m_scrollOffset = 0;
				}
				if (m_scrollOffset < -maxScroll)
				{
					m_scrollOffset = -maxScroll;
				}
			}

			m_pressedIndex = y;

			if (lh != m_scrollOffset)
			{
				m_dragged = true;
			}

			if (m_dragged)
			{
				return false;
			}
		}
		
		// Always returns false, whether dragging or not.
		return false;
	}
}
