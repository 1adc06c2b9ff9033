/*
 * Paints a rating as a white line over a black strip across the clip width.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends RatingBar {

	/**
	 * Init
	 */
	public ProgressBar(Widget2 parent, int value) {
		super(null, -1);
	}

	/**
	 * Paint
	 */
	public final void paint(Graphics graphics, int anchorX, int anchorY) {
		graphics.setColor(0);
		graphics.fillRect(0, anchorY - 1, graphics.getClipWidth(), 3);
		graphics.setColor(16777215);
		// Clip width 200 with 3 of 5 stars gives a 120-pixel line.
		graphics.fillRect(0, anchorY, (graphics.getClipWidth() * starCount) / maxStars, 1);
	}

}
