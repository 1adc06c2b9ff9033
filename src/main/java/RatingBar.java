/*
 * Shows an optional text label and then starCount small squares right of the clip centre; it takes
 * no keys and starts hidden and unfocused.
 */
import javax.microedition.lcdui.Graphics;

public class RatingBar extends Widget2 {

	/**
	 * Init
	 */
	public RatingBar(Widget2 parent, int textId) {
		super(parent, 0, 0, 0, 0);
		label = null;
		starCount = 0;
		setVisible(false);
		setFocused(false);
		// A negative textId means no label and a width of its magnitude, so -40 gives width 40.
		if(textId >= 0) {
			label = new TextLabel(this, 0, 0, textId, Display2.font);
			setWidth(label.getWidth());
		} else {
			setWidth(-textId);
		}
		maxStars = 5;
	}

	/**
	 * Handle Key
	 */
	public final boolean handleKey(int keyCode) {
		return false;
	}

	/**
	 * Paint
	 */
	public void paint(Graphics graphics, int anchorX, int anchorY) {
		if(label != null) {
			label.paintText(graphics, (graphics.getClipWidth() / 2 + 10) - label.getWidth(), anchorY + getY(), parent.getWidth(), false);
		}
		for(int i = 1; i <= starCount; i++) {
			// Green falls from 213 on the first square to 42 on the fifth, so the squares shade
			// from yellow toward red.
			graphics.setColor(255, ((6 - i) << 8) / 6, 0);
			// Square i starts 8*i pixels past the centre plus 10, so with clip width 200 the first
			// sits at x 118.
			graphics.fillRect(10 + graphics.getClipWidth() / 2 + (i << 3), (anchorY + getY()) + 1, 5, 5);
			graphics.setColor(127, ((6 - i) << 7) / 6, 0);
			graphics.drawRect(10 + graphics.getClipWidth() / 2 + (i << 3), (anchorY + getY()) + 1, 5, 5);
		}
	}

	/**
	 * Set Value
	 */
	public final void setStarCount(int count) {
		starCount = count;
	}

	/**
	 * Width
	 */
	public final int getWidth() {
		return 200;
	}

	/**
	 * Fit To Width
	 */
	public final void fitToWidth(int width) {
		if(label != null) {
			label.fitToWidth(width);
		}
	}

	/**
	 * Height
	 */
	public final int getHeight() {
		return Display2.font.advance();
	}

	/**
	 * Get Type
	 */
	public final int getType() {
		return -1;
	}

	/**
	 * Rating Label
	 */
	private TextLabel label;

	/**
	 * Rating
	 */
	protected int starCount;

	/**
	 * Maximum
	 */
	protected int maxStars;

}
