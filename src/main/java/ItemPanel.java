import javax.microedition.lcdui.Graphics;

public final class ItemPanel extends ScorePanel
{
    /**
     * All arguments but width and height are ignored; the panel always starts with no parent and
     * room for 9 children.
     */
    public ItemPanel(final Widget2 parent, final int x, final int y, final int width, final int height, final int capacity, final boolean loop) {
        super(null, 0, 0, width, height, 9, true);
    }
    
    @Override
    public final void paint(final Graphics graphics, final int x, final int y) {
        int scrolledY = y + (int)this.scroll;
        int topY = Display2.headerHeight + 90;
        // Child 0 is skipped; the other children are restacked from a fixed top every paint, so
        // their own positions are overwritten.
        for (int i = 1; i < this.childCount; ++i) {
            this.children[i].setPosY(topY);
            topY += this.children[i].getHeight() + this.gap;
            this.children[i].layout();
            this.children[i].paint(graphics, x + this.getX() + 125, scrolledY + this.getY());
        }
    }
    
    @Override
    public final void clearHover(final int x, final int y) {
        super.lastDragY = -1;
        super.dragged = false;
        // Children 0 and 1 keep their hover state.
        for (int i = 2; i < this.childCount; ++i) {
            if (this.children[i] != null) {
                this.children[i].clearHover(x, y);
            }
        }
    }
    
    @Override
    public final void setSelected(final int index) {
        this.children[super.selected].setFocused(false);
        // Selection is always forced to child 3 whatever index is, so at least four children must
        // exist.
        super.selected = 3;
        this.children[super.selected].onFocusChange(true, (byte)5);
    }
}
