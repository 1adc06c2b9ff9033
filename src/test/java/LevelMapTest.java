import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

/** The level map (table /levels/table, slots 7-9 holding level entries 0-6, one per mode). */
public class LevelMapTest {

   /** Picks the slot and row of level entry `level` on a new map, confirms it and starts it. */
   private static LevelMapScreen start(int level) throws Exception {
      MidletRunner.start();
      LevelMapScreen map = new LevelMapScreen(DR.m_pCanvas);
      // The -4 presses pick the slot: levels 0-2 need none, 3-4 one, 5-6 two. The -2 presses then
      // pick the row; level 4, for example, is one -4 and one -2.
      for (int i = 0; i < (level < 3 ? 0 : level < 5 ? 1 : 2); i++)
         map.onKey(-4);
      for (int i = 0; i < (level < 3 ? level : level < 5 ? level - 3 : level - 5); i++)
         map.onKey(-2);
      // levelType is already set after these two presses; level 6 needs one confirm fewer.
      map.onKey(-5);
      map.onKey(-5);
      if (GameView.levelType != 6)
         map.onKey(-5);
      // One short update lets the map act on the presses.
      map.update(0.01F);
      return map;
   }

   private static void racesInMode(int mode) throws Exception {
      // In these tests the level entry equals the mode.
      start(mode);
      assertEquals(mode, GameView.levelType);
      assertEquals("m" + mode + ".lvl", GameView.currentLevel);
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            // Fire is pressed on every poll until the race runs (24) or reaches 23, which carries
            // it past any screen that waits for a key.
            if (GameView.state != 24 && GameView.state != 23)
               DR.m_pCanvas.keyPressed(-5);
            return GameView.state == 24 || GameView.state == 23;
         }
      }, 30000));
   }

   @Test public void mode0() throws Exception { racesInMode(0); }
   @Test public void mode1() throws Exception { racesInMode(1); }
   @Test public void mode2() throws Exception { racesInMode(2); }
   @Test public void mode3() throws Exception { racesInMode(3); }
   @Test public void mode4() throws Exception { racesInMode(4); }
   @Test public void mode5() throws Exception { racesInMode(5); }
   /** Mode 6 (TrackLoader) has the level file's time limit: the race ends into the results and the menu. */
   @Test
   public void mode6() throws Exception {
      racesInMode(6);
      final TrackLoader race = (TrackLoader) MidletRunner.field(MainGameCanvas.class, DR.m_pCanvas, "gameScreen");
      // The time limit is set just past the current clock, so the race ends within about half a
      // second of race time.
      race.timeLimit = race.board.getCar(0).getTotalCount() + 500;
      assertTrue(MidletRunner.waitForState(27));
      assertTrue(MidletRunner.holdUntil(-7, new MidletRunner.Condition() {
         public boolean holds() {
            return DR.m_pCanvas.getMenuScreen() instanceof GameScreen;
         }
      }));
   }

   private static byte[] flags(LevelMapScreen map) throws Exception {
      Field field = LevelMapScreen.class.getDeclaredField("levelFlags");
      field.setAccessible(true);
      return (byte[]) field.get(map);
   }

   /** A scoring result unlocks the next level; the progress is saved and read by the next map. */
   @Test
   public void resultUnlocksNextLevelAndIsKept() throws Exception {
      MidletRunner.start();
      try {
         // The map's progress is deleted so the test starts with only level 0 open. A missing
         // store throws, which is ignored.
         RecordStore.deleteRecordStore("DR_map");
      } catch (RecordStoreException e) {
      }
      start(0);
      // A zero score leaves level 1 locked.
      GameView.totalScore = 0;
      assertEquals(0, flags(new LevelMapScreen(DR.m_pCanvas))[1]);
      start(0);
      // The new map reads the last result: a score of 5 unlocks level 1.
      GameView.totalScore = 5;
      assertEquals(1, flags(new LevelMapScreen(DR.m_pCanvas))[1]);
      // The score is cleared, so a third map can only show level 1 open through saved progress.
      // One result opens one level, so level 2 stays locked.
      GameView.totalScore = 0;
      byte[] reloaded = flags(new LevelMapScreen(DR.m_pCanvas));
      assertEquals(1, reloaded[1]);
      assertEquals(0, reloaded[2]);
   }

   /** The last level's result unlocks nothing: the next table entry is a map slot. */
   @Test
   public void lastLevelUnlocksNoSlot() throws Exception {
      start(6);
      GameView.totalScore = 5;
      Field count = LevelMapScreen.class.getDeclaredField("unlockedLevelCount");
      count.setAccessible(true);
      int unlocked = count.getInt(new LevelMapScreen(DR.m_pCanvas));
      // The score is cleared before the assertion so a failure does not carry it into other tests.
      GameView.totalScore = 0;
      assertEquals(0, unlocked);
   }

   /** Right in the level menu skips locked levels (at most 0 and 1 are unlocked) and wraps to 0. */
   @Test
   public void levelMenuSkipsLockedLevels() throws Exception {
      MidletRunner.start();
      LevelMapScreen map = new LevelMapScreen(DR.m_pCanvas);
      map.onKey(-5);
      map.onKey(-5);
      map.render3D(); // draws the level menu's model
      // Two presses of right end on 0 either way: from 0 to 1 and back to 0 with level 1 open, or
      // staying at 0 without it.
      map.onKey(-4);
      map.onKey(-4);
      map.onKey(-5);
      map.update(0.01F);
      assertEquals(0, GameView.playerIndex);
   }
}
