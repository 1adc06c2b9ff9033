/*
 * Draws a full-screen promotional panel over the game and takes no part in navigation while it
 * shows. paint draws a framed box. While GameState.downloadComplete is false, it adds the sponsor
 * message and, once promoReady, the promo image and text, a go button, and either a skip button or
 * a countdown; when downloadComplete is true, only adFailedMessage is drawn. update slides the
 * inherited scroll value up to the panel's height and back to zero. Every navigation and hover
 * method does nothing, and handleKey reports each key as handled.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultPanel extends MenuContainer
{
    /**
     * Shared by all instances and loaded by the first constructor; a non-null goImage marks that
     * loading has taken place.
     */
    private static Image goImage = null;
    private static Image skipImage = null;
    private static Image voidImage = null;

    public ResultPanel(final Widget2 parent) {
        super(null, 0, 0, 0, 0, 0, false);
        try {
            if (ResultPanel.goImage == null) {
                ResultPanel.goImage = Image.createImage(ResourceArchive.open("/images/go.png"));
                ResultPanel.skipImage = Image.createImage(ResourceArchive.open("/images/skip.png"));
                ResultPanel.voidImage = Image.createImage(ResourceArchive.open("/images/void.png"));
            }
        }
        catch (Exception ex) {
            // A failed load is printed and construction goes on.
            ex.printStackTrace();
        }
    }

    @Override
    public final void update(final float delta) {
        // While scrolling, scroll grows by delta * scrollSpeed until it reaches the height, then
        // falls back at the same rate and is clamped at 0.
        if (this.scrolling) {
            this.scroll += delta * this.scrollSpeed;
            if (this.scroll >= this.getHeight()) {
                this.scrolling = false;
            }
        }
        else if (this.scroll > 0.0f) {
            this.scroll -= delta * this.scrollSpeed;
            if (this.scroll < 0.0f) {
                this.scroll = 0.0f;
            }
        }
    }

    @Override
    public final void paint(final Graphics graphics, final int x, final int y) {
        // The darker outer rectangle starts 2 pixels earlier and is 4 pixels wider and taller than
        // the inner one, which leaves a 2-pixel frame; on a 640-wide screen the outer spans
        // 18..622 and the inner 20..620.
        graphics.setColor(3684408);
        graphics.fillRect(18, 18, Display2.screenWidth - 40 + 4, Display2.screenHeight - 40 + 4);
        graphics.setColor(5001044);
        graphics.fillRect(20, 20, Display2.screenWidth - 40, Display2.screenHeight - 40);
        if (!GameState.downloadComplete) {
            drawWrappedText(graphics, GameState.sponsorMessage, 50, 500);
            if (GameState.promoReady) {
                if (GameState.promoImage != null) {
                    // The image is centred and raised 10 pixels, and its text starts 10 pixels
                    // below the image's lower edge.
                    graphics.drawImage(GameState.promoImage, (Display2.screenWidth - GameState.promoImage.getWidth()) / 2, (Display2.screenHeight - GameState.promoImage.getHeight()) / 2 - 10, Graphics.TOP | Graphics.LEFT);
                    if (GameState.promoText != null) {
                        drawWrappedText(graphics, GameState.promoText, (Display2.screenHeight + GameState.promoImage.getHeight()) / 2 + 10, 500);
                    }
                }
                else if (GameState.promoText != null) {
                    drawWrappedText(graphics, GameState.promoText, 150, 500);
                }
                // The go button sits 30 pixels from the right and bottom edges.
                graphics.drawImage(ResultPanel.goImage, Display2.screenWidth - ResultPanel.goImage.getWidth() - 30, Display2.screenHeight - ResultPanel.goImage.getHeight() - 30, Graphics.TOP | Graphics.LEFT);
                if (GameState.skipCountdown <= 0.0f) {
                    // Skip and the countdown box are placed using goImage's height so they line up
                    // with the go button.
                    graphics.drawImage(ResultPanel.skipImage, 30, Display2.screenHeight - ResultPanel.goImage.getHeight() - 30, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    // While counting down, the void image shows the whole seconds left plus one,
                    // so 2.4 shows 3, centred inside the image.
                    graphics.drawImage(ResultPanel.voidImage, 30, Display2.screenHeight - ResultPanel.goImage.getHeight() - 30, Graphics.TOP | Graphics.LEFT);
                    Display2.font.drawInt(graphics, (int)GameState.skipCountdown + 1, 30 + (ResultPanel.voidImage.getWidth() - Display2.font.numberWidth((int)GameState.skipCountdown + 1)) / 2, Display2.screenHeight - ResultPanel.goImage.getHeight() - 30 + (ResultPanel.voidImage.getHeight() - Display2.font.advance()) / 2);
                }
            }
        }
        else {
            drawWrappedText(graphics, GameState.adFailedMessage, 100, 500);
        }
        if (!GameState.promoReady) {
            // The close icon appears only while no promo is ready.
            graphics.drawImage(ScrollList.getCloseIcon(), graphics.getClipWidth() - 70, 30, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws the text centred, breaking lines at spaces once a line grows wider than 500 pixels.
    private static void drawWrappedText(final Graphics graphics, final String text, int y, final int maxWidth) {
        graphics.setColor(16777215);
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        int i = 0;
        String line = "";
        String word = "";
        while (i < text.length()) {
            // At each space, the line is drawn and restarted if adding the pending word would pass
            // 500 pixels; the word is then appended after a space, so every line starts with one.
            if (text.charAt(i) == ' ') {
                if (font.stringWidth(new StringBuffer().append(line).append(" ").append(word).toString()) > 500) {
                    graphics.drawString(line, (Display2.screenWidth - font.stringWidth(line)) / 2, y, Graphics.TOP | Graphics.LEFT);
                    y += font.getHeight();
                    line = "";
                }
                line = new StringBuffer().append(line).append(" ").append(word).toString();
                word = "";
            }
            else {
                word = new StringBuffer().append(word).append(text.charAt(i)).toString();
            }
            ++i;
        }
        // The last word has no space after it, so it is checked once more here, and this break
        // adds 5 extra pixels of gap.
        if (font.stringWidth(new StringBuffer().append(line).append(" ").append(word).toString()) > 500) {
            graphics.drawString(line, (Display2.screenWidth - font.stringWidth(line)) / 2, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight() + 5;
            line = "";
        }
        // The final line is always drawn, even for empty text.
        final String lastLine = new StringBuffer().append(line).append(" ").append(word).toString();
        graphics.drawString(lastLine, (Display2.screenWidth - font.stringWidth(lastLine)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    @Override
    protected final void selectPrev() {
    }

    @Override
    protected final void selectNext() {
    }

    public final void scrollToItem(final int index) {
    }

    /**
     * Reports every key as handled, whatever its code.
     */
    public final boolean handleKey(final int keyCode) {
        return true;
    }

    @Override
    public final void fitToWidth(final int width) {
    }

    @Override
    public final boolean containsPoint(final int x, final int y) {
        // Claims no point, so pointer input is never matched to this panel.
        return false;
    }

    @Override
    public final void clearHover(final int x, final int y) {
    }

    @Override
    public final boolean updateHover(final int x, final int y) {
        return false;
    }
}
