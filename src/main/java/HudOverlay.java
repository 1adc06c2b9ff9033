import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The soft-key bar, 28 pixels high: an item docks at each end, and a tap on an item counts as the
 * key code it was set with.
 */
public final class HudOverlay extends Widget2 {
   /**
    * The four icons stay null until init succeeds.
    */
   public static RotatedImage leftSoftKey = null;
   public static RotatedImage rightSoftKey = null;
   public static RotatedImage fireKey = null;
   public static RotatedImage backKey = null;
   public static boolean active = true;
   private static HudOverlay instance = null;
   private static int barX = 0;
   private static int barY = 0;
   private ComponentBase leftItem = null;
   private ComponentBase rightItem = null;
   private int leftKey = 0;
   private int rightKey = 0;

   private HudOverlay() {
      // Height is fixed at 28. The width starts at 0 and is set to the screen width on every
      // paint.
      super(null, 0, 0, 0, 28);
      this.setVisible(true);
   }

   public static HudOverlay getInstance() {
      if(instance == null) {
         instance = new HudOverlay();
      }

      return instance;
   }

   // The icons are square frames of one strip: 0 left soft key, 1 right soft key, 2 fire, 3 back.
   public static void init() {
      try {
         // An IOException leaves all four icons null.
         Image strip = Image.createImage(ResourceArchive.open("/images/keys.png"));
         leftSoftKey = new RotatedImage(getInstance(), strip, 0);
         rightSoftKey = new RotatedImage(getInstance(), strip, 1);
         fireKey = new RotatedImage(getInstance(), strip, 2);
         backKey = new RotatedImage(getInstance(), strip, 3);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   // A null item hides that end of the bar.
   public final void setLeftItem(ComponentBase item, int keyCode) {
      this.leftItem = item;
      this.leftKey = keyCode;
   }

   public final void setRightItem(ComponentBase item, int keyCode) {
      this.rightItem = item;
      this.rightKey = keyCode;
   }

   // y is the top of the bar.
   public static void paintBar(Graphics g, int x, int y) {
      // Kept so keyAt can test taps against where the bar was last painted.
      barX = x;
      barY = y;
      getInstance().paint(g, x, y);
   }

   public final void paint(Graphics g, int x, int y) {
      // Set on every paint, so a change in screen size is picked up.
      this.setWidth(Display2.screenWidth);
      if(this.leftItem != null) {
         // Laid out again on every paint against the bar height of 28.
         this.leftItem.arrange((byte)0, 28);
         this.leftItem.paint(g, x, y);
      }

      if(this.rightItem != null) {
         this.rightItem.arrange((byte)2, 28);
         this.rightItem.paint(g, x, y);
      }
   }

   // The key code of the item under the point, 0 when no item is there.
   public static int keyAt(int x, int y) {
      HudOverlay bar = getInstance();
      // The left item is tested first, so it wins where the two items overlap.
      if(bar.hits(bar.leftItem, x, y)) {
         return bar.leftKey;
      }

      if(bar.hits(bar.rightItem, x, y)) {
         return bar.rightKey;
      }

      // Zero means no item was hit, which Widget.handlePointer treats as unhandled.
      return 0;
   }

   private boolean hits(ComponentBase item, int x, int y) {
      if(item == null) {
         return false;
      }

      // With an ad ready the items sit at screen positions, otherwise relative to the bar.
      int left = item.getX();
      int top = item.getY();
      if(!GameState.isAdReady()) {
         left += barX;
         top += barY;
      }

      // The vertical band runs from top - height to top + height. An item with top 300 and height
      // 20 takes y from 280 to 319.
      return x >= left && x < left + item.getWidth() && y >= top - item.getHeight() && y < top + item.getHeight();
   }

   public final boolean handleKey(int key) {
      // Key presses are never consumed by the bar.
      return false;
   }

   public final int getType() {
      return -1;
   }
}
