/*
 * An invisible widget that only takes up the given height: it paints nothing, consumes no keys and
 * reports type -1.
 */
import javax.microedition.lcdui.Graphics;

public final class SpacerItem extends Widget2
{
    public final void paint(Graphics g, int x, int y)
    {
    }

    public SpacerItem(int height)
    {
        super(null, 0, 0, 0, height);
    }

    public final boolean handleKey(int key)
    {
        return false;
    }

    public final int getType()
    {
        return -1;
    }
}
