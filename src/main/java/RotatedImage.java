/*
 * Draws an image kept rotated to match the game's current rotation angle, either whole or as one
 * square frame of a strip. paint rotates the stored image again whenever the angle changes and
 * then draws it. layout sizes the component from the image's current dimensions and frame mode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RotatedImage extends ComponentBase
{
    private Image image = null;
    private int frame = -1;
    private int lastAngle = 0;

    private RotatedImage(HudOverlay overlay, Image image)
    {
        super(overlay);
        this.image = image;
    }

    public RotatedImage(HudOverlay overlay, Image image, int frame)
    {
        this(overlay, image);
        this.frame = frame;
    }

    public final void paint(Graphics g, int x, int y)
    {
        if (lastAngle != GameState.getRotationAngleIfReady())
        {
            // Rotates by the difference from the last applied angle. For example, going from 90 to
            // 0 rotates by (0 - 90 + 360) % 360 = 270.
            image = Display2.rotateImage(image, (GameState.getRotationAngleIfReady() - lastAngle + 360) % 360);
            lastAngle = GameState.getRotationAngleIfReady();
        }
        if (isShown() && image != null)
        {
            if(frame >= 0)
            {
                int cX = g.getClipX();
                int cY = g.getClipY();
                int cW = g.getClipWidth();
                int cH = g.getClipHeight();
                if(GameState.isAdReady())
                {
                    x = 0;
                    y = 0;
                }
                // The drawing position is shifted up 15 pixels for strip frames, after any reset to
                // the origin.
                y -= 15;
                // Clips to one square frame whose side is the image height when unrotated, or its
                // width once rotated. A 160 by 32 strip therefore gives 32-pixel frames.
                g.clipRect(posX + x, posY + y, lastAngle != 0 ? image.getWidth() : image.getHeight(), lastAngle != 0 ? image.getWidth() : image.getHeight());
                // Each orientation offsets the whole strip so the chosen frame falls inside the
                // clip. With 32-pixel frames, frame 2 in orientation 0 is drawn 64 pixels to the
                // left.
                if(GameState.getOrientationIfReady() == 0)
                    g.drawImage(image, posX + x - image.getHeight()*frame, posY + y, Graphics.TOP | Graphics.LEFT);
                else if(GameState.getOrientationIfReady() == 1)
                    g.drawImage(image, posX + x + image.getWidth(), posY + y - image.getWidth()*frame, Graphics.TOP | Graphics.RIGHT);
                else if(GameState.getOrientationIfReady() == 3)
                    g.drawImage(image, posX + x, posY + y + image.getWidth()*frame + image.getWidth(), Graphics.BOTTOM | Graphics.LEFT);
                g.setClip(cX, cY, cW, cH);
            }
            else
                g.drawImage(image, posX + x, posY + y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void arrange(byte anchor, int size)
    {
        layout(anchor);
    }

    public final void layout(byte anchor)
    {
        // Strip frames that are unrotated swap width and height for layout; the same expressions
        // set the stored size below.
        alignTo(anchor, frame >= 0 && lastAngle == 0 ? image.getHeight() : image.getWidth(), lastAngle != 0 ? image.getWidth() : image.getHeight());
        setWidth(frame >= 0 && lastAngle == 0 ? image.getHeight() : image.getWidth());
        setHeight(lastAngle != 0 ? image.getWidth() : image.getHeight());
    }

    public final int getType()
    {
        return -1;
    }
}
