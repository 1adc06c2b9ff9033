/*
 * Keeps a fixed-capacity vertical list of child widgets with one selected entry, and paints it as
 * a panel pinned to the bottom of the clip area. addItem stacks the children and picks the first
 * selection. The key, touch and hover handlers move the selection, and scrollToItem shifts
 * scrollOffset so the next paint keeps that row in the visible band. A separate slide value,
 * scroll, is animated by update after startScroll and pushes the whole panel down by that many
 * pixels. setTitle casts index 0 to TextLabel, and the touch and hover handlers only look at
 * children from index 2 on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MenuContainer extends Widget2
{
    protected Widget2[] children;
    protected int childCount;
    protected int nextOffset;
    protected int selected;
    protected int scrollOffset;
    protected int viewHeight;
    protected static int gap;
    private int padding;
    /**
     * Pixels the panel is pushed down when painted: 0 shows it fully, and update moves the value
     * towards getHeight while scrolling and back to 0 otherwise.
     */
    protected float scroll;
    public boolean scrolling;
    protected int scrollSpeed;
    private float scale;
    protected int lastDragY;
    protected boolean dragged;
    public boolean looping;
    protected boolean locked;

    public MenuContainer(Widget2 parent, int x, int y, int width, int height, int capacity, boolean loop)
    {
        super(parent, x, y, width, height);
        children = null;
        childCount = 0;
        nextOffset = 0;
        selected = -1;
        scrollOffset = 0;
        viewHeight = 0;
        padding = 6;
        scroll = 0.0F;
        scrolling = false;
        scrollSpeed = 2500;
        scale = 1.0F;
        lastDragY = -1;
        dragged = false;
        looping = false;
        locked = false;
        children = new Widget2[capacity];
        childCount = 0;
        nextOffset = Display2.headerHeight;
        viewHeight = height;
        setAnchor((byte) 1);
    }

    public void finishScroll()
    {
        scroll = getHeight();
    }

    public boolean isScrolledToEnd()
    {
        if(scroll >= getHeight())
            return true;
        else
            return false;
    }

    public void startScroll()
    {
        scrolling = true;
    }

    /**
     * A delta of 0.016 moves scroll by 0.016 * 2500 = 40 pixels. While scrolling, scroll grows
     * until it reaches getHeight, where scrolling switches off without clamping. Once scrolling is
     * false it shrinks and is clamped at 0, so the panel slides back in.
     */
    public void update(float delta)
    {
        if(scrolling)
        {
            scroll += delta * scrollSpeed;
            if(scroll >= getHeight())
            {
                scrolling = false;
                return;
            }
        } else
        if(scroll > 0.0F)
        {
            scroll -= delta * scrollSpeed;
            if(scroll < 0.0F)
                scroll = 0.0F;
        }
    }

    public final int getHeight()
    {
        return super.getHeight() + padding;
    }

    public final void setScale(float factor)
    {
        scale = factor;
    }

    public void paint(Graphics g, int x, int y)
    {
        int drawY = y + (int)scroll;
        g.getClipX();
        g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Even orientations use the clip as it is; odd ones treat the clip height as the panel
        // width and the clip width as the available height.
        setWidth(GameState.getOrientationIfReady() % 2 == 0 ? clipWidth : clipHeight);
        int visibleHeight = (int)((GameState.getOrientationIfReady() % 2 == 0 ? clipHeight : clipWidth) * scale);
        viewHeight = visibleHeight;
        // Caps the panel so getHeight equals the scaled visible height. For example, scale 0.5 on
        // a 320-pixel clip gives 160, stored as 154 plus the 6 pixels of padding.
        if(getHeight() > visibleHeight)
            setHeight(visibleHeight - padding);
        setPosY((GameState.getOrientationIfReady() % 2 == 0 ? clipHeight : clipWidth) - getHeight());
        // A non-focusable selected item is painted alone, replacing the list.
        if(getSelectedItem() != null && !getSelectedItem().canFocus())
        {
            getSelectedItem().paint(g, x + getX(), drawY + posY);
            return;
        }
        // Rows start below the header, moved by the offset scrollToItem keeps the selection in view.
        int rowY = Display2.headerHeight + scrollOffset;
        // Index 0 is skipped. Each row is placed at the running y before its layout and paint, and
        // the next row starts after its height plus gap.
        for(int index = 1; index < childCount; index++)
        {
            children[index].setPosY(rowY);
            rowY += children[index].getHeight() + gap;
            children[index].layout();
            children[index].paint(g, x + getX(), drawY + posY);
        }

    }

    protected void selectPrev()
    {
        for(int i = 0; i < childCount; i++)
        {
            // Walks backwards with wrap-around and takes the first visible child. With 5 children
            // and selected 0 it tries 4, then 3, and so on; if none is visible the selection stays
            // as it was.
            int j = ((childCount + selected) - 1 - i) % childCount;
            if(children[j].isVisible())
            {
                selected = j;
                children[selected].onFocusChange(true, (byte)6);
                scrollToItem(selected);
                return;
            }
        }

    }

    protected void selectNext()
    {
        for(int i = 0; i < childCount; i++)
        {
            int j = (selected + 1 + i) % childCount;
            if(children[j].isVisible())
            {
                selected = j;
                children[selected].onFocusChange(true, (byte)5);
                scrollToItem(selected);
                return;
            }
        }

    }

    /**
     * Changes only scrollOffset, so rows move on the next paint. An item whose bottom passes the
     * lower limit (view bottom less header, 6, padding and 10) is lifted onto it: with posY 0,
     * viewHeight 300 and header 20 the limit is 258, so an item spanning 250 to 280 lowers
     * scrollOffset by 22. An item above posY + padding is pushed down until its top sits at header
     * plus two gaps: itemY -10 with header 20 raises scrollOffset by 34.
     */
    public void scrollToItem(int index)
    {
        int itemY;
        if((itemY = posY + children[index].getY()) + children[index].getHeight() > posY + viewHeight - Display2.headerHeight - 6 - padding - 10)
        {
            scrollOffset += (posY + viewHeight - (itemY + children[index].getHeight())) - Display2.headerHeight - 6 - padding - 10;
            return;
        }
        if(itemY < posY + padding)
        {
            scrollOffset -= (itemY - posY - gap - gap) - Display2.headerHeight;
            return;
        } else
        {
            return;
        }
    }

    public boolean handleKey(int key)
    {
        if(key == -195)
            return true;
        // The selected child sees the key first. UP and DOWN move the selection only when the
        // child reports the key as handled and is not active. With no selection, or when the child
        // declines the key, false lets the caller handle it.
        if(selected >= 0 && children[selected].handleKey(key))
        {
            if(!children[selected].isActive())
                if(Display2.gameAction(key) == Canvas.UP)
                    selectPrev();
                else
                if(Display2.gameAction(key) == Canvas.DOWN)
                    selectNext();
            return true;
        } else
        {
            return false;
        }
    }

    public void addItem(Widget2 item, byte anchor)
    {
        if(childCount >= children.length)
            return;
        children[childCount] = item;
        children[childCount].setParent(this);
        children[childCount].setPosY(nextOffset);
        nextOffset += children[childCount].getHeight();
        children[childCount].setAnchor(anchor);
        children[childCount].setAnchor(getAnchor());
        // Only the first visible item added while nothing is selected can take the selection. In
        // portrait, a non-focusable one sets index 0 without focusing anything; otherwise the new
        // item is selected and focused.
        if(selected < 0 && children[childCount].isVisible())
            if(!children[childCount].canFocus() && Display2.screenHeight > Display2.screenWidth)
            {
                selected = 0;
            } else
            {
                selected = childCount;
                children[childCount].setFocused(true);
            }
        childCount++;
    }

    public void fitToWidth(int width)
    {
        // The height is each child's height plus gap, plus 10. Three 20-pixel children give 3 * 22
        // + 10 = 76, so getHeight then returns 82.
        int contentHeight = 0;
        for(int k = 0; k < childCount; k++)
        {
            children[k].fitToWidth(getWidth());
            contentHeight += children[k].getHeight() + gap;
        }

        contentHeight += 10;
        setHeight(contentHeight);
        setPosY(0);
    }

    public final int getY()
    {
        return posY;
    }

    public final int getType()
    {
        return -1;
    }

    public final Widget2 getSelectedItem()
    {
        if(selected < 0)
            return null;
        else
            return children[selected];
    }

    public final int getSelectedIndex()
    {
        return selected;
    }

    public final void setTitle(int textId)
    {
        ((TextLabel)children[0]).setTextId(textId);
    }

    public boolean containsPoint(int x, int y)
    {
        if(getSelectedItem() != null && !getSelectedItem().canFocus())
            return getSelectedItem().containsPoint(x, y - posY);
        boolean hit = false;
        // Only the first child hit takes the selection. The previous selection is unfocused by its
        // index, so selected must already be at least 0.
        for(int i = 2; i < childCount; i++)
            if(!hit && children[i] != null && children[i].containsPoint(x, y - posY))
            {
                children[selected].setFocused(false);
                selected = i;
                children[selected].onFocusChange(true, (byte)5);
                scrollToItem(selected);
                hit = true;
            }

        return hit;
    }

    public void clearHover(int x, int y)
    {
        lastDragY = -1;
        dragged = false;
        for(int i = 2; i < childCount; i++)
            if(children[i] != null)
                children[i].clearHover(x, y);

    }

    /**
     * Always returns false. Each focusable child from index 2 that reports hover takes the focus
     * in turn, so the last such child in the list wins; scrollToItem is not called.
     */
    public boolean updateHover(int x, int y)
    {
        if(getSelectedItem() != null && !getSelectedItem().canFocus())
        {
            getSelectedItem().updateHover(x - getX(), y - posY);
            return false;
        }
        for(int i = 2; i < childCount; i++)
            if(children[i] != null && children[i].canFocus() && children[i].updateHover(x - getX(), y - posY))
            {
                children[selected].setFocused(false);
                selected = i;
                children[selected].onFocusChange(true, (byte)5);
            }

        return false;
    }

    public final void reset()
    {
        childCount = 2;
    }

    public final void resetScrollOffset(int i)
    {
        scrollOffset = 0;
    }

    public void setSelected(int index)
    {
        children[selected].setFocused(false);
        selected = index;
        children[selected].onFocusChange(true, (byte)5);
    }

    public final void clearPressed(int i)
    {
        lastDragY = -1;
    }

    static
    {
        gap = 2;
    }
}
