/*
 * Menu container that sets its own bounds on every paint, fills a gray panel and stacks its
 * children top to bottom with gap between them. Touches select the first child hit, converting y
 * to panel coordinates, and unfocus the previous one; drags inside the list area move scrollOffset
 * within limits.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollMenu extends MenuContainer
{
	protected boolean m_clipEnabled = false;

	public ScrollMenu(Widget2 parent, int posX, int posY, int width, int height,
	                int capacity, boolean loop)
	{
		// The arguments are not forwarded: the superclass gets fixed bounds 20,20,300,300, 100 and
		// false, and paint then resets the bounds to 30,50 with size 300 by 260.
		super(parent, 20, 20, 300, 300, 100, false);
		m_clipEnabled = true;
		// shown, so the screen that holds it selects it
		setVisible(true);
	}

	public final void paint(Graphics g, int offsetX, int offsetY)
	{
		//set width of this panel to hold menu panels
		setWidth(300);
		setHeight(260);
		setPosX(30);
		setPosY(50);

		g.setColor(0x666666);
		g.fillRect(offsetX + getX(), offsetY + getY(), this.getWidth(), this.getHeight());

		int totalAccumulatedHeight = 0;

		for (int i = 0; i < childCount; i++)
		{
			// Each child's y is the sum of earlier heights plus gaps, e.g. heights 40 and 40 with
			// gap 5 put the third child at 90.
			children[i].setPosY(totalAccumulatedHeight);
			totalAccumulatedHeight = totalAccumulatedHeight + children[i].getHeight() + gap;
			children[i].layout();
			children[i].paint(g,  offsetX + getX(), offsetY + getY());
		}
	}

	public final void setPosX(int x)
	{
		posX = x;
	}

	public final int getX()
	{
		return posX;
	}

	public final boolean containsPoint(int x, int y)
	{
		lastDragY = -1;
		dragged      = false;

		// Touches right of x 360 never select anything.
		if (x > 360)
		{
			return false;
		}

		if (y < 50)
		{
			// Only the last item can be hit above the list area
			int i = childCount - 1;
			if (children[i] != null && children[i].containsPoint(x,y - this.getY()) == true)
			{
				Widget2 previousItem = children[this.selected];
				previousItem.setFocused(false);
				this.selected = i;
				Widget2 selected = children[this.selected];
				selected.onFocusChange(true, (byte)5);
				scrollToItem(this.selected);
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

		for(int i = 0; i < childCount; i++)
		{
			if (itemGotFocus == false &&
				children[i] != null && children[i].containsPoint(x, y - this.getY()) == true)
			{
				Widget2 previousItem = children[this.selected];
				previousItem.setFocused(false);
				this.selected = i;
				Widget2 selected = children[this.selected];
				selected.onFocusChange(true, (byte)5);
				scrollToItem(this.selected);
				itemGotFocus = true;
			}
		}

		return itemGotFocus;
	}

	public final void clearHover(int x, int y)
	{
		lastDragY = -1;
		dragged      = false;

        for(int i = 0; i < childCount; i++)
        {
            if (children[i] != null)
            {
				children[i].clearHover(x, y);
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

		if(!looping)
		{
			int previousOffset = scrollOffset;
			if (lastDragY >= 0)
			{
				scrollOffset += y - lastDragY;

				// Example: nextOffset 600, height 260 and a font advance of 20 give 600 - 260 + 20
				// + 37 = 397; anything under 70 becomes 0, so short content does not scroll.
				int maxScroll = nextOffset - getHeight() + Display2.font.advanceFor(true)+7+30;
				if (maxScroll < 70)
				{
					maxScroll = 0;
				}
				// scrollOffset stays between -maxScroll and 0, so content can only move up from
				// its start.
				if (scrollOffset > 0)
				{
					scrollOffset = 0;
				}
				if (scrollOffset < -maxScroll)
				{
					scrollOffset = -maxScroll;
				}
			}

			lastDragY = y;

			if (previousOffset != scrollOffset)
			{
				dragged = true;
			}

			if (dragged)
			{
				return false;
			}
		}
		
		// Drags only move the offset; this always returns false.
		return false;
	}
}
