/*
 * Checkbox menu item: an IconLabel whose icon switches between two checkbox images according to
 * the checked flag. Key presses (fire, right, or the key actions -5 and -6) and pointer hits on
 * the label's row toggle the flag; paint only draws the current state.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ToggleItem extends Widget2 {
   private IconLabel label = null;
   private Image[] toggleImages = new Image[]{null, null};
   private boolean checked = false;

   public ToggleItem(Widget2 parent, int x, int y, int width, int textId) {
      super(parent, 0, 0, width, 0);
      this.setVisible(true);
      this.setFocused(false);
      this.checked = false;
      this.label = new IconLabel(this, 0, 0, textId, Display2.font);

      try {
         this.toggleImages[0] = Image.createImage(ResourceArchive.open(Display2.checkboxImagePaths[0]));
         this.toggleImages[1] = Image.createImage(ResourceArchive.open(Display2.checkboxImagePaths[1]));
      } catch (IOException e) {
         this.toggleImages[0] = null;
         this.toggleImages[1] = null;
      }

   }

   public final boolean isChecked() {
      return this.checked;
   }

   public final boolean handleKey(int key) {
      // UP and DOWN drop focus and are reported as consumed; other unrecognised keys are passed
      // back unconsumed.
      if (!this.isActive()) {
         return false;
      } else if (Display2.keyAction(key) != -5 && Display2.keyAction(key) != -6 && Display2.gameAction(key) != Canvas.RIGHT && Display2.gameAction(key) != Canvas.FIRE) {
         if (Display2.gameAction(key) == Canvas.UP || Display2.gameAction(key) == Canvas.DOWN) {
            this.setFocused(false);
            return true;
         } else {
            return false;
         }
      } else {
         this.checked = !this.checked;
         return true;
      }
   }

   public final void paint(Graphics graphics, int x, int y) {
      if (this.isActive()) {
         // The label is marked focused only for this draw and reset afterwards.
         this.label.focused = true;
      }

      int index = this.checked ? 1 : 0;
      this.label.setIconAlign(this.getAnchor());
      this.label.setIcon(this.toggleImages[index], 15, (byte)2);
      this.label.paintWrapped(graphics, x, y + this.getY(), this.parent.getWidth());
      this.label.focused = false;
   }

   public final void setChecked(boolean checked) {
      this.checked = checked;
   }

   public final int getWidth() {
      return this.parent.getWidth();
   }

   public final int getType() {
      return 1;
   }

   public final void fitToWidth(int width) {
      // Reserves the unchecked image's width plus 4 pixels for the icon; this needs the images to
      // have loaded.
      this.label.fitToWidth(width - (this.toggleImages[0].getWidth() + 4));
   }

   public final int getHeight() {
      return this.label.getHeight();
   }

   public final boolean containsPoint(int x, int y) {
      // Any point within the label's rows toggles the item, whatever its x.
      if (y >= this.getY() && y < this.getY() + this.label.getHeight()) {
         this.checked = !this.checked;
         return true;
      } else {
         return false;
      }
   }
}
