/*
 * Draws a light rounded panel with a dark one-pixel outline, using one corner image cut into
 * quarters for the four corners. The panel shrinks when it holds fewer items than it has visible
 * rows: getHeight gives the shrunken height, and paint shifts the panel down inside its full
 * height. Items are painted only while setShowContent has turned content on, and keys reach
 * ScrollList only when the items overflow.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HealthBar extends ScrollList
{
	private Image  m_endCap    = null;
	private boolean m_showContent = false;

	public HealthBar(Widget2 parent, int x, int y, int width, int height)
	{
		super(parent, x, y, width, height);
		try
		{
			m_endCap = Image.createImage(ResourceArchive.open("/images/corner.png"));
		}
		catch (java.io.IOException e)
		{
		}
	}

	public final void recalcRows()
	{
		padding = 0;
		super.recalcRows();
	}
	public final int getHeight()
	{
		// The bar shrinks by one row height for each unused visible row, but never grows past
		// height.
		int shrink = (visibleRows - getItemCount()) * renderer.advance();
		if (shrink < 0)
		{
			shrink = 0;
		}
		return height - shrink;
	}

	public final void adjustSize()
	{
	}

	public final void paint(Graphics g, int offsetX, int offsetY)
	{
		int absY = offsetY;
		if (height > 80)
		{
			// Tall bars move down by only a quarter of the shrinkage, e.g. height 100 and
			// getHeight 60 move it 10 pixels, while short bars move by all of it so their bottom
			// stays put.
			absY += (height - getHeight()) / 4;
		}
		else
		{
			absY += (height - getHeight());
		}


		g.setColor(0xF2F2F2);
		g.fillRect(offsetX + m_endCap.getWidth()/2, absY, width - m_endCap.getWidth(), getHeight());
		g.fillRect(offsetX, absY + m_endCap.getHeight()/2, width, getHeight() - m_endCap.getHeight());

		// Dark gray outline around the body
		g.setColor(0x4C4C4C);

		// Top and bottom
		g.fillRect(offsetX + m_endCap.getWidth()/2, absY,
			   	   getWidth() - m_endCap.getWidth(), 1);
		g.fillRect(offsetX + m_endCap.getWidth()/2, absY + getHeight() - 1,
			   	   getWidth() - m_endCap.getWidth(), 1);

		// Left and right
		g.fillRect(offsetX, absY + m_endCap.getHeight()/2,
				   1, getHeight() - m_endCap.getHeight());
		g.fillRect(offsetX + getWidth() - 1, absY + m_endCap.getHeight()/2,
				   1, getHeight() - m_endCap.getHeight());

		// Each corner clips to a quarter of the image and places the whole image so the matching
		// quarter shows: at the origin for top-left, shifted by a full image width or height for
		// the others.
		g.setClip(offsetX,
				  absY,
				  m_endCap.getWidth()/2,
				  m_endCap.getHeight()/2);
		g.drawImage(m_endCap, offsetX, absY, Graphics.LEFT | Graphics.TOP);

		g.setClip(offsetX + getWidth() - m_endCap.getWidth()/2,
				  absY,
				  m_endCap.getWidth()/2,
				  m_endCap.getHeight()/2);
		g.drawImage(m_endCap, offsetX + getWidth() - m_endCap.getWidth(),
					absY, Graphics.LEFT | Graphics.TOP);

		g.setClip(offsetX,
				  absY + getHeight() - m_endCap.getHeight()/2,
				  m_endCap.getWidth()/2,
				  m_endCap.getHeight()/2);
     	g.drawImage(m_endCap, offsetX,
					absY + getHeight() - m_endCap.getHeight(),
					Graphics.LEFT | Graphics.TOP);

		g.setClip(offsetX + getWidth() - m_endCap.getWidth()/2,
				  absY + getHeight() - m_endCap.getHeight()/2,
				  m_endCap.getWidth()/2,
				  m_endCap.getHeight()/2);
		g.drawImage(m_endCap, offsetX + getWidth() - m_endCap.getWidth(),
					absY + getHeight() - m_endCap.getHeight(),
					Graphics.LEFT | Graphics.TOP);

		g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);

		if (m_showContent)
		{
			paintItems(g, offsetX + 6, absY + 12);
		}

		// This 5-pixel strip of fill color is painted after the items, covering whatever they drew
		// just inside the right outline.
		g.setColor(0xF2F2F2);
		g.fillRect(offsetX + getWidth() - 6, absY + m_endCap.getHeight()/2,
				   5, getHeight() - m_endCap.getHeight());
	}

	public final void setItems(TextBlock items)
	{
		super.setItems(items);
	}

	protected final void scrollDown()
	{
		// firstIndex stops once the last item is visible; with 8 items and 5 visible rows it never
		// passes 3.
		if (firstIndex + visibleRows < getItemCount())
		{
			firstIndex++;
		}
	}

	public final boolean handleKey(int key)
	{
		if (getItemCount() > visibleRows && visibleRows > 0)
		{
			return super.handleKey(key);
		}
		else
		{
			return false;
		}
	}

	public final void setShowContent(boolean value)
	{
		m_showContent = value;
		resetScroll();
	}

	public final boolean containsPoint(int x, int y)
	{
		// x is tested from 0 to getWidth() while y uses getY() and the shrunken getHeight(), so
		// the hit height shrinks with the panel.
		if (x >= 0 && y >= getY() &&
			x < getWidth() && y < getY() + getHeight())
		{
			return true;
		}
		return false;
	}

}
