/*
 * Draws one tour event as a list row: the name in a slanted font, with *** on both sides when it
 * is the tour tourManager currently holds. When the row is focused, paintDetails also draws a
 * panel at x 370 with time left, score, entries, rank and a description wrapped to 240 pixels,
 * then a frame around the row. paint saves the clip before paintDetails changes it and restores it
 * afterward.
 */
import javax.microedition.lcdui.Graphics;

public final class EventListItem
    extends SelectableItem {

    public EventListItem(Widget2 parent, int x, int y, int textId, TextRenderer renderer, TourInfo event, TourManager tourManager) {
        super(parent, 0, 0, textId, renderer);
        this.event = event;
        this.tourManager = tourManager;
        // Upper-cased and encoded once here; an empty result skips the description block and
        // leaves the details 30 pixels lower.
        descriptionBytes = font.encode(this.event.getDescription().toUpperCase());
    }

    protected final void paintDetails(Graphics g, int x, int y) {
        int textY;

        // Unfocused rows only reset the clip; the detail panel is drawn for the focused row alone.
        if (!focused) {
            g.setClip(30, 55, 300, 255);
            return;
        }

        textY = 100;
        if(descriptionBytes.length > 0)
            textY -= 30;
        font.drawString(g, event.toString(), 370, textY);

        textY += 5;

        font.drawString(g, "Time left: ", 370, 18 + textY + 5);
        if(event.getSecondsLeft() > 0)
            font.drawDuration(g, event.getSecondsLeft(), 370 + font.textWidth("Time left: "), 18 + textY + 5);
        else
            font.drawString(g, "Ended", 370 + font.textWidth("Time left: "), 18 + textY + 5);

        font.drawString(g, (new StringBuffer()).append("Events: ").append(event.getScore()).toString(), 370, 18 + textY + 28);

        font.drawString(g, (new StringBuffer()).append("Players: ").append(event.getEntries()).toString(), 370, 18 + textY + 51);

        // A negative rank is shown as Unknown.
        font.drawString(g, (new StringBuffer()).append("Your position: ").append(event.getRank() >= 0 ? (new StringBuffer()).append("").append(event.getRank()).toString() : "Unknown").toString(), 370, textY + 18 + 74);

        if(descriptionBytes.length > 0)
        {
            font.drawString(g, "Description: ", 370, 18 + textY + 97);
            textY += 143;
            int line = 0;
            int wordStart = 0;
            int lineWidth = 0;
            int wordX = 0;
            int wordWidth = 0;
            // word-wrap the description at 240 pixels
            for(int pos = 0; pos <= descriptionBytes.length; pos++)
            {
                // pos runs one past the end so the last word is flushed; widths add up letter by
                // letter until a space or the end.
                if(pos != descriptionBytes.length && descriptionBytes[pos] != Display2.font.encodeChar(' '))
                {
                    lineWidth += Display2.font.codeAdvance(descriptionBytes[pos]);
                    wordWidth += Display2.font.codeAdvance(descriptionBytes[pos]);
                }
                else
                {
                    if(lineWidth > 240 && (pos < descriptionBytes.length || wordX > 0))
                    {
                        line++;
                        wordX = 0;
                        lineWidth = wordWidth;
                    }

                    if(pos < descriptionBytes.length)
                        lineWidth += Display2.font.codeAdvance(descriptionBytes[pos]);
                    // Each word is drawn at its own offset, 18 pixels per line below textY.
                    Display2.font.drawRange(g, descriptionBytes, wordStart, pos - wordStart, wordX + 380, textY + line * 18, 0);
                    wordStart = pos + 1;
                    wordX = lineWidth;
                    wordWidth = 0;
                }
            }

        }

        // The clip is reset to the list area before the focus frame, which is drawn 2 pixels
        // inside the row.
        g.setClip(30, 55, 300, 255);
        Display2.drawButton(g, x+2, y + getY()+2, parent.getWidth() - 1-4, getHeight()-4, 0xAAAAAA, 0x888888, true);
    }

    public final void layout() {
        setAnchor((byte) 1);
        super.layout();
        // Shifted 10 pixels right after the parent's layout with anchor 1.
        posX += 10;
    }

    public final void paint(Graphics g, int x, int y) {
        getWidth();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        paintDetails(g, x, y);
        Display2.selectFont(focused);
        font.enableSlant();
        font.drawString(g, event.toString(), x+getX(), y + getY());
        // The held tour is flagged with *** placed 10 pixels outside each end of the name.
        if (tourManager.getTourId() == event.getId())
        {
            String s = "***";
            font.drawString(g, s, (x + getX() - 10) - font.textWidth(s) , y + 2+getY());
            font.drawString(g, s, (x +getX() + 10) + font.textWidth(event.toString()), y + 2+getY());
        }
        font.disableSlant();
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int getWidth() {
        return font.textWidth(event.toString());
    }

    public final int getWidthFor(int i) {

        return getWidth();
    }

    public final void resizeToText(int i) {
        setHeight(font.textWidth(event.toString())+ 1 + lineGap);
    }

    private TourInfo event = null;
    private TourManager tourManager = null;
    private byte[] descriptionBytes = null;
}
