import javax.microedition.lcdui.Graphics;

/**
 * Base of the full screens the canvas switches between; the canvas hands the active one its
 * frames, keys and pointer events.
 */
public abstract class Widget {
   protected MainGameCanvas owner = null;

   public abstract void paint(Graphics g);

   public abstract void paintBackground(Graphics g);

   public abstract void update(float delta);

   public abstract void render3D();

   public abstract void onReset();

   public abstract void onEnter();

   public abstract void onPause();

   public void onResume() {
   }

   public void onHide() {
   }

   public void onDestroy() {
   }

   protected abstract void onKey(int keyCode);

   protected abstract void onKeyRelease(int keyCode);

   public abstract void onPointerDragged(int x, int y);

   public abstract void onPointerReleased(int x, int y);

   public void clearPointerKey() {
   }

   public boolean usesParallelProjection() {
      // Perspective by default; a screen returns true to use a parallel projection.
      return false;
   }

   // A tap on an item of the soft-key bar is passed on as that item's key.
   public boolean handlePointer(int x, int y) {
      // The soft-key bar is tested first, and 0 means no item was hit.
      int keyCode = HudOverlay.keyAt(x, y);
      if(keyCode != 0) {
         this.onKey(keyCode);
         return true;
      }

      // False when the tap missed every bar item.
      return false;
   }
}
