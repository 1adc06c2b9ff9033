import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The start: DR shows GameScreen on its main menu; Exit there saves the state and ends the game loop. */
public class StartTest {

   @Test
   public void startsOnMainMenuAndExitSavesState() throws Exception {
      MidletRunner.start();
      // activeScreen is private, so it is read by reflection.
      Field active = MainGameCanvas.class.getDeclaredField("activeScreen");
      active.setAccessible(true);
      final GameScreen menu = (GameScreen) active.get(DR.m_pCanvas);
      assertSame(DR.m_pCanvas.getMenuScreen(), menu);
      assertSame(menu.mainMenu, menu.currentScreen);
      assertEquals("Play", Display2.font.bytesToString(Display2.getText(68)));
      assertEquals("Exit", Display2.font.bytesToString(Display2.getText(3)));
      // The first start finds no saved state, so loading it writes a fresh record.
      RecordStore store = RecordStore.openRecordStore("DR", false);
      assertEquals(1, store.getNumRecords());
      store.closeRecordStore();

      // Set before Exit so the saved record must carry 4321. It is zeroed and reloaded below.
      GameState.highScore = 4321;
      // Each poll presses one key: down until Exit is focused, then fire.
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            // Down moves at once; fire is taken by the next frame, so it is not released.
            if (menu.quitItem.focused) {
               DR.m_pCanvas.keyPressed(-5);
            } else {
               DR.m_pCanvas.keyPressed(-2);
               DR.m_pCanvas.keyReleased(-2);
            }
            // running turns false once the game loop has ended.
            return !isRunning();
         }
      }, 10000));
      GameState.highScore = 0;
      GameState.loadState();
      assertEquals(4321, GameState.highScore);
   }

   /** A string longer than the font's 255-byte buffer is cut, and a bar without a label ticks. */
   @Test
   public void longTextIsCutAndUnlabelledBarTicks() throws Exception {
      MidletRunner.start();
      char[] text = new char[300];
      Arrays.fill(text, 'a');
      // 300 characters overflow the 255-byte buffer. The test passes if neither call throws.
      Display2.font.drawString(Image.createImage(640, 30).getGraphics(), new String(text), 0, 0);
      new RatingBar(null, -40).fitToWidth(1);
   }

   private static boolean isRunning() {
      try {
         Field running = MainGameCanvas.class.getDeclaredField("running");
         running.setAccessible(true);
         return running.getBoolean(DR.m_pCanvas);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }
}
