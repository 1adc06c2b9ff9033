import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The single race that Play starts: map sp00.map, RaceScreen3, KeyMap as the pause menu. */
public class RaceTest {

   /** Play, drive with the keys past the countdown, then the clock runs out into the results. */
   @Test
   public void raceRunsFromPlayToTheResults() throws Exception {
      final RaceScreen3 race = MidletRunner.play();
      assertEquals("sp00.map", GameView.currentLevel);
      final SantaPlayer car = race.board.getCar(0);
      // The start position is kept so the drive below can be measured.
      final float startY = car.getBody().getPositionY();
      // after the 3 s countdown the clock runs and the car drives on; the race clock adds whole
      // milliseconds per frame (FrameTimer), so on a busy machine it runs slower than the wall clock
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            // Both are needed: the clock past 1 s and 40 units of travel, so the countdown is over
            // and the car moves.
            return car.getTotalCount() > 1000 && car.getBody().getPositionY() > startY + 40.0F;
         }
      }, 30000));
      // a steering key turns the car
      DR.m_pCanvas.keyPressed(-4);
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return Math.abs(car.getBody().getRotation()) > 0.05F;
         }
      }, 10000));
      // Released so the steering does not carry into the rest of the race.
      DR.m_pCanvas.keyReleased(-4);
      assertTrue(GameView.distanceScore > 0);
      // turned, the HUD lays out and turns its images again
      final Compression hud = race.renderer;
      // Orientation is put back in finally so later tests start unturned.
      GameState.setOrientation(1);
      try {
         assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
            public boolean holds() {
               try {
                  return ((Integer) MidletRunner.field(Compression.class, hud, "lastAngle")) == 90;
               } catch (Exception e) {
                  throw new RuntimeException(e);
               }
            }
         }, 5000));
         // Only 500 ms of race clock remain, so the results (27) come soon.
         race.timeLimit = car.getTotalCount() + 500;
         assertTrue(MidletRunner.waitForState(27));
         assertTrue(car.isFinished());
         // turned, the results draw each stat into a strip that is cleared first
         assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
            public boolean holds() {
               return race.rotatedRow != null;
            }
         }, 5000));
         // One black pixel is drawn into the strip. It turns white (-1, that is 0xFFFFFFFF) only
         // when the results clear the strip again.
         Graphics strip = race.rotatedRow.getGraphics();
         strip.setColor(0);
         strip.fillRect(0, 0, 1, 1);
         final int[] pixel = new int[1];
         assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
            public boolean holds() {
               race.rotatedRow.getRGB(pixel, 0, 1, 0, 0, 1, 1);
               return pixel[0] == -1;
            }
         }, 5000));
      } finally {
         GameState.setOrientation(0);
      }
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
      RaceScreen3 race = MidletRunner.play();
      // Paused (25), so race frames do not move the car during the checks.
      DR.m_pCanvas.keyPressed(-6);
      assertEquals(25, GameView.state);
      SantaPlayer car = race.board.getCar(0);
      Tile tile = race.board.track.getOrCreateCell(0, 6);
      assertEquals(3, tile.getSlotCount());
      // drawing the tile places its pickups, as the race does before the car gets there
      tile.render(DR.m_pCanvas.getRenderer(), new SantaPlayer[] {car});
      // the first pickup row of tile 6 lies a third of a tile before its centre
      float y = 6 * TrackTile.tileSpan - TrackTile.tileSpan / 3.0F;
      // Two placements, so the car's path runs across the row from -tileScale to +tileScale.
      car.getBody().setPosition(-TrackTile.tileScale, y, 0.0F);
      car.getBody().setPosition(TrackTile.tileScale, y, 0.0F);
      // The first count takes the pickup and empties slot 0. The second finds nothing and gives
      // -1.
      assertTrue(race.board.track.placeAndCount(car) >= 0);
      assertTrue(tile.isSlotEmpty(0));
      assertEquals(-1, race.board.track.placeAndCount(car));
   }

   /** Frames drawn in a turned orientation between the soft key's state 25 and its pause menu. */
   @Test
   public void turnedPauseKeepsDrawing() throws Exception {
      MidletRunner.play();
      Field shown = MainGameCanvas.class.getDeclaredField("pauseMenuShown");
      shown.setAccessible(true);
      // The test starts as if the pause menu was not yet shown.
      shown.set(DR.m_pCanvas, false);
      PrintStream out = System.out;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      // Output is captured to check that no sceneImage line is printed, and restored in finally.
      System.setOut(new PrintStream(log, true));
      GameState.setOrientation(1);
      try {
         // GameView.onKey sets state 25, then shows the pause menu
         GameView.state = 25;
         // Half a second of turned frames in state 25 before the menu, the window under test.
         Thread.sleep(500);
         DR.m_pCanvas.showPauseMenu();
         assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
            public boolean holds() {
               try {
                  // The menu is in place once drawingLocked is false.
                  return !(Boolean) MidletRunner.field(MainGameCanvas.class, DR.m_pCanvas, "drawingLocked");
               } catch (Exception e) {
                  return false;
               }
            }
         }, 2000));
      } finally {
         GameState.setOrientation(0);
         System.setOut(out);
      }
      assertFalse(log.toString(), log.toString().contains("sceneImage"));
   }

   /** The pause menu: a soft key pauses and freezes the race, resume goes on, quit saves. */
   @Test
   public void pauseResumeAndQuit() throws Exception {
      RaceScreen3 race = MidletRunner.play();
      SantaPlayer car = race.board.getCar(0);
      DR.m_pCanvas.keyPressed(-7);
      assertEquals(25, GameView.state);
      assertTrue(DR.m_pCanvas.getMenuScreen() instanceof KeyMap);
      // The race clock must not move during 500 ms of pause.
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
         // The store is deleted so one record afterwards shows that quitting wrote it.
         RecordStore.deleteRecordStore("DR");
      } catch (Exception e) {
      }
      // Three downs reach the fourth item.
      for (int i = 0; i < 3; i++)
         MidletRunner.press(-2);
      // set once the race's last frame has surely ended
      GameView.totalScore = 12345;
      assertTrue(MidletRunner.holdUntil(-5, new MidletRunner.Condition() {
         public boolean holds() {
            return DR.m_pCanvas.getMenuScreen() instanceof GameScreen;
         }
      }));
      assertEquals(12345, GameState.highScore);
      assertEquals(1, RecordStore.openRecordStore("DR", false).getNumRecords());
   }

   /** Two cars touching after both ended their step, the track progress, and an unloaded tile. */
   @Test
   public void raceValuesStayFinite() throws Exception {
      RaceScreen3 race = MidletRunner.play();
      DR.m_pCanvas.keyPressed(-6);
      assertEquals(25, GameView.state);
      Car a = new Car(Assets.textures, ResourceArchive.open("/cars/car2"), 2, race.board.track, 0);
      Car b = new Car(Assets.textures, ResourceArchive.open("/cars/car3"), 3, race.board.track, 0);
      a.getBody().setPosition(0.0F, 100.0F, 0.0F);
      // 0.5 apart the two cars overlap, so collidesWith must report a touch.
      b.getBody().setPosition(0.5F, 100.0F, 0.0F);
      // The bodies' positions are synced into the cars before the test.
      a.syncBodyPosition();
      b.syncBodyPosition();
      assertTrue(a.collidesWith(b, true));
      assertFalse(Float.isNaN(a.getBody().getVelocity().getX()));
      assertFalse(Float.isNaN(b.getBody().getVelocity().getX()));
      // progress along the track, under the car and at a point of its own
      assertTrue(Math.abs(race.board.track.rayCast(race.board.getCar(0).getBody(), 0)) < 100.0F);
      assertTrue(Math.abs(race.board.track.heightAt(0.0F, 3 * TrackTile.tileSpan, true)) < 100.0F);
      TrackTile tile = new TrackTile("/tiles/1.tl");
      tile.readTileData(null);
      tile.unload();
      assertFalse(tile.isLoaded());
   }

   /** Turned to orientation 3, a touch low on the screen steers left and a high one right. */
   @Test
   public void touchSteersBothWaysTurned() throws Exception {
      RaceScreen3 race = MidletRunner.play();
      Field orientation = GameState.class.getDeclaredField("orientation");
      orientation.setAccessible(true);
      // Set by reflection and put back in finally.
      orientation.set(null, 3);
      try {
         // Turned to orientation 3: y 300 sets keys[2], y 20 sets keys[3]. The release in between
         // clears the first before the second.
         race.board.onPointerDragged(100, 300);
         boolean[] keys = (boolean[]) MidletRunner.field(RaceScreen.class, race.board, "keyStates");
         assertTrue(keys[2] && !keys[3]);
         race.board.onPointerReleased(100, 300);
         race.board.onPointerDragged(100, 20);
         assertTrue(keys[3] && !keys[2]);
         race.board.onPointerReleased(100, 20);
      } finally {
         orientation.set(null, 0);
      }
   }

   /** A level cell's kind is followed by its orientation; the score counts each kind once. */
   @Test
   public void levelStreamScoresEachCell() {
      // Four cells with kinds 1, 1, 3 and 15. The orientations 2, 5, 1 and 0 must not be read as
      // kinds, and kind 1 counts once.
      GameView.readLevelStream(new ByteArrayInputStream("1\n2\n1\n5\n3\n1\n15\n0\n".getBytes()));
      assertEquals(30, GameView.score);
   }

   /** The screen effect covers the whole screen and finishes in every mode, however often reset. */
   @Test
   public void screenEffectCoversTheScreenAndFinishes() throws Exception {
      MidletRunner.start();
      // Release first, so an effect left by an earlier test does not count.
      ParticleEffect2.release();
      for (int mode = 0; mode < 4; mode++) {
         // Two runs per mode show that reset restarts a finished effect for its full length.
         for (int run = 0; run < 2; run++) {
            ParticleEffect2.reset((byte) mode);
            int frames = 0;
            // The 100-frame cap turns an effect that never finishes into a failure instead of a
            // hang.
            while (!ParticleEffect2.isFinished() && frames < 100) {
               ParticleEffect2.update();
               frames++;
            }
            // Mode 2 takes 25 frames, the others 20.
            assertEquals(mode == 2 ? 25 : 20, frames);
         }
      }
      ParticleEffect2.reset((byte) 1);
      // the emulator's drawRGB does not clip, so the image leaves room for the extra edge cells
      Image screen = Image.createImage(660, 660);
      ParticleEffect2.render(screen.getGraphics(), 0, 0);
      int[] corner = new int[1];
      // A point near the 640 x 360 screen's bottom-right corner must be black in its low 24 bits.
      screen.getRGB(corner, 0, 1, 630, 350, 1, 1);
      assertEquals(0, corner[0] & 0xffffff);
   }

   /** A vertical direction has an angle, and a model turns about an x axis. */
   @Test
   public void anglesAndRotationsKeepEveryAxis() throws Exception {
      // x = 0 must still give an angle: atan2(1, 0) = pi / 2.
      assertEquals(Math.PI / 2, TrigMath.atan2(1.0, 0.0), 1e-9);
      Model model = new Model();
      model.rotate(90.0F, 1.0F, 0.0F, 0.0F);
      // Turning 90 degrees about x makes element 6 equal -sin 90 = -1; a turn that dropped the x
      // axis would leave it 0.
      assertEquals(-1.0F, ((float[]) MidletRunner.field(Transform.class, model.getCombinedTransform(), "m"))[6], 1e-6F);
   }
}
