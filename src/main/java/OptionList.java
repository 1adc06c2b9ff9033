/*
 * Shows a header label above a vertical list of icon labels that act as radio choices: the item at
 * selectedIndex gets the second loaded image and every other item gets the first. Keys move
 * cursorIndex within the list and copy it into selectedIndex on confirm, and stepping past either
 * end gives up focus. Taps go through containsPoint, which selects directly and sets justPressed
 * so the focus change that follows keeps the tapped cursor.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionList extends Widget2 {
	private TextLabel header = null;
	private Image[] images = { null, null };
	private IconLabel[] items = null;
	private int itemCount = 0;
	private int selectedIndex = 0;
	private int cursorIndex = 0;
	private boolean justPressed = false;

	public OptionList(Widget2 parent, int x, int y, int headerId) {
		super(parent, 0, 0, 0, 0);
		setVisible(true);
		setFocused(false);

		header = new TextLabel(this, 0, 0, headerId, Display2.font);
		// Fixed room for three items, so at most three addItem calls fit.
		items = new IconLabel[3];

		setWidth(header.getWidth());

		// Item 1 starts selected; with fewer than two items none is drawn as selected until one is
		// picked.
		selectedIndex = 1;
		try {
			// If either image fails to load, both icons are left null and construction ends here.
			images[0] = Image.createImage(ResourceArchive
					.open(Display2.imagePaths[0]));
			images[1] = Image.createImage(ResourceArchive
					.open(Display2.imagePaths[1]));
		} catch (IOException ex) {
			images[0] = null;
			images[1] = null;
			return;
		}
		images[0].getWidth();
	}

	public final boolean handleKey(int key) {
		if (!isActive()) {
			return false;
		}

		if (Display2.keyAction(key) == -5 || Display2.keyAction(key) == -6
				|| Display2.gameAction(key) == Canvas.RIGHT
				|| Display2.gameAction(key) == Canvas.FIRE) {
			selectedIndex = cursorIndex;
			return true;
		} else if (Display2.gameAction(key) == Canvas.UP) {
			// UP on the first item or DOWN on the last gives up focus instead of wrapping, and
			// still returns true so the key counts as handled.
			if ((cursorIndex - 1) < 0) {
				setFocused(false);
			} else {
				cursorIndex--;
			}
			return true;
		} else if (Display2.gameAction(key) == Canvas.DOWN) {
			if ((cursorIndex + 1) >= itemCount) {
				setFocused(false);
			} else {
				cursorIndex++;
			}
			return true;
		}

		return false;
	}

	public final void paint(Graphics g, int xOff, int yOff) {
		header.paintWrapped(g, xOff + getX(), yOff + getY(),
				parent.getWidth());
		int cur = header.getHeight();

		for (int i = 0; i < itemCount; i++) {
			// The highlight is set only for this paint and reset after each item, so no item keeps
			// it between frames.
			if (isActive() && i == cursorIndex) {
				items[i].focused = true;
			}

			int imageIndex = (i == selectedIndex) ? 1 : 0;
			items[i].setIcon(images[imageIndex], 15, (byte) 0);
			items[i].paintWrapped(g, xOff + getX(), yOff + getY() + cur,
					parent.getWidth());
			cur += items[i].getHeight();
			items[i].focused = false;
		}
	}

	public final void addItem(int textID) {
		items[itemCount] = new IconLabel(this, 0, 0, textID,
				Display2.font);
		items[itemCount].setAnchor(getAnchor());
		itemCount++;
	}

	public final void setAnchor(byte anchor) {
		this.anchor = anchor;

		for (int i = 0; i < itemCount; i++) {
			items[i].setAnchor(getAnchor());
		}
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public final int getWidth() {
		return header.measureWidthWithin(parent.getWidth());
	}

	public final void onFocusChange(boolean b, byte dir) {
		setFocused(true);

		if (justPressed) {
			justPressed = false;
			return;
		}

		// Entering with direction 5 puts the cursor on the first item and 6 on the last; any other
		// direction keeps the old cursor.
		if (dir == 5) {
			cursorIndex = 0;
		} else if (dir == 6) {
			cursorIndex = itemCount - 1;
		}
	}

	public final void fitToWidth(int width) {
		header.fitToWidth(width);
		for (int i = 0; i < itemCount; i++) {
			items[i].fitToWidth(width);
		}
	}

	public final int getHeight() {
		int thisHeight = header.getHeight();
		for (int i = 0; i < itemCount; i++) {
			thisHeight += items[i].getHeight();
		}
		return thisHeight;
	}

	public final int getType() {
		return 1;
	}

	public final boolean containsPoint(int wX, int wY) {
		int cur = header.getHeight();
		for (int i = 0; i < itemCount; i++) {
			// The point is moved into each item's own space by subtracting the heights above it
			// and this list's y.
			if (items[i].containsPoint(wX, wY - cur - getY())) {
				cursorIndex = i;
				selectedIndex = cursorIndex;
				justPressed = true;
				return true;
			}
			cur += items[i].getHeight();
		}

		return false;
	}
}
