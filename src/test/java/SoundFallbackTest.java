import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A device profile whose sound back end is none of 0 to 2 (one per JVM, so a class of its own). */
public class SoundFallbackTest {

   @Test
   public void anUnknownBackEndPlaysThroughThePlainOne() throws Exception {
      // Back end 3 is unknown. Priority 100 and a current player show that SoundPlayer3 took over.
      assertTrue(MidletRunner.startSound(3, new MidletRunner.Condition() {
         public boolean holds() {
            return SoundPlayer3.getPriority() == 100 && SoundPlayer3.currentPlayer != null;
         }
      }));
   }
}
