import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player's name, entered in Settings -> Profile, and trophies, kept in record store "DR". */
// the race leaves a new menu behind, so the name is entered first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {

   private static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, BACK = -7;

   @BeforeClass
   public static void startGame() throws Exception {
      MidletRunner.start();
   }

   @Test
   public void nameEnteredInProfileIsSavedAndLoaded() throws Exception {
      // This is still the menu only because this test runs first by name.
      final GameScreen menu = (GameScreen) DR.m_pCanvas.getMenuScreen();
      MidletRunner.press(BACK);
      MidletRunner.press(DOWN);
      MidletRunner.press(DOWN);
      MidletRunner.press(FIRE);
      MidletRunner.press(DOWN);
      MidletRunner.press(DOWN);
      MidletRunner.press(FIRE);
      assertTrue("profile open", MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return menu.currentScreen == menu.profileScreen;
         }
      }, 3000));
      // The letters are typed in lower case but saved upper case.
      MidletRunner.press('b');
      MidletRunner.press('o');
      MidletRunner.press('b');
      // The left soft key saves the name and goes back to Settings.
      MidletRunner.press(LEFT_SOFT);
      assertTrue("back in settings", menu.currentScreen == menu.settingsMenu);
      // Clearing the name first means BOB can only come from the record store.
      GameState.playerId = "";
      GameState.loadState();
      assertEquals("BOB", GameState.playerId);
   }

   @Test
   public void trophyUnlockedInARaceIsSavedAndListed() throws Exception {
      assertFalse(GameState.isAchievementUnlocked(2));
      final SantaPlayer car = MidletRunner.play().board.getCar(0);
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            // the car reaches level 5 (row ring lap 4): RaceScreen unlocks trophy 2; placed again
            // while a physics step running meanwhile may write its old position back
            if (!GameState.isAchievementUnlocked(2))
               car.getBody().setPosition(0.0F, 200 * TrackTile.tileSpan, 0.0F);
            return GameState.isAchievementUnlocked(2);
         }
      }, 15000));
      // the pause menu's fourth item leaves the race, which saves the state
      MidletRunner.press(BACK);
      MidletRunner.press(DOWN);
      MidletRunner.press(DOWN);
      MidletRunner.press(DOWN);
      assertTrue(MidletRunner.holdUntil(FIRE, new MidletRunner.Condition() {
         public boolean holds() {
            return DR.m_pCanvas.getMenuScreen() instanceof GameScreen;
         }
      }));
      final GameScreen menu = (GameScreen) DR.m_pCanvas.getMenuScreen();
      // The flag is cleared so only loadState can set it again.
      GameState.achievementUnlocked[2] = false;
      GameState.loadState();
      assertTrue(GameState.isAchievementUnlocked(2));
      MidletRunner.press(BACK);
      MidletRunner.press(DOWN);
      MidletRunner.press(FIRE);
      assertTrue("trophy list open", MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return menu.currentScreen instanceof MainMenu;
         }
      }, 3000));
      // its high-score tab opens the ranking text, which a key scrolls and which stays scrolled
      ScoreClient.statusMessage = "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15";
      // On the 640 x 360 screen this point is the high-score tab.
      DR.m_pCanvas.pointerPressed(566, 30);
      DR.m_pCanvas.pointerReleased(566, 30);
      assertTrue("ranking open", MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return !(menu.currentScreen instanceof MainMenu);
         }
      }, 3000));
      ScrollList ranking = (ScrollList) MidletRunner.field(GameScreen.class, menu, "trophyInfoView");
      MidletRunner.press(DOWN);
      // firstIndex above 0 shows one DOWN scrolled the text.
      assertTrue(ranking.firstIndex > 0);
   }

   @Test
   public void nameFieldSetToAShorterNameTakesKeys() throws Exception {
      // e.g. " A" typed, "A" saved and shown again
      TouchInput field = new TouchInput(null, 0, 0, 200, 30, 101);
      field.setFocused(true);
      // A longer text comes first, then a shorter one. The key must go after the new text and is
      // stored upper case, giving AB.
      field.setText(" A");
      field.setText("A");
      field.handleKey('b');
      assertEquals("AB", field.getText());
   }
}
