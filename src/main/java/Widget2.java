/*
 * Base for the UI widgets: holds a position, size, anchor and visible and focused flags, and lays
 * a widget out horizontally in its parent. A widget is active only when both visible and focused,
 * and the lists and items here handle keys only while active.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget2 {
	// Protected variables
	protected int posX = 0;
	/**
	 * Sentinel for unset: the first setPosX, made by the constructor, copies that x into offsetX,
	 * and getX adds it to every later posX; e.g. built at x 10 then laid out to 5 gives getX 15.
	 */
	protected int offsetX = -10000;
	protected int posY = 0;
	protected int width = 0;
	protected int height = 0;
	protected byte anchor = 0;
	protected boolean visible = false;
	protected boolean focused = false;
	protected Widget2 parent = null;
	private boolean hovered = false;

	public Widget2(Widget2 p, int wX, int wY, int wW, int wH) {
		setParent(p);
		setPosX(wX);
		setPosY(wY);
		setWidth(wW);
		setHeight(wH);
	}

	public final void setParent(Widget2 p) {
		parent = p;
	}

	public abstract void paint(Graphics g, int xOff, int yOff);

	public abstract boolean handleKey(int key);

	public void setPosX(int wX) {
		posX = wX;

		if (offsetX == -10000) {
			offsetX = posX;
		}
	}

	public final void setPosY(int wY) {
		posY = wY;
	}

	public final void setWidth(int wW) {
		width = wW;
	}

	public final void setHeight(int wH) {
		height = wH;
	}

	public boolean canFocus() {
		return true;
	}

	public void fitToWidth(int width) {
		return;
	}

	public int getX() {
		return posX + offsetX;
	}

	public int getY() {
		return posY;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final boolean isActive() {
		if (visible && focused) {
			return true;
		}

		return false;
	}

	protected final void setVisible(boolean b) {
		visible = b;
	}

	public void setFocused(boolean b) {
		// Focus is kept only while visible.
		focused = visible & b;
	}

	public void onFocusChange(boolean b, byte dir) {
		setFocused(true);
	}

	public void setAnchor(byte mode) {
		anchor = mode;
	}

	public final byte getAnchor() {
		return anchor;
	}

	// Anchor 0 aligns left, 1 centers and 2 aligns right within the parent
	public void layout() {
		// With no parent the anchor is forced to 0, whose branch needs no parent width.
		if (parent == null) {
			setAnchor((byte) 0);
		}

		if (anchor == 0) {
			setPosX(0);
		} else if (anchor == 1) {
			// e.g. a parent 240 wide and a widget 100 wide give posX 70.
			setPosX((parent.getWidth() - getWidth()) / 2);
		} else if (anchor == 2) {
			setPosX(parent.getWidth() - getWidth());
		}
	}

	public abstract int getType();

	public void update(float delta) {
		return;
	}

	public boolean containsPoint(int wX, int wY) {
		// Only the vertical band is tested against this widget; horizontally any x on screen
		// counts.
		if (wX < 0 || wY < getY() || wX >= Display2.screenWidth
				|| wY >= (getY() + getHeight())) {
			return false;
		}

		return true;
	}

	public void clearHover(int wX, int wY) {
		hovered = false;
	}

	public boolean updateHover(int wX, int wY) {
		hovered = false;
		if (wX < getX() || wY < getY()
				|| wX >= (getX() + getWidth())
				|| wY >= (getY() + getHeight())) {
			return hovered;
		}
		hovered = true;
		return hovered;
	}
}
