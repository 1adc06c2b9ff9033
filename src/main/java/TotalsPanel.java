/*
 * A full-screen totals panel: each paint resizes it to the screen less a 10-pixel margin, draws a
 * framed box with OVERALL and TODAY headings, then the rows and a close icon. showOverall picks
 * which heading gets mainFont, and the filtered flag chooses between the base list painting and
 * per-row painting through ScoreTable.
 */
import javax.microedition.lcdui.Graphics;

public final class TotalsPanel extends ScrollList
{
    private boolean filtered = false;
    private boolean showOverall = true;

    public TotalsPanel(Widget2 parent, int px, int py, int width, int height)
    {
        // The position arguments are not used; the list is placed at 0, 0.
        super(parent, 0, 0, width, height);
    }

    public final void setShowOverall(boolean show)
    {
        this.showOverall = show;
    }

    public final void setItems(TextBlock values)
    {
        // Plain setItems always turns filtering off.
        setSourceFiltered(values, false);
    }

    public final void setSourceFiltered(TextBlock values, boolean filtered)
    {
        super.setItems(values);
        this.filtered = filtered;
    }

    public final void paint(Graphics g, int x, int y)
    {
        setWidth(Display2.screenWidth - 20);
        setHeight(Display2.screenHeight - 20);
        g.setColor(3684408);
        g.fillRect(10, 10, getWidth(), Display2.screenHeight - 20);
        g.setColor(5001044);
        g.fillRect(12, 12, getWidth() - 4, Display2.screenHeight - 20 - 4);
        adjustSize();

        g.setColor(3684408);
        g.fillRect(28, 77, getWidth() - 60 + 4, 6);
        g.setColor(16777215);
        g.fillRect(30, 79, getWidth() - 60, 2);
        if (this.showOverall)
            Display2.mainFont.drawString(g, "OVERALL", 90, 30);
        else
            Display2.font.drawString(g, "OVERALL", 90, 30);

        g.setColor(3684408);
        g.fillRect(317, 22, 6, 44);
        g.setColor(16777215);
        g.fillRect(319, 24, 2, 40);
        if (this.showOverall)
            Display2.font.drawString(g, "TODAY", 410, 30);
        else
            Display2.mainFont.drawString(g, "TODAY", 410, 30);
        paintItems(g, 30, 90);
        g.drawImage(ScrollList.getCloseIcon(), g.getClipWidth() - 70, g.getClipHeight() - 70, Graphics.TOP | Graphics.LEFT);
    }

    protected final void paintItems(Graphics g, int px, int py)
    {
        if (!this.filtered)
        {
            super.paintItems(g, px, py);
            return;
        }
        // Filtered mode needs items to be a ScoreTable, as each row is drawn through it.
        if (this.items == null)
            return;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // Drawing is clipped to the list area, and the caller's clip is restored after the loop.
        g.setClip(px + getPadding(), py + getPaddingTop(), getListWidth(), getListHeight());

        for (int i = 0; i < this.visibleRows; i += 1)
        {
            // Rows run from firstIndex for visibleRows or until the items end; row i sits at py +
            // paddingTop + i * rowHeight + 2, e.g. row 2 with rowHeight 20 is 42 pixels below the
            // padding.
            int index = this.firstIndex + i;
            if (index >= getItemCount())
                break;
            ((ScoreTable)this.items).paintRow(g, index, px + this.padding, py + this.paddingTop + i * this.rowHeight + 2);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
