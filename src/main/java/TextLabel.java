/*
 * Shows one entry of Display2's text table, chosen by textId, through a TextRenderer as a widget
 * that takes no input. paintText walks the text word by word, starts a new line when the running
 * width passes a limit, and places each word by screen orientation. measureWidthWithin and
 * fitToWidth repeat the same walk to find the widest line and to size the height from the line
 * count.
 */
import javax.microedition.lcdui.Graphics;

public class TextLabel extends Widget2 {

    protected int textId = 0;

    protected TextRenderer font = null;

    protected boolean wrap = true;

    protected int lineGap = 0;

    public TextLabel(Widget2 parent, int x, int y, int textId, TextRenderer font) {
        this(parent, x, y, textId, font, true);
    }

    public TextLabel(Widget2 parent, int x, int y, int textId, TextRenderer font, boolean wrap) {
        super(parent, x, y, 0, 0);
        this.font = font;
        this.wrap = wrap;
        if(!wrap) {
            // Unwrapped labels add 3 to the line pitch used for height and line spacing.
            lineGap = 3;
        }
        setTextId(textId);
        // Empty text gets zero height; otherwise the height is one line of the font's advance plus
        // the gap.
        if(Display2.getText(this.textId).length == 0) {
            setHeight(0);
        } else {
            setHeight(this.font.advanceFor(wrap) + lineGap);
        }
        setWidth(128);
        setVisible(false);
    }

    public final int getTextId() {
        return textId;
    }

    public boolean handleKey(int key) {
        return false;
    }

    public void paint(Graphics g, int xOff, int yOff) {
        // The limit is the parent width less offsetX on both sides, and the wrap flag doubles as
        // the slant flag.
        paintText(g, xOff, yOff, parent.getWidth() - (offsetX << 1), wrap);
    }

    protected void paintBackground(Graphics g, int xOff, int yOff) {
        if(!focused) {
            return;
        }
        // Orientations 0, 1 and 3 draw a highlight bar across or down the clip; any other
        // orientation draws nothing.
        if(GameState.getOrientationIfReady() == 0) {
            Display2.drawButton(g, 0, yOff + getY() - 1, g.getClipWidth(), getHeight(), 11184810, 8947848, true);
        } else if(GameState.getOrientationIfReady() == 1) {
            Display2.drawButton(g, Display2.screenHeight - (yOff + getY() - 1) - getHeight(), 0, getHeight(), g.getClipHeight(), 10066329, 7829367, true);
        } else if(GameState.getOrientationIfReady() == 3) {
            Display2.drawButton(g, yOff + getY(), 0, getHeight(), g.getClipHeight(), 10066329, 7829367, true);
        }
    }

    public void paintWrapped(Graphics g, int xOff, int yOff, int wLimit) {
        paintText(g, xOff, yOff, wLimit, true);
    }

    public void paintText(Graphics g, int xOff, int yOff, int wLimit, boolean italic) {
        paintBackground(g, xOff, yOff);
        int lineIndex = 0;
        byte[] text = Display2.getText(textId);
        int start = 0;
        int width = 0;
        int lineOffset = 0;
        int wordWidth = 0;
        if(italic) {
            font.enableSlant();
        }
        // The loop runs one past the end so the last word is flushed like one ending in a space.
        // With limit 20, 12-wide words and a 4-wide space, the first word is drawn at 0 and leaves
        // width 16. The second word raises it to 28, moves to the next line at offset 0, and width
        // restarts at 12 plus the space.
        for(int i = 0; i <= text.length; i++) {
            if(i != text.length && text[i] != Display2.font.encodeChar(' ')) {
                width += font.codeAdvance(text[i]);
                wordWidth += font.codeAdvance(text[i]);
                continue;
            }
            // A negative limit disables breaking; at the end of the text, the last word breaks
            // only when something already precedes it on the line.
            if(wLimit >= 0 && width > wLimit && (i < text.length || lineOffset > 0)) {
                lineIndex++;
                lineOffset = 0;
                width = wordWidth;
            }
            if(i < text.length) {
                width += font.codeAdvance(text[i]);
            }
            // Each line sits advance + 1 + lineGap below the previous one, with the axes swapped
            // for the rotated orientations.
            if(GameState.getOrientationIfReady() == 0) {
                font.drawRange(g, text, start, i - start, lineOffset + xOff + getX(), yOff + getY() + lineIndex * (font.advanceFor(italic) + 1 + lineGap), 0);
            } else if(GameState.getOrientationIfReady() == 1) {
                font.drawRange(g, text, start, i - start, Display2.screenHeight - (yOff + getY() + lineIndex * (font.advanceFor(italic) + 1 + lineGap)), lineOffset + xOff + getX() - 2, 0);
            } else if(GameState.getOrientationIfReady() == 3) {
                font.drawRange(g, text, start, i - start, yOff + getY() + lineIndex * (font.advanceFor(italic) + 1 + lineGap) + 1, g.getClipHeight() - (lineOffset + xOff + getX()), 0);
            }
            start = i + 1;
            lineOffset = width;
            wordWidth = 0;
        }
        if(italic) {
            font.disableSlant();
        }
    }

    public int measureWidthWithin(int wLimit) {
        if(wLimit < 0) {
            // A negative limit means no wrapping, so the single-line text width is returned.
            return getWidth();
        }
        byte[] text = Display2.getText(textId);
        int width = 0;
        int lineOffset = 0;
        int wordWidth = 0;
        int maxWidth = 0;
        for(int i = 0; i <= text.length; i++) {
            if(i != text.length && text[i] != Display2.font.encodeChar(' ')) {
                width += font.codeAdvance(text[i]);
                wordWidth += font.codeAdvance(text[i]);
                continue;
            }
            if(width > wLimit && (i < text.length || lineOffset > 0)) {
                // The finished line's width, including its trailing space advance, is kept as a
                // candidate maximum.
                if(lineOffset > maxWidth) {
                    maxWidth = lineOffset;
                }
                width = wordWidth;
            }
            if(i < text.length) {
                width += font.codeAdvance(text[i]);
            }
            lineOffset = width;
            wordWidth = 0;
        }
        return width > maxWidth ? width : maxWidth;
    }

    public int getX() {
        return super.getX() > 0 ? super.getX() : offsetX;
    }

    public void fitToWidth(int wLimit) {
        byte[] text = Display2.getText(textId);
        int width = 0;
        int lineOffset = 0;
        int lineIndex = 0;
        int wordWidth = 0;
        for(int i = 0; i <= text.length; i++) {
            if(i != text.length && text[i] != Display2.font.encodeChar(' ')) {
                width += font.codeAdvance(text[i]);
                wordWidth += font.codeAdvance(text[i]);
                continue;
            }
            if(wLimit >= 0 && width > wLimit && (i < text.length || lineOffset > 0)) {
                lineIndex++;
                width = wordWidth;
            }
            if(i < text.length) {
                width += font.codeAdvance(text[i]);
            }
            lineOffset = width;
            wordWidth = 0;
        }
        // Height is the line count times the same pitch that paint uses, or zero for empty text.
        if(Display2.getText(textId).length == 0) {
            setHeight(0);
        } else {
            setHeight((lineIndex + 1) * (font.advanceFor(wrap) + 1 + lineGap));
        }
    }

    public int getWidth() {
        // Reports the unwrapped width of the whole text, not the 128 set in the constructor.
        return font.bytesWidth(Display2.getText(textId));
    }

    public int getType() {
        return -1;
    }

    public final void setTextId(int textId) {
        this.textId = textId;
    }

    /**
     * Always reports no hit so labels never take pointer input; hitTest gives the real
     * test.
     */
    public boolean containsPoint(int x, int y) {
        return false;
    }

    public final boolean hitTest(int x, int y) {
        return super.containsPoint(x, y);
    }

}
