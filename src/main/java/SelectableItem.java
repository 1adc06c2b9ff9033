import javax.microedition.lcdui.Graphics;

public class SelectableItem extends TextLabel {
	private boolean selected = false;

	public SelectableItem(Widget2 parent, int x, int y, int w, TextRenderer font) {
		super(parent, x, y, w, font);
		setVisible(true);
	}

	public void paint(Graphics g, int xOff, int yOff) {
		super.paint(g, xOff, yOff);
	}

	/**
	 * Fire keys select the item; game actions 1 and 6 hand focus away rather than moving within
	 * this item.
	 */
	public final boolean handleKey(int key) {
		if (!isActive()) {
			return false;
		}

		if (Display2.keyAction(key) == -5 || Display2.keyAction(key) == -6
				|| Display2.gameAction(key) == 5
				|| Display2.gameAction(key) == 8) {
			selected = true;
			return true;
		} else if (Display2.gameAction(key) == 1
				|| Display2.gameAction(key) == 6) {
			setFocused(false);
			return true;
		}

		return false;
	}

	public final void select() {
		selected = true;
	}

	public final void deselect() {
		selected = false;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final int getType() {
		return 0;
	}

	/**
	 * A first tap only focuses the item, and a second tap while focused buzzes and selects it.
	 */
	public boolean containsPoint(int wX, int wY) {
		if (super.hitTest(wX, wY)) {
			if (focused) {
				DR.buzz();
				selected = true;
			} else {
				setFocused(true);
			}
			return true;
		}

		return false;
	}
}
