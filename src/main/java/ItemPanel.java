import javax.microedition.lcdui.Graphics;

public final class ItemPanel extends ScorePanel
{
    /**
     * All arguments but n3 and n4 are ignored; the panel always starts with no parent and fixed
     * type 9.
     */
    public ItemPanel(final Widget2 widget, final int n, final int n2, final int n3, final int n4, final int n5, final boolean b) {
        super(null, 0, 0, n3, n4, 9, true);
    }
    
    @Override
    public final void paint(final Graphics graphics, final int n, final int n2) {
        int n3 = n2 + (int)this.scroll;
        int topY = Display2.headerHeight + 90;
        // Child 0 is skipped; the other children are restacked from a fixed top every paint, so
        // their own positions are overwritten.
        for (int i = 1; i < this.childCount; ++i) {
            this.children[i].setPosY(topY);
            topY += this.children[i].getHeight() + this.gap;
            this.children[i].layout();
            this.children[i].paint(graphics, n + this.getX() + 125, n3 + this.getY());
        }
    }
    
    @Override
    public final void clearHover(final int n, final int n2) {
        super.lastDragY = -1;
        super.dragged = false;
        // Children 0 and 1 keep their hover state.
        for (int i = 2; i < this.childCount; ++i) {
            if (this.children[i] != null) {
                this.children[i].clearHover(n, n2);
            }
        }
    }
    
    @Override
    public final void setSelected(final int n) {
        this.children[super.selected].setFocused(false);
        // Selection is always forced to child 3 whatever n is, so at least four children must
        // exist.
        super.selected = 3;
        this.children[super.selected].onFocusChange(true, (byte)5);
    }
}
