import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The single race that Play starts: map sp00.map, RaceScreen3, KeyMap as the pause menu. */
public class RaceTest {

   private static Object field(Object owner, Class type, String name) throws Exception {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   private static boolean waitForState(final int state) throws InterruptedException {
      return MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            // the splash screens and "press a key" wait for a key
            if (GameView.state == 18 || GameView.state == 19 || GameView.state == 22)
               DR.m_pCanvas.keyPressed(-5);
            return GameView.state == state;
         }
      }, 30000);
   }

   // the pause menu acts on a held key in its frame update and drops a repeat within 250 ms
   private static void menuKey(int key) throws InterruptedException {
      DR.m_pCanvas.keyPressed(key);
      Thread.sleep(150);
      DR.m_pCanvas.keyReleased(key);
      Thread.sleep(200);
   }

   /** Starts a race as Play does and waits until it runs; returns its screen. */
   private static RaceScreen3 play() throws Exception {
      MidletRunner.start();
      DR.m_pCanvas.startNewGame();
      assertTrue(waitForState(24));
      return (RaceScreen3) field(DR.m_pCanvas, MainGameCanvas.class, "gameScreen");
   }

   /** Play, drive with the keys past the countdown, then the clock runs out into the results. */
   @Test
   public void raceRunsFromPlayToTheResults() throws Exception {
      final RaceScreen3 race = play();
      assertEquals("sp00.map", GameView.currentLevel);
      final SantaPlayer car = race.board.getCar(0);
      final float startY = car.getBody().getPositionY();
      // after the 3 s countdown the clock runs and the car drives on
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return car.getTotalCount() > 1000 && car.getBody().getPositionY() > startY + 40.0F;
         }
      }, 10000));
      // a steering key turns the car
      DR.m_pCanvas.keyPressed(-4);
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return Math.abs(car.getBody().getRotation()) > 0.05F;
         }
      }, 3000));
      DR.m_pCanvas.keyReleased(-4);
      assertTrue(GameView.rows > 0);
      race.timeLimit = car.getTotalCount() + 500;
      assertTrue(waitForState(27));
      assertTrue(car.isFinished());
      // "Main menu" leaves the results for the menu
      DR.m_pCanvas.keyPressed(-7);
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return DR.m_pCanvas.getMenuScreen() instanceof GameScreen;
         }
      }, 5000));
   }

   /** A pickup lying across the car's path is taken once, and only once. */
   @Test
   public void carTakesThePickupItCrosses() throws Exception {
      RaceScreen3 race = play();
      DR.m_pCanvas.keyPressed(-6);
      assertEquals(25, GameView.state);
      SantaPlayer car = race.board.getCar(0);
      Tile tile = race.board.track.getOrCreateCell(0, 6);
      assertEquals(3, tile.getSlotCount());
      // drawing the tile places its pickups, as the race does before the car gets there
      tile.render(DR.m_pCanvas.getRenderer(), new SantaPlayer[] {car});
      // the first pickup row of tile 6 lies a third of a tile before its centre
      float y = 6 * TrackTile.tileSpan - TrackTile.tileSpan / 3.0F;
      car.getBody().setPosition(-TrackTile.tileScale, y, 0.0F);
      car.getBody().setPosition(TrackTile.tileScale, y, 0.0F);
      assertTrue(race.board.track.placeAndCount(car) >= 0);
      assertTrue(tile.isSlotEmpty(0));
      assertEquals(-1, race.board.track.placeAndCount(car));
   }

   /** The pause menu: a soft key pauses and freezes the race, resume goes on, quit saves. */
   @Test
   public void pauseResumeAndQuit() throws Exception {
      RaceScreen3 race = play();
      SantaPlayer car = race.board.getCar(0);
      DR.m_pCanvas.keyPressed(-7);
      assertEquals(25, GameView.state);
      assertTrue(DR.m_pCanvas.getMenuScreen() instanceof KeyMap);
      int clock = car.getTotalCount();
      Thread.sleep(500);
      assertEquals(clock, car.getTotalCount());
      // the first item resumes
      MidletRunner.Condition racing = new MidletRunner.Condition() {
         public boolean holds() {
            return GameView.state == 24;
         }
      };
      assertTrue(MidletRunner.holdUntil(-5, racing));
      // hiding the MIDlet, as an incoming call does, pauses too
      DR.m_pCanvas.hideNotify();
      assertEquals(25, GameView.state);
      assertTrue(MidletRunner.holdUntil(-5, racing));
      // a tap in the top-right corner pauses too; the fourth item quits to the menu
      DR.m_pCanvas.pointerPressed(630, 10);
      DR.m_pCanvas.pointerReleased(630, 10);
      assertEquals(25, GameView.state);
      try {
         RecordStore.deleteRecordStore("DR");
      } catch (Exception e) {
      }
      for (int i = 0; i < 3; i++)
         menuKey(-2);
      // set once the race's last frame has surely ended
      GameView.lives = 12345;
      assertTrue(MidletRunner.holdUntil(-5, new MidletRunner.Condition() {
         public boolean holds() {
            return DR.m_pCanvas.getMenuScreen() instanceof GameScreen;
         }
      }));
      assertEquals(12345, GameState.highScore);
      assertEquals(1, RecordStore.openRecordStore("DR", false).getNumRecords());
   }
}
