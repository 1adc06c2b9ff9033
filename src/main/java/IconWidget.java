/*
 * Label widget that draws an image beside its text. The image is loaded once from the given
 * archive path when the widget is built and is painted before the inherited text on each paintText
 * call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconWidget extends Widget3 {
   private Image icon = null;
   private boolean mirrored = false;

   public IconWidget(Widget2 parent, int x, int y, int textId, TextRenderer font, String path, boolean mirrored) {
      super(null, 0, 0, textId, font);
      this.mirrored = mirrored;

      try {
         this.icon = Image.createImage(ResourceArchive.open(path));
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Mirrored: the icon's left edge is at x + getX() - iconWidth/2 - 16, and the text gets x +
    * iconWidth/2 - 16. Otherwise, the icon is centred on x + textWidth + getX() - 1 and the text
    * gets x - iconWidth/2 - 1.
    */
   public final void paintText(Graphics graphics, int x, int y, int maxWidth, boolean italic) {
      int iconX;
      if (this.mirrored) {
         graphics.drawImage(this.icon, x - this.icon.getWidth() / 2 + this.getX() - 1 - 15, y + this.getY() - 4, Graphics.TOP | Graphics.LEFT);
         iconX = x + (this.icon.getWidth() / 2 - 15);
      } else {
         graphics.drawImage(this.icon, x + this.textWidth() - this.icon.getWidth() / 2 + this.getX() - 1, y + this.getY() - 4, Graphics.TOP | Graphics.LEFT);
         iconX = x - this.icon.getWidth() / 2;
      }

      super.paintText(graphics, iconX - 1, y, maxWidth, italic);
   }
}
