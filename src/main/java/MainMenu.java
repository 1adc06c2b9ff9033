import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows either just the selected child or, when none is selected, children from index 1 up plus a
 * back image and a high-score image at fixed positions. Taps on those images only set flags that
 * the caller polls through the consume methods, each reporting a press once and clearing it.
 * Touches on children from index 2 up select and focus one; a tap or most keys while one is
 * selected clear the selection.
 */
public final class MainMenu extends ScorePanel
{
	private Image m_backImage 	  = null;
	private int   m_backImagePosX = 20;
	private int   m_backImagePosY = 20;

	private Image m_highScoreImage 	   = null;
	private int   m_highScoreImagePosX = 560;
	private int   m_highScoreImagePosY = 25;

	private boolean m_backPressed 	   = false;
	private boolean m_highScorePressed = false;

	public MainMenu(Widget2 parent, int posX, int posY, int width, int height,
	                int spacing, boolean enabled)
	{
		// Only width and height come from the arguments; the superclass gets a null parent,
		// position 0,0, spacing 10 and true.
		super(null, 0, 0, width, height, 10, true);

		try
		{
        	m_backImage      = Image.createImage(ResourceArchive.open("/images/back.png"));
        	m_highScoreImage = Image.createImage(ResourceArchive.open("/images/highscore.png"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final boolean consumeBackPressed()
	{
		if (m_backPressed == true)
		{
			m_backPressed = false;
			return true;
		}
		return false;
	}

	public final boolean consumeHighScorePressed()
	{
		if (m_highScorePressed == true)
		{
			m_highScorePressed = false;
			return true;
		}
		return false;
	}

	public final void paint(Graphics g, int offsetX, int offsetY)
	{
        if (getSelectedItem() != null)
        {
			getSelectedItem().paint(g, 0, 0);
		}
		else
		{
			for(int i = 1; i < childCount; i++)
			{
				children[i].paint(g, 0, 0);
			}

			g.drawImage(m_backImage, m_backImagePosX, m_backImagePosY, Graphics.LEFT | Graphics.TOP);
			g.drawImage(m_highScoreImage, m_highScoreImagePosX, m_highScoreImagePosY, Graphics.LEFT | Graphics.TOP);
		}
	}

	public final void addItem(Widget2 item, byte anchor)
	{
		if (childCount >= children.length)
		{
			return;
		}

		children[childCount] = item;
		children[childCount].setParent(this);
		children[childCount].setAnchor(anchor);
		children[childCount].setAnchor(getAnchor());
		childCount++;
	}

	public final boolean containsPoint(int x, int y)
	{
        if (getSelectedItem() != null)
        {
			Widget2 previousItem = getSelectedItem();
			previousItem.setFocused(false);
			// A selection of -1 means no item is selected, so the next paint shows the whole menu
			// again.
			this.selected = -1;
			return true;
		}
		else
		{
			boolean itemGotFocus = false;

			// Bounds are inclusive on both ends, so the hit box reaches one pixel past the image.
			if (x >= m_backImagePosX && x <= m_backImagePosX + m_backImage.getWidth() &&
				y >= m_backImagePosY && y <= m_backImagePosY + m_backImage.getHeight())
			{
				m_backPressed = true;
			}

			if (x >= m_highScoreImagePosX && x <= m_highScoreImagePosX + m_highScoreImage.getWidth() &&
				y >= m_highScoreImagePosY && y <= m_highScoreImagePosY + m_highScoreImage.getHeight())
			{
				m_highScorePressed = true;
			}

			if (getSelectedItem() != null && !getSelectedItem().canFocus())
			{
				if (getSelectedItem().containsPoint(x, y) == true)
				{
					return true;
				}
				else
				{
					return false;
				}
			}

			// Starting at 2 leaves the first two children out of hit-testing; only the first child
			// hit gets focus.
			for(int i = 2; i < childCount; i++)
			{
				if (itemGotFocus == false &&
					children[i] != null && children[i].containsPoint(x, y) == true)
				{
					this.selected = i;
					Widget2 selected = children[this.selected];
					selected.onFocusChange(true, (byte)5);
					scrollToItem(this.selected);
					itemGotFocus = true;
				}
			}

			// Image presses do not count here, so a tap on only an image returns false.
			return itemGotFocus;
		}
	}

	public final void clearHover(int x, int y)
	{
		lastDragY = -1;
		dragged      = false;

        for(int i = 2; i < childCount; i++)
        {
            if (children[i] != null)
            {
				children[i].clearHover(x, y);
		    }
		}
	}

	public final boolean updateHover(int x, int y)
	{
        return false;
	}

	public final void setSelected(int id)
	{
	}

	public final boolean handleKey(int code)
	{
		// Codes -195 and Integer.MAX_VALUE pass to the superclass even while an item is selected;
		// any other key just clears the selection and is consumed.
		if (getSelectedItem() != null && code != -195 && code != Integer.MAX_VALUE)
		{
			System.out.println(code);
			Widget2 previousItem = getSelectedItem();
			previousItem.setFocused(false);
			this.selected = -1;
			return true;
		}
		else
		{
			return super.handleKey(code);
		}
	}
}
