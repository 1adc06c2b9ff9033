import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The player's name, entered in Settings -> Profile, and trophies, kept in record store "DR". */
public class ProfileTest {

   private static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, BACK = -7;

   @BeforeClass
   public static void startGame() throws Exception {
      MidletRunner.start();
   }

   private static void press(int code) throws InterruptedException {
      DR.m_pCanvas.keyPressed(code);
      Thread.sleep(200);
      DR.m_pCanvas.keyReleased(code);
      Thread.sleep(300);
   }

   @Test
   public void nameEnteredInProfileIsSavedAndLoaded() throws Exception {
      final GameScreen menu = (GameScreen) DR.m_pCanvas.getMenuScreen();
      press(BACK);
      press(DOWN);
      press(DOWN);
      press(FIRE);
      press(DOWN);
      press(DOWN);
      press(FIRE);
      assertTrue("profile open", MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return menu.currentScreen == menu.splashScreen;
         }
      }, 3000));
      press('b');
      press('o');
      press('b');
      press(LEFT_SOFT);
      assertTrue("back in settings", menu.currentScreen == menu.secondMenu);
      GameState.playerId = "";
      GameState.loadState();
      assertEquals("BOB", GameState.playerId);
   }

   @Test
   public void trophyUnlockedInARaceIsSavedAndListed() throws Exception {
      final GameScreen menu = (GameScreen) DR.m_pCanvas.getMenuScreen();
      assertFalse(GameState.isAchievementUnlocked(2));
      // what RaceScreen does on reaching level 5
      GameState.unlockAchievement(2);
      assertTrue(GameState.isAchievementUnlocked(2));
      // leaving the race saves the state
      GameState.saveState();
      GameState.achievementUnlocked[2] = false;
      GameState.loadState();
      assertTrue(GameState.isAchievementUnlocked(2));
      press(BACK);
      press(DOWN);
      press(FIRE);
      assertTrue("trophy list open", MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return menu.currentScreen instanceof MainMenu;
         }
      }, 3000));
      assertEquals(1, GameState.countUnlockedAchievements());
   }
}
