import javax.microedition.lcdui.Graphics;

/**
 * Takes vertical space only: it draws nothing, takes no keys and reports type -1.
 */
public final class SpacerItem extends Widget2
{
    public final void paint(Graphics g, int py, int px)
    {
    }

    public SpacerItem(int sy)
    {
        super(null, 0, 0, 0, sy);
    }

    public final boolean handleKey(int k)
    {
        return false;
    }

    public final int getType()
    {
        return -1;
    }
}
