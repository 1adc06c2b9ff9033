/*
 * Draws a selectable item's text with word wrapping, switching to mainFont and recentring the item
 * across its parent while it is active.
 */
import javax.microedition.lcdui.Graphics;

public class Widget3 extends SelectableItem
{
  public Widget3(Widget2 parent, int x, int y, int textId, TextRenderer font)
  {
    super(parent, x, y, textId, font);
  }

  /**
   * This is measured with this.font, while paintText switches to mainFont when active, so the two
   * widths can differ.
   */
  public int textWidth()
  {
    return this.font.bytesWidth(Display2.getText(this.textId));
  }

  /**
   * Text is split at space codes, and each word is drawn at the offset where it starts on its
   * line. A word that pushes the line past maxWidth moves to the next line, advanceFor(italic) + 1
   * + lineGap pixels lower. A negative maxWidth turns wrapping off, and text is drawn only in
   * orientation 0.
   */
  public void paintText(Graphics graphics, int x, int y, int maxWidth, boolean italic)
  {
    TextRenderer renderer = this.font;
    byte[] text = Display2.getText(this.textId);

    int textOffset = 0;
    int currentLineWidth = 0;
    int lastBreakWidth = 0;
    int lineOffset = 0;
    int wordWidth = 0;

    if (isActive()) {
      renderer = Display2.mainFont;
      setPosX((this.parent.getWidth() - renderer.bytesWidth(text)) / 2);
      y--;
    }

    if (italic) {
      renderer.enableSlant();
    }

    for (int i = 0; i <= text.length; i++) {
      if ((i == text.length) || (text[i] == Display2.mainFont.encodeChar(' '))) {
        // Word boundary: wrap to the next line if the line got too wide
        boolean fits = (maxWidth < 0) || (currentLineWidth <= maxWidth) || ((i >= text.length) && (lastBreakWidth <= 0));
        if (!fits) {
          lineOffset++;
          lastBreakWidth = 0;
          currentLineWidth = wordWidth;
        }

        if (i < text.length) {
          currentLineWidth += renderer.codeAdvance(text[i]);
        }

        if (GameState.getOrientationIfReady() == 0)
        {
          renderer.drawRange(graphics, text, textOffset, i - textOffset, x + lastBreakWidth + getX(), y + getY() + lineOffset * (renderer.advanceFor(italic) + 1 + this.lineGap), 0);
        }

        textOffset = i + 1;
        lastBreakWidth = currentLineWidth;
        wordWidth = 0;
      } else {
        currentLineWidth += renderer.codeAdvance(text[i]);
        wordWidth += renderer.codeAdvance(text[i]);
      }
    }

    if (italic)
      renderer.disableSlant();
  }

  public final boolean handleTap(int x, int y)
  {
    // A tap inside the item's bounds focuses it and reports the tap as handled.
    if (super.containsPoint(x, y)) {
      setFocused(true);
      return true;
    }
    return false;
  }
}
