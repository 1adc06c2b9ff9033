/*
 * A text label with an optional image, placed left of the text when iconAlign is 0 and right of it
 * otherwise. getWidth takes the icon and gap out of the width the text may wrap in, then adds them
 * back. paintWrapped draws the text through the superclass and then the icon. Orientations 1 and 3
 * turn the label's x,y into rotated screen coordinates by hand.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconLabel extends TextLabel {

    private Image icon;
    
    private int iconGap;
    
    private byte iconAlign;
    
    public IconLabel(final Widget2 parent, final int x, final int y, final int textId, final TextRenderer font) {
        super(parent, 0, 0, textId, font);
        this.icon = null;
        iconAlign = 0;
    }
    
    public final void setIcon(final Image icon, final int iconGap, final byte iconAlign) {
        this.icon = icon;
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
        // Example: icon 16 wide and gap 15 take 31 pixels off the parent width for wrapping; text
        // measuring 80 then gives 111.
        return this.measureWidthWithin(this.parent.getWidth() - (this.iconGap + this.icon.getWidth())) + this.iconGap + this.icon.getWidth();
    }
    
    protected final void paintBackground(Graphics graphics, final int x, final int y) {
    }
    
    public final void paintWrapped(final Graphics graphics, final int x, final int y, final int maxWidth) {
        // Painting reads icon's size, so an icon must be set first.
        if (iconAlign == 0) {
            this.setWidth(20);
            // The text shifts right by the icon width plus the gap. The icon is centered on the
            // label's height and raised by 3.
            super.paintWrapped(graphics, x + icon.getWidth() + iconGap, y, maxWidth - (icon.getWidth() + iconGap));
            if (GameState.getOrientationIfReady() == 0) {
                graphics.drawImage(icon, x + this.getX(), y + this.getY() + (this.getHeight() - icon.getHeight()) / 2 - 3, Graphics.TOP | Graphics.LEFT);
            }
            else if (GameState.getOrientationIfReady() == 1) {
                // Rotated layouts swap axes: orientation 1 takes screen x from screenWidth minus
                // the label's y and anchors at the right. Orientation 3 takes screen y from clip
                // height minus x and anchors at the bottom.
                graphics.drawImage(icon, Display2.screenWidth - (y + this.getY() + (this.getHeight() - icon.getHeight()) / 2 - 1), x + this.getX(), Graphics.TOP | Graphics.RIGHT);
            }
            else if (GameState.getOrientationIfReady() == 3) {
                graphics.drawImage(icon, y + this.getY() + (this.getHeight() - icon.getHeight()) / 2 - 1, graphics.getClipHeight() - (x + this.getX()), Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        else {
            // The icon-on-right layout fixes the text width at 200. In orientation 0 it puts the
            // icon 225 pixels right of the label's x.
            this.setWidth(200);
            super.paintWrapped(graphics, x, y, maxWidth - (icon.getWidth() + iconGap) - 5);
            if (GameState.getOrientationIfReady() == 0) {
                graphics.drawImage(icon, x + this.getX() + 200 + 20 + 5, y + this.getY() + (this.getHeight() - icon.getHeight()) / 2 - 3, Graphics.TOP | Graphics.LEFT);
            }
            else if (GameState.getOrientationIfReady() == 1) {
                graphics.drawImage(icon, Display2.screenWidth - (y + this.getY() + (this.getHeight() - icon.getHeight()) / 2 - 1), x + this.getX() + this.getWidth() - icon.getWidth(), Graphics.TOP | Graphics.RIGHT);
            }
            else if (GameState.getOrientationIfReady() == 3) {
                graphics.drawImage(icon, y + this.getY() + (this.getHeight() - icon.getHeight()) / 2 - 1, graphics.getClipHeight() - (x + this.getX() + this.getWidth() - icon.getWidth()), Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }
    
    public final boolean containsPoint(final int x, final int y) {
        // Only the vertical band is tested, so any x inside it counts as a hit.
        return y >= this.getY() && y < this.getY() + this.getHeight();
    }
}
