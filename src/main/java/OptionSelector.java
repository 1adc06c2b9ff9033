/*
 * A horizontal chooser that shows an optional label above the selected option and steps through
 * options with the left and right keys or taps on the arrow marks beside it. Options are appended
 * up to the capacity given at construction, and selectedIndex picks the one painted. When a label
 * exists it sets the width and adds its height above the option.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class OptionSelector extends Widget2
{
    protected TextLabel labelItem = null;
    private TextLabel[] options = null;
    protected int optionCount = 0;
    protected int selectedIndex = 0;
    private boolean rightToLeft = false;
    private boolean cyclic = false;

    public OptionSelector(Widget2 parent, int capacity, int labelId)
    {
        super(parent, 0, 0, 0, 0);
        setVisible(true);
        setFocused(false);
        setLabel(labelId);
        this.options = new TextLabel[capacity];
        if (this.labelItem != null)
            setWidth(this.labelItem.getWidth());
        else
            setWidth(this.parent.getWidth());
        this.selectedIndex = 1;
    }

    public final void setLabel(int labelId)
    {
        // A negative id means no label, and labelItem keeps its previous value.
        if (labelId >= 0)
            this.labelItem = new TextLabel(this, 0, 0, labelId, Display2.font);
    }

    public final void setRightToLeft(boolean rtl)
    {
        this.rightToLeft = rtl;
    }

    public final void setCyclic(boolean cyclic)
    {
        this.cyclic = cyclic;
    }

    public final boolean handleKey(int key)
    {
        if (!isActive())
            return false;
        // Right-to-left swaps LEFT and RIGHT. Only a cyclic selector wraps at the ends.
        if (Display2.gameAction(key) == (!this.rightToLeft ? Canvas.LEFT : Canvas.RIGHT))
        {
            // Non-cyclic stepping stops at the last option; cyclic stepping wraps, e.g. index 2 of
            // 3 goes to 0.
            if (this.cyclic ? this.optionCount > 0 : this.selectedIndex < this.optionCount - 1)
            {
                this.selectedIndex = ((this.selectedIndex + 1) % this.optionCount);
                return true;
            }
        }
        else
        if (Display2.gameAction(key) == (!this.rightToLeft ? Canvas.RIGHT : Canvas.LEFT))
        {
            if (this.cyclic ? this.optionCount > 0 : this.selectedIndex > 0)
            {
                // Adding optionCount keeps the left operand non-negative, since Java's % keeps its
                // sign: index 0 of 3 gives (0 - 1 + 3) % 3 = 2.
                this.selectedIndex = ((this.selectedIndex - 1 + this.optionCount) % this.optionCount);
                return true;
            }
        }
        else
        if (Display2.gameAction(key) == Canvas.UP)
        {
            setFocused(false);
            return true;
        }
        // UP or DOWN gives up focus so the key also counts as handled.
        if (Display2.gameAction(key) == Canvas.DOWN)
        {
            setFocused(false);
            return true;
        }
        return false;
    }

    protected void paintSelected(Graphics g, int px, int py)
    {
        // The focus flag set here is cleared at the end of paint, so the option is drawn focused
        // only during an active selector's paint.
        if (isActive())
            this.options[this.selectedIndex].focused = true;
        this.options[this.selectedIndex].layout();
        this.options[this.selectedIndex].paintWrapped(g, px + getX(), py + getY(), this.parent.getWidth());
    }

    public final void paint(Graphics g, int px, int py)
    {
        // The label is centred over the selector's width and wrapped to the parent's width, with
        // the option drawn below it.
        if (this.labelItem != null)
            this.labelItem.paintWrapped(g, px + getX() + (getWidth() - this.labelItem.getWidth()) / 2, py + getY(), this.parent.getWidth());
        int labelOffset = 0;

        if (this.labelItem != null)
            labelOffset = this.labelItem.getHeight();
        paintSelected(g, px, py + labelOffset);
        if (isActive())
        {
            Display2.font.enableSlant();
            // In orientation 0 each arrow appears only when the key on its side would still change
            // the selection, with or without right-to-left.
            if (GameState.getOrientationIfReady() == 0)
            {
                if (((!this.rightToLeft) && (this.selectedIndex < this.optionCount - 1)) || ((this.rightToLeft) && (this.selectedIndex > 0)))
                    Display2.font.drawString(g, "<", px + getX() - Display2.font.charWidth('<') - 2, py + getY() + labelOffset);

                if (((this.rightToLeft) && (this.selectedIndex < this.optionCount - 1)) || ((!this.rightToLeft) && (this.selectedIndex > 0)))
                    Display2.font.drawString(g, ">", px + getX() + getWidth() + 2, py + getY() + labelOffset);
            }
            else if (GameState.getOrientationIfReady() == 1)
            {
                // Orientations 1 and 3 draw the same marks on a rotated screen by swapping
                // coordinates: 1 maps (x, y) to (screenWidth - y, x), 3 maps it to (y, clipHeight
                // - x); these branches ignore rightToLeft.
                if (this.selectedIndex < this.optionCount - 1)
                    Display2.font.drawString(g, "<", Display2.screenWidth - (py + getY() + labelOffset), px + getX() - Display2.font.charWidth('<') - 2);
                if (this.selectedIndex > 0)
                    Display2.font.drawString(g, ">", Display2.screenWidth - (py + getY() + labelOffset), px + getX() + getWidth() + 2);
            }
            else if (GameState.getOrientationIfReady() == 3)
            {
                if (this.selectedIndex < this.optionCount - 1)
                    Display2.font.drawString(g, "<", py + getY() + labelOffset, g.getClipHeight() - (px + getX() - Display2.font.charWidth('<') - 2));
                if (this.selectedIndex > 0)
                    Display2.font.drawString(g, ">", py + getY() + labelOffset, g.getClipHeight() - (px + getX() + getWidth() + 2));
            }
            Display2.font.disableSlant();
        }
        if (this.options[this.selectedIndex] != null)
            this.options[this.selectedIndex].focused = false;
    }

    public final void addOption(int textId)
    {
        // The array is not grown, so callers may add no more options than the constructor's
        // capacity.
        this.options[this.optionCount] = new TextLabel(this, 0, 0, textId, Display2.font);
        // A new option takes the current anchor; setAnchor later updates every added option.
        this.options[this.optionCount].setAnchor(getAnchor());
        this.optionCount += 1;
    }

    public void setAnchor(byte anchor)
    {
        this.anchor = anchor;
        for (int i = 0; i < this.optionCount; i += 1)
            this.options[i].setAnchor(getAnchor());
    }

    public final int getSelectedIndex()
    {
        return this.selectedIndex;
    }

    public final TextLabel getOption(int index)
    {
        return this.options[index];
    }

    public final void setSelectedIndex(int index)
    {
        this.selectedIndex = index;
    }

    public int getWidth()
    {
        int width;
        if (this.labelItem != null)
            width = this.labelItem.measureWidthWithin(this.parent.getWidth());
        else
            width = this.parent.getWidth();
        return width;
    }

    public void fitToWidth(int width)
    {
        if (this.labelItem != null)
            this.labelItem.fitToWidth(width);

        for (int i = 0; i < this.optionCount; i += 1)
            this.options[i].fitToWidth(width);
    }

    public int getHeight()
    {
        // Height adds 3 pixels of spacing to whichever of label and selected option exist.
        if ((this.labelItem == null) && (this.options[this.selectedIndex] != null))
            return this.options[this.selectedIndex].getHeight() + 3;
        if (this.options[this.selectedIndex] == null)
            return this.labelItem.getHeight() + 3;
        return this.labelItem.getHeight() + this.options[this.selectedIndex].getHeight() + 3;
    }

    public final int getType()
    {
        // Returns 2 when the selection can move both ways, 3 when only up, 4 when only down, -1
        // otherwise; with 3 options, index 1 gives 2, index 0 gives 3, index 2 gives 4.
        if ((this.selectedIndex < this.optionCount - 1) && (this.selectedIndex > 0))
            return 2;
        if (this.selectedIndex < this.optionCount - 1)
            return 3;
        if (this.selectedIndex > 0)
            return 4;
        return -1;
    }

    public final int getCount()
    {
        return this.optionCount;
    }

    public void clear()
    {
        // Only the count is reset; old labels stay until addOption overwrites them, and
        // selectedIndex is unchanged.
        this.optionCount = 0;
    }

    public final boolean containsPoint(int px, int py)
    {
        if (!isActive())
            return super.containsPoint(px, py);
        if (((!this.rightToLeft) && (this.selectedIndex < this.optionCount - 1)) || ((this.rightToLeft) && (this.selectedIndex > 0)))
        {
            // Each tap zone is 50 pixels wide, starting 20 pixels before the arrow's x; with
            // getX() 100 and a '<' 8 wide, x is 70 and px from 71 to 119 hits.
            int x = getX() - Display2.font.charWidth('<') - 2 - 20;
            if ((py >= getY()) && (py < getY() + getHeight()) && (px > x) && (px < x + 50))
            {
                DR.buzz();
                // The tap becomes the key on that side, so handleKey applies the same step and
                // wrap rules.
                handleKey(Display2.leftKey());
                return true;
            }
        }

        if (((this.rightToLeft) && (this.selectedIndex < this.optionCount - 1)) || ((!this.rightToLeft) && (this.selectedIndex > 0)))
        {
            int x = getX() + getWidth() + 2 - 20;
            if ((py >= getY()) && (py < getY() + getHeight()) && (px > x) && (px < x + 50))
            {
                DR.buzz();
                handleKey(Display2.rightKey());
                return true;
            }
        }
        return false;
    }
}
