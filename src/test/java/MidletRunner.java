import org.microemu.app.Headless;

/** Starts DR in MicroEmulator's headless mode inside the test's JVM (one start per JVM). */
final class MidletRunner {

   private MidletRunner() {
   }

   static synchronized void start() throws InterruptedException {
      if (DR.self != null) {
         return;
      }
      Thread host = new Thread() {
         public void run() {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "640", "360", "DR"});
         }
      };
      host.setDaemon(true);
      host.start();
      waitFor(new Condition() {
         public boolean holds() {
            return DR.m_pCanvas != null && DR.m_pCanvas.isShown();
         }
      }, 20000);
   }

   /** A key held long enough for the game's frame update to see it. */
   static void press(int code) throws InterruptedException {
      DR.m_pCanvas.keyPressed(code);
      Thread.sleep(200);
      DR.m_pCanvas.keyReleased(code);
      Thread.sleep(300);
   }

   /** A key held until the game has acted on it, however long its frame update takes. */
   static boolean holdUntil(int code, Condition condition) throws InterruptedException {
      DR.m_pCanvas.keyPressed(code);
      boolean held = waitFor(condition, 5000);
      DR.m_pCanvas.keyReleased(code);
      return held;
   }

   interface Condition {
      boolean holds();
   }

   static boolean waitFor(Condition condition, long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            return false;
         }
         Thread.sleep(50);
      }
      return true;
   }
}
