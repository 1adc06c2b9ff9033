import javax.microedition.lcdui.Graphics;

/**
 * Option selector whose options are plain strings (level names, stage numbers, code words)
 * instead of text ids. The title is an optional text id above the value; a negative id shows none.
 */
public final class TextItem extends OptionSelector
{
    private String[] labels = null;

    public TextItem(Widget2 parent, int capacity, int width, int titleId)
    {
        // The width argument is not used; the value is centred in the selector's own width.
        super(parent, capacity, titleId);
        // Fixed at capacity. Adding more options than that throws ArrayIndexOutOfBoundsException.
        this.labels = new String[capacity];
    }

    public final void add(String label)
    {
        this.labels[this.optionCount] = label;
        this.optionCount += 1;
    }

    public final String getLabel(int index)
    {
        return this.labels[index];
    }

    public final void setTitle(int titleId)
    {
        // An existing title is given the new id; otherwise the title is created.
        if (this.labelItem != null)
            this.labelItem.setTextId(titleId);
        else
            setLabel(titleId);
    }

    protected final void paintSelected(Graphics g, int px, int py)
    {
        // Nothing is drawn until an option has been added at the selected index.
        if (this.selectedIndex >= this.optionCount)
            return;
        String label = this.labels[this.selectedIndex];
        // Centred in the selector: a width of 100 and a text of 40 give an offset of 30.
        int x = px + getX() + (getWidth() - Display2.font.textWidth(label)) / 2;
        int y = py + getY();
        // Rotated layouts swap the axes the way TextLabel does.
        if (GameState.getOrientationIfReady() == 0)
            Display2.font.drawString(g, label, x, y);
        else if (GameState.getOrientationIfReady() == 1)
            Display2.font.drawString(g, label, Display2.screenHeight - y, x - 2);
        else if (GameState.getOrientationIfReady() == 3)
            Display2.font.drawString(g, label, y + 1, g.getClipHeight() - x);
    }

    public final void setAnchor(byte anchor)
    {
        // The options are strings, so there are no option labels to anchor.
        this.anchor = anchor;
    }

    public final void fitToWidth(int width)
    {
        // Only the title is fitted. Option strings are drawn at full width.
        if (this.labelItem != null)
            this.labelItem.fitToWidth(width);
    }

    public final int getHeight()
    {
        // One line for the value plus 3 pixels, plus the title's height when there is one.
        int height = Display2.font.advanceFor(true) + 3;
        if (this.labelItem != null)
            height += this.labelItem.getHeight();
        return height;
    }
}
