/**
 * Base for HUD components: it starts as a zero-size widget with a shown flag set to true, and
 * leaves arrange to subclasses. alignTo places a component along the right screen edge when
 * GameState.isAdReady holds, or along the bottom of its parent otherwise.
 */
public abstract class ComponentBase extends Widget2 {

    private boolean shown;

    public ComponentBase(HudOverlay parent) {
        super(parent, 0, 0, 0, 0);
        shown = true;
    }

    public abstract void arrange(byte layout, int size);

    protected final void alignTo(byte alignment, int dimension, int lineHeight) {

        if(GameState.isAdReady())
        {
            posX = Display2.screenWidth - (lineHeight + 28) / 2 ;
            posY = 0;

            // Codes: 2 top, 1 centred, 0 bottom, 4 and 3 a further 30 in from the top or bottom;
            // e.g. height 320, dimension 40, code 1 gives posY 140. Other codes leave posY at 0.
            if(alignment == 2)
                posY += 4;
            else if(alignment == 1)
                posY += (Display2.screenHeight - dimension) / 2;
            else if(alignment == 0)
                posY += Display2.screenHeight - dimension - 4;
            else if(alignment == 4)
                posY += 30+4;
            else if(alignment == 3)
                posY += Display2.screenHeight - dimension - 4 - 30;

            return;
        }


        // Centred half a line above the parent's bottom; codes here run left (0), centre (1),
        // right (2), and 30 further in (3 and 4).
        posY = (parent.getY() + parent.getHeight()) - (lineHeight + 0 + 1) / 2;
        posX = parent.getX();

        if(alignment == 0)
            posX += 4;
        else
        if(alignment == 1)
            posX += (parent.getWidth() - dimension) / 2;
        else
        if(alignment == 2)
            posX += (parent.getWidth() - dimension) - 4;
        else
        if(alignment == 3)
            posX += 30+4;
        else
        if(alignment == 4)
            posX += (parent.getWidth() - dimension-4 - 30);
    }

    /**
     * Keys are never consumed here.
     */
    public final boolean handleKey(int key) {

        return false;
    }

    public final boolean isShown() {
        return shown;
    }
}
