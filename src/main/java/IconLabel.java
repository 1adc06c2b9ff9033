import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconLabel extends TextLabel {

    private Image icon;
    
    private int iconGap;
    
    private byte iconAlign;
    
    /**
     * The passed position is ignored; the label always starts at 0, 0.
     */
    public IconLabel(final Widget2 widget2, final int n, final int n2, final int n3, final TextRenderer textRenderer) {
        super(widget2, 0, 0, n3, textRenderer);
        this.icon = null;
        iconAlign = 0;
    }
    
    public final void setIcon(final Image icon, final int iconGap, final byte iconAlign) {
        this.icon = icon;
        // The gap is always 15 whatever value is passed.
        this.iconGap = 15;
        this.iconAlign = iconAlign;
    }
    
    public final void setIconAlign(final byte iconAlign) {
        this.iconAlign = iconAlign;
    }
    
    public final int getWidth() {
        if (icon == null) {
            return this.measureWidthWithin(this.parent.getWidth());
        }
        // Text wraps in the parent width less the icon and gap, and both are added back to the
        // result.
        return this.measureWidthWithin(this.parent.getWidth() - (this.iconGap + this.icon.getWidth())) + this.iconGap + this.icon.getWidth();
    }
    
    protected final void paintBackground(Graphics graphics, final int n, final int n2) {
    }
    
    public final void paintWrapped(final Graphics graphics, final int n, final int n2, final int n3) {
        // Align 0 puts the icon left of the text and shifts the text right by icon width plus gap;
        // any other align puts it right of a 200-wide text block.
        if (iconAlign == 0) {
            this.setWidth(20);
            // icon must be set before painting; this branch reads its width with no null check.
            super.paintWrapped(graphics, n + icon.getWidth() + iconGap, n2, n3 - (icon.getWidth() + iconGap));
            if (GameState.getOrientationIfReady() == 0) {
                graphics.drawImage(icon, n + this.getX(), n2 + this.getY() + (this.getHeight() - icon.getHeight()) / 2 - 3, 20);
            }
            else if (GameState.getOrientationIfReady() == 1) {
                // In orientations 1 and 3, x and y are swapped and mirrored to match the rotated
                // screen; orientation 2 draws no icon.
                graphics.drawImage(icon, Display2.screenWidth - (n2 + this.getY() + (this.getHeight() - icon.getHeight()) / 2 - 1), n + this.getX(), 24);
            }
            else if (GameState.getOrientationIfReady() == 3) {
                graphics.drawImage(icon, n2 + this.getY() + (this.getHeight() - icon.getHeight()) / 2 - 1, graphics.getClipHeight() - (n + this.getX()), 36);
            }
        }
        else {
            this.setWidth(200);
            super.paintWrapped(graphics, n, n2, n3 - (icon.getWidth() + iconGap) - 5);
            if (GameState.getOrientationIfReady() == 0) {
                graphics.drawImage(icon, n + this.getX() + 200 + 20 + 5, n2 + this.getY() + (this.getHeight() - icon.getHeight()) / 2 - 3, 20);
            }
            else if (GameState.getOrientationIfReady() == 1) {
                graphics.drawImage(icon, Display2.screenWidth - (n2 + this.getY() + (this.getHeight() - icon.getHeight()) / 2 - 1), n + this.getX() + this.getWidth() - icon.getWidth(), 24);
            }
            else if (GameState.getOrientationIfReady() == 3) {
                graphics.drawImage(icon, n2 + this.getY() + (this.getHeight() - icon.getHeight()) / 2 - 1, graphics.getClipHeight() - (n + this.getX() + this.getWidth() - icon.getWidth()), 36);
            }
        }
    }
    
    public final boolean containsPoint(final int n, final int n2) {
        // Only the vertical extent is tested, so any x inside the row counts as a hit.
        return n2 >= this.getY() && n2 < this.getY() + this.getHeight();
    }
}
