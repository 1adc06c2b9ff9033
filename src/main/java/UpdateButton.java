/*
 * An "Update list" button pinned to row 27: paint draws a framed box and word-wraps the label,
 * paintBackground adds a highlight and two help lines only while focused, and containsPoint turns
 * a first tap into focus and a second into select.
 */
import javax.microedition.lcdui.Graphics;

public final class UpdateButton extends SelectableItem
{
    private byte[] nameBytes = null;

    public UpdateButton(Widget2 parent, int px, int py, int pwidth)
    {
        // Position and width arguments are ignored; size is the label width plus 10 by a fixed 18.
        super(parent, 0, 0, 0, Display2.mainFont);
        this.nameBytes = font.encode("Update list");
    }

    protected final void paintBackground(Graphics g, int px, int py)
    {
        if (!this.focused) {
            return;
        }
        Display2.drawButton(g, px + getX() - 5 + 1, py + getY() + 2 + 1, getWidth() - 3, getHeight() - 2, 11184810, 8947848, true);
        Display2.font.drawString(g, "Select this option to update", 370, 110);
        Display2.font.drawString(g, "list of actual tournaments.", 370, 133);
    }

    public final void layout()
    {
        setAnchor((byte)2);
        super.layout();
    }

    public final int getWidth()
    {
        return font.bytesWidth(this.nameBytes) + 10;
    }

    public final int getHeight() {
        return 18;
    }

    public final void paint(Graphics g, int px, int py)
    {
        setPosY(27);

        // The vertical position is fixed by setPosY, so py is not used here
        g.setColor(3355443);
        g.drawRect(px + getX() - 5 - 1, getY() + 2 - 1, getWidth() + 1, getHeight() + 1);
        g.setColor(10066329);
        g.drawRect(px + getX() - 5 - 1, getY() + 2 - 1, getWidth(), getHeight());
        g.setColor(6710886);
        g.fillRect(px + getX() - 5, getY() + 2, getWidth(), getHeight());
        paintBackground(g, px, 0);

        // Word-wrap the label at 300 pixels
        int wordstart = 0;
        int lastx = 0;
        int wordstartx = 0;
        int linenum = 0;
        int wordwidth = 0;
        // The loop runs one past the last byte so the final word is drawn like those ending in a
        // space.
        for (int i = 0; i <= this.nameBytes.length; i += 1)
            if ((i != this.nameBytes.length) && (this.nameBytes[i] != Display2.mainFont.encodeChar(' ')))
            {
                lastx += font.codeAdvance(this.nameBytes[i]);
                wordwidth += font.codeAdvance(this.nameBytes[i]);
            }
            else
            {
                // When the line passes 300 pixels the word just ended moves to a new line and
                // lastx restarts at its width; at the end of the text, a word that starts its line
                // stays put.
                if ((lastx > 300) && ((i < this.nameBytes.length) || (wordstartx > 0)))
                {
                    linenum += 1;
                    wordstartx = 0;
                    lastx = wordwidth;
                }
                // The space's advance is added after the check, so it shifts the next word's
                // start.
                if (i < this.nameBytes.length)
                    lastx += font.codeAdvance(this.nameBytes[i]);
                font.drawRange(g, this.nameBytes, wordstart, i - wordstart, wordstartx + px + getX(), getY() + linenum * (font.advanceFor(false) + 1 + this.lineGap) + 4, 0);
                wordstart = i + 1;
                wordstartx = lastx;
                wordwidth = 0;
            }
    }

    public final boolean containsPoint(int px, int py)
    {
        // py is shifted by the parent's y first, and the hit box reaches 25 pixels past each side
        // of the button.
        py += this.parent.getY();
        if ((px >= getX() + this.parent.getX() - 25) && (py >= 0) && (px < getX() + this.parent.getX() + 25 + getWidth()) && (py < getY() + getHeight()))
        {
            // A tap on the focused button buzzes and selects; otherwise it only takes focus.
            if (this.focused)
            {
                DR.buzz();
                select();
            }
            else
            {
                setFocused(true);
            }
            return true;
        }
        return false;
    }
}
