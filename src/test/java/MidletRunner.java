import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Starts DR in MicroEmulator's headless mode inside the test's JVM (one start per JVM). */
final class MidletRunner {

   private MidletRunner() {
   }

   static synchronized void start() throws InterruptedException {
      // Only the first call starts the emulator. It is synchronized so two callers cannot both
      // start it.
      if (DR.self != null) {
         return;
      }
      Thread host = new Thread() {
         public void run() {
            // Record stores live in memory, so nothing is kept between JVMs. The 640 x 360 screen
            // is what the tests' touch coordinates assume.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "640", "360", "DR"});
         }
      };
      // Daemon, so the emulator thread does not keep the JVM alive after the tests.
      host.setDaemon(true);
      host.start();
      waitFor(new Condition() {
         public boolean holds() {
            return DR.m_pCanvas != null && DR.m_pCanvas.isShown();
         }
      }, 20000);
   }

   static Object field(Class<?> owner, Object of, String name) throws Exception {
      Field f = owner.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(of);
   }

   static boolean waitForState(final int state) throws InterruptedException {
      return waitFor(new Condition() {
         public boolean holds() {
            // the splash screens and "press a key" wait for a key
            if (GameView.state == 18 || GameView.state == 19 || GameView.state == 22)
               DR.m_pCanvas.keyPressed(-5);
            return GameView.state == state;
         }
      }, 30000);
   }

   /** Starts a race as Play does and waits until it runs; returns its screen. */
   static RaceScreen3 play() throws Exception {
      start();
      DR.m_pCanvas.startNewGame();
      assertTrue(waitForState(24));
      return (RaceScreen3) field(MainGameCanvas.class, DR.m_pCanvas, "gameScreen");
   }

   /** Starts on the given sound back end, sound on, and waits until it plays. */
   static boolean startSound(int soundBackend, Condition playing) throws InterruptedException {
      GameState.setSoundBackend(soundBackend);
      start();
      GameState.setSoundVolume(2);
      GameState.setSoundMode(2);
      SoundPlayer.start();
      // the first MIDI player opens Java's synthesizer: seconds on a busy machine
      return waitFor(playing, 20000);
   }

   /** A key held long enough for the game's frame update to see it. */
   static void press(int code) throws InterruptedException {
      DR.m_pCanvas.keyPressed(code);
      // Held 200 ms so a frame update sees it down, then 300 ms so one sees it up.
      Thread.sleep(200);
      DR.m_pCanvas.keyReleased(code);
      Thread.sleep(300);
   }

   /** A key held until the game has acted on it, however long its frame update takes. */
   static boolean holdUntil(int code, Condition condition) throws InterruptedException {
      DR.m_pCanvas.keyPressed(code);
      boolean held = waitFor(condition, 5000);
      // The key is released even on timeout, so a held key does not reach the next test.
      DR.m_pCanvas.keyReleased(code);
      return held;
   }

   interface Condition {
      boolean holds();
   }

   /**
    * The condition is checked before the deadline, so one already true returns true even at 0 ms.
    * Conditions may press keys, so each runs once per poll.
    */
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
