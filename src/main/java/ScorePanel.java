/*
 * Shows the rows of a menu container under a logo, placing children from index 1 downward and 137
 * pixels right. Right is mapped to fire and left to up, and all key handling stops once
 * startScroll or scrollToEnd sets its flag. Pointer presses and hover choose among children from
 * index 2 on.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScorePanel extends MenuContainer {

	/**
	 * Init
	 */
	public ScorePanel(Widget2 parent, int x, int y, int width, int height, int capacity, boolean loop) {
		super(parent, x, y, width, height, capacity, loop);
		locked = false;
		done = false;
		setHeight(0);
		scrollSpeed = 2000;
		try {
			// The logo is shared by all panels and loaded once; if loading fails it stays null and
			// paint skips it.
			if (logo == null) {
				logo = Image.createImage(ResourceArchive.open("/images/lg.png"));
			}
		} catch (IOException ex) {}
	}

	/**
	 * Paint Scores
	 */
	public void paint(Graphics g, int x, int y) {
		int scrolledY = y + (int) scroll;

		if (logo != null) {
			g.drawImage(logo, 295, 15, Graphics.TOP | Graphics.LEFT);
		}

		g.getClipWidth();
		g.getClipHeight();
		// Each paint resets the panel to one font line plus 22 pixels high and the clip width
		// wide.
		setHeight(Display2.font.advance() + 7 + 15);
		g.getClipHeight();
		setWidth(g.getClipWidth());
		g.setColor(3355443);

		int rowY = Display2.headerHeight + 120;
		for(int i = 1; i < childCount; i++) {
			children[i].setPosY(rowY);
			// Each row starts its own height minus 5 below the previous one, so rows of height 30
			// land 120 and 145 below the header.
			rowY += children[i].getHeight() - 5;
			children[i].layout();
			// Scroll shifts only the paint origin, not the stored row positions.
			children[i].paint(g, x + getX() + 137, scrolledY + getY());
		}
	}

	/**
	 * Update
	 */
	public final void update(float delta) {
		super.update(delta);
		for (int i = 1; i < childCount; i++) {
			children[i].update(delta);
		}
	}

	/**
	 * Handle Key
	 */
	public boolean handleKey(int keyCode) {
		if(locked || done) return false;
		if(Display2.gameAction(keyCode) == Canvas.RIGHT) {
			keyCode = Display2.fireKey();
		} else if(Display2.gameAction(keyCode) == Canvas.LEFT) {
			keyCode = Display2.upKey();
		}
		return super.handleKey(keyCode);
	}

	/**
	 * Select Prev
	 */
	protected final void selectPrev() {
		for(int i = 0; i < childCount; i++) {
			int selIndex;
			// Adding childCount keeps the index non-negative: with 4 children and selected 0 it
			// tries 3, 2, 1, 0 and stops at the first visible one; with none visible the selection
			// stays.
			if(children[(selIndex = (childCount + selected - 1 - i) % childCount)].isVisible()) {
				selected = selIndex;
				children[selIndex].onFocusChange(true, (byte) 6);
				return;
			}
		}
	}

	/**
	 * Select Next
	 */
	protected final void selectNext() {
		for(int i = 0; i < childCount; i++) {
			int selIndex;
			if(children[(selIndex = (selected + 1 + i) % childCount)].isVisible()) {
				selected = selIndex;
				children[selIndex].onFocusChange(true, (byte) 5);
				return;
			}
		}
	}

	/**
	 * Scrolled To End
	 */
	public final boolean isScrolledToEnd() {
		return false;
	}

	/**
	 * Start Scrolling
	 */
	public final void startScroll() {
		locked = true;
	}

	/**
	 * Skip Scroll
	 */
	public final void scrollToEnd() {
		done = true;
	}

	/**
	 * Contains Point
	 */
	public boolean containsPoint(int x, int y) {
		// A selected child that cannot take focus gets the press alone and keeps the selection.
		if(getSelectedItem() != null && !getSelectedItem().canFocus()) {
			if(getSelectedItem().containsPoint(x, y - getY())) {
				return true;
			}
			return false;
		}
		boolean hit = false;
		for(int i = 2; i < childCount; i++) {
			// rows are drawn 137 pixels to the right (paint)
			if(!hit && children[i] != null && children[i].containsPoint(x - 137, y - getY())) {
				// Only the first hit child takes the selection, after the old one loses focus.
				children[selected].setFocused(false);
				selected = i;
				children[selected].onFocusChange(true, (byte) 5);
				hit = true;
			}
		}
		return hit;
	}

	/**
	 * Clear Hover
	 */
	public void clearHover(int x, int y) {
		x += 125;
		y += 120;
		lastDragY = -1;
		dragged = false;
		for(int i = 2; i < childCount; i++) {
			if(children[i] != null) {
				children[i].clearHover(x, y);
			}
		}
	}

	/**
	 * Update Hover
	 */
	public boolean updateHover(int x, int y) {
		if(getSelectedItem() != null && !getSelectedItem().canFocus()) {
			getSelectedItem().updateHover(x - getX(), y - getY());
			return false;
		}
		// Every focusable child reporting hover takes the selection in turn, so the last one wins;
		// the result is always false.
		for(int i = 2; i < childCount; i++) {
			if(children[i] == null || !children[i].canFocus() || !children[i].updateHover(x - getX(), y - getY()))
				continue;
			children[selected].setFocused(false);
			selected = i;
			children[selected].onFocusChange(true, (byte) 5);
		}
		return false;
	}

	/**
	 * Logo
	 */
	private static Image logo = null;

	/**
	 * Listening
	 */
	private boolean locked;

	/**
	 * Complete
	 */
	private boolean done;

}
