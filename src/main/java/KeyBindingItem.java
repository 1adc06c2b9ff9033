import javax.microedition.lcdui.Graphics;

/**
 * Controls menu row for one bindable action: the action's label, then the name of the key bound to
 * it. The menu fills slotValue from the saved key codes.
 */
public final class KeyBindingItem extends Widget3
{
  public String slotValue = "";

  public KeyBindingItem(Widget2 parent, int x, int y, int textId, TextRenderer font, int slotIndex)
  {
    // The slot index is not kept; the menu refreshes slotValue for each slot itself.
    super(parent, x, y, textId, font);
  }

  public final void paintText(Graphics graphics, int x, int y, int maxWidth, boolean italic)
  {
    super.paintText(graphics, x, y, maxWidth, italic);
    // The value starts 10 pixels after the label.
    int valueX = x + getX() + textWidth() + 10;
    // Orientations 1 and 3 swap the axes. Any other orientation besides 0 draws no value.
    if (GameState.getOrientationIfReady() == 0)
      this.font.drawString(graphics, this.slotValue, valueX, y + getY());
    else if (GameState.getOrientationIfReady() == 1)
      this.font.drawString(graphics, this.slotValue, Display2.screenHeight - (y + getY()), valueX - 2);
    else if (GameState.getOrientationIfReady() == 3)
      this.font.drawString(graphics, this.slotValue, y + getY() + 1, graphics.getClipHeight() - valueX);
  }
}
