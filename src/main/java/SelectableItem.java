/*
 * A text label that can be focused and marked selected by keys or by taps.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SelectableItem extends TextLabel {
	private boolean selected = false;

	public SelectableItem(Widget2 parent, int x, int y, int textId, TextRenderer font) {
		super(parent, x, y, textId, font);
		setVisible(true);
	}

	public void paint(Graphics g, int xOff, int yOff) {
		super.paint(g, xOff, yOff);
	}

	/**
	 * Fire keys select the item; UP and DOWN hand focus away rather than moving within
	 * this item.
	 */
	public final boolean handleKey(int key) {
		if (!isActive()) {
			return false;
		}

		if (Display2.keyAction(key) == -5 || Display2.keyAction(key) == -6
				|| Display2.gameAction(key) == Canvas.RIGHT
				|| Display2.gameAction(key) == Canvas.FIRE) {
			selected = true;
			return true;
		} else if (Display2.gameAction(key) == Canvas.UP
				|| Display2.gameAction(key) == Canvas.DOWN) {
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

	/**
	 * The flag stays set until deselect is called; neither keys nor taps clear it.
	 */
	public final boolean isSelected() {
		return selected;
	}

	public final int getType() {
		return 0;
	}

	public boolean containsPoint(int wX, int wY) {
		// A tap on an unfocused item only focuses it; a second tap while focused buzzes and
		// selects it, so selecting by touch takes two taps.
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
