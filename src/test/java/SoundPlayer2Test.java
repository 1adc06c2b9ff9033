import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The back end that soundBackend 1 picks (one per JVM, so a class of its own). */
public class SoundPlayer2Test {

   @Test
   public void aThemeClosedByTheHostNeitherStopsTheWorkerNorTheRaceEnd() throws Exception {
      // Waiting for a current player shows that back end 1 started the theme.
      assertTrue(MidletRunner.startSound(1, new MidletRunner.Condition() {
         public boolean holds() {
            return SoundPlayer3.currentPlayer != null;
         }
      }));
      // the 2 s theme ends; MicroEmulator closes its player, which the back end keeps as current
      Thread.sleep(4000);
      SoundPlayer.suspend(); // the race ends
      SoundPlayer.clearSuspend(); // the next race: the closed theme is current again
      Thread.sleep(500);
      GameState.setSoundMode(1);
      SoundPlayer.setPendingSound(1); // an effect asks the closed player to stop
      Thread.sleep(1000);
      GameState.setSoundVolume(0); // sound off: the worker, still alive, resets the back end
      // A null player shows the worker survived the stop on a closed player and still acts on the
      // volume.
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return SoundPlayer3.currentPlayer == null;
         }
      }, 3000));
   }
}
