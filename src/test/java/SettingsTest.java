/*
 * Drives each settings screen with key presses, then checks that GameState.loadState brings the
 * chosen value back from record store "DR". The main-menu test presses keys through the running
 * canvas with MidletRunner. The other tests call a pause-menu KeyMap's handlers directly through
 * key(). Before each reload, the test puts a different value in memory, so a matching value after
 * loadState can only have come from the saved record. Some tests save the default back at the end,
 * because later tests and runs read the same store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each settings screen saves its value in record store "DR", and a fresh load brings it back. */
public class SettingsTest {

   /**
    * These are the negative key codes the canvas handlers receive for the arrows, fire and back.
    */
   private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

   @BeforeClass
   public static void startGame() throws Exception {
      MidletRunner.start();
   }

   /** One key through the pause menu's own handlers; the released state lets the next key through. */
   private static void key(KeyMap menu, int code) {
      menu.onKey(code);
      // Up and Down get no frame while held. Every other key gets one update while pressed, where
      // its action is taken, and one more after release, so the next press registers.
      if (code != UP && code != DOWN) {
         menu.update(0.05F);
      }
      menu.onKeyRelease(code);
      menu.update(0.05F);
   }

   private static void moveTo(KeyMap menu, int row) {
      // At most 20 Downs are pressed, so a row that is never reached ends in the failed assert
      // below instead of an endless loop.
      for (int i = 0; i < 20 && menu.currentScreen.getSelectedIndex() != row; i++) {
         key(menu, DOWN);
      }
      assertEquals(row, menu.currentScreen.getSelectedIndex());
   }

   private static KeyMap pauseMenuOptions() {
      KeyMap menu = new KeyMap(DR.m_pCanvas);
      // From the first pause-menu row, two Downs then Fire open the settings menu.
      key(menu, DOWN);
      key(menu, DOWN);
      key(menu, FIRE);
      assertTrue(menu.currentScreen == menu.settingsMenu);
      return menu;
   }

   @Test
   public void mainMenuSoundToggleIsSavedAndLoaded() throws Exception {
      final GameScreen menu = (GameScreen) DR.m_pCanvas.getMenuScreen();
      final boolean on = GameState.getSoundVolume() > 0;
      MidletRunner.press(DOWN);
      MidletRunner.press(DOWN);
      MidletRunner.press(FIRE);
      MidletRunner.press(FIRE);
      assertTrue("sound menu open", MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return menu.currentScreen == menu.soundScreen;
         }
      }, 3000));
      MidletRunner.press(FIRE);
      MidletRunner.press(BACK);
      assertTrue(menu.currentScreen == menu.settingsMenu);
      // This sets the old value in memory only. For example, with sound on, volume is set to 2,
      // and loading must then give the toggled 0.
      GameState.setSoundVolume(on ? 2 : 0);
      GameState.loadState();
      assertEquals(on ? 0 : 2, GameState.getSoundVolume());
   }

   @Test
   public void pauseMenuSoundModeIsSavedAndLoaded() {
      KeyMap menu = pauseMenuOptions();
      key(menu, DOWN);
      key(menu, FIRE);
      assertTrue(menu.currentScreen == menu.soundScreen);
      key(menu, DOWN);
      key(menu, LEFT);
      key(menu, BACK);
      // The selector lists modes in reverse order, so index 0 is mode 2 and index 2 is mode 0.
      int saved = 2 - menu.volumeSelector.getSelectedIndex();
      // -1 matches no selector row, so only the loaded record can bring a valid mode back.
      GameState.setSoundMode(-1);
      GameState.loadState();
      assertEquals(saved, GameState.getSoundMode());
   }

   @Test
   public void presetOrientationIsSavedAndLoaded() {
      KeyMap menu = pauseMenuOptions();
      key(menu, FIRE);
      key(menu, DOWN);
      key(menu, FIRE);
      // the orientation selector is the preset screen's ninth row
      moveTo(menu, 9);
      assertEquals(0, GameState.getOrientation());
      // the first option turns the menus by 90 degrees
      key(menu, RIGHT);
      key(menu, BACK);
      assertEquals(1, GameState.getOrientation());
      GameState.setOrientation(0);
      GameState.loadState();
      assertEquals(1, GameState.getOrientation());
      GameState.setOrientation(0);
      GameState.saveState();
   }

   @Test
   public void controlsKeyLayoutIsSavedAndLoaded() {
      KeyMap menu = pauseMenuOptions();
      key(menu, DOWN);
      key(menu, DOWN);
      key(menu, FIRE);
      assertTrue(menu.currentScreen == menu.controlsScreen);
      // the key layout selector follows the touch-button choice and the back item
      moveTo(menu, 4);
      key(menu, LEFT);
      int layout = GameState.getKeyLayout();
      // Key layouts are also listed in reverse, so layout = 4 − index; index 0 is layout 4.
      assertEquals(4 - menu.keyLayoutSelector.getSelectedIndex(), layout);
      // The slot shown must follow the binding that the new layout gives key 1.
      assertEquals(Display2.mapSlotValue(GameState.getKeyBinding(1)), menu.slot1.slotValue);
      GameState.setKeyLayout(0);
      GameState.loadState();
      assertEquals(layout, GameState.getKeyLayout());
   }

   /**
    * With true, every field gets a value that differs from the false set. A field that was saved
    * but not loaded would therefore keep its false value and change the re-saved bytes.
    */
   private static void setFields(boolean a) {
      GameState.setLives(a ? 0 : 1);
      GameState.setScoreMultiplier(a ? 2 : 1);
      GameState.setLapCount(a ? 0 : 2);
      GameState.setGraphicsQuality(a ? 0 : 2);
      GameState.setViewRange(a ? 1 : 2);
      GameState.setVibrationOn(a);
      GameState.setPerspectiveCorrection(a);
      GameState.setDifficulty(a ? 0 : 2);
      GameState.setRewardLevel(a ? 2 : 1);
      GameState.setFullscreen(a);
      GameState.setDeviceInfo(a ? "phone" : "");
      GameState.highScore = a ? 1234 : 0;
      GameState.playerId = a ? "Ann" : "";
      GameState.setHelpShown(a);
      GameState.hintShown = a;
      GameState.chapterIndex = a ? 5 : 2;
      GameState.textureFilter = a ? 209 : 210;
      GameState.setPlayerLevel(a ? 3 : 2);
      GameState.achievementUnlocked[3] = a;
      GameState.bestJump = a ? 2.5F : 0.0F;
      GameState.bestLevel = a ? 4 : -1;
   }

   private static byte[] savedRecord() throws Exception {
      RecordStore store = RecordStore.openRecordStore("DR", false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      // The store holds the record compressed, so it is decompressed before being compared.
      return Compression.decompress(record);
   }

   @Test
   public void savedRecordLoadsFieldForField() throws Exception {
      setFields(true);
      GameState.saveState();
      byte[] saved = savedRecord();
      setFields(false);
      GameState.loadState();
      assertEquals(1234, GameState.highScore);
      assertEquals("Ann", GameState.playerId);
      // saved again from what was loaded, the record is the same byte for byte
      GameState.saveState();
      // Byte-for-byte equality shows that every saved field came back through loadState, not only
      // the two checked above.
      assertArrayEquals(saved, savedRecord());
      // The false set is saved back so that store "DR" does not keep the test's player name and
      // score.
      setFields(false);
      GameState.saveState();
   }
}
