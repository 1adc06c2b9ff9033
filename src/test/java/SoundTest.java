/*
 * Tests the sound worker's choice of player and its vibration, with MicroEmulator's device wrapped
 * so every vibrate call is counted. The counter is static and shared by the tests, so each test
 * compares it with a count taken just before. The tests set volume, sound mode and vibration level
 * in GameState before starting the worker, and wait on the worker thread by polling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest {

   private static int vibrations;

   @BeforeClass
   public static void startGame() throws Exception {
      MidletRunner.start();
      // counts the phone's vibrations; everything else goes to MicroEmulator's own device
      final Device device = DeviceFactory.getDevice();
      // The dynamic proxy implements only the Device interface. It forwards every call by
      // reflection to the device it replaces, and counts a call named "vibrate" before forwarding
      // it.
      DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
            new InvocationHandler() {
               public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                  if (method.getName().equals("vibrate")) {
                     vibrations++;
                  }
                  return method.invoke(device, args);
               }
            }));
   }

   private static boolean waitFor(MidletRunner.Condition condition) throws InterruptedException {
      // the first MIDI player opens Java's synthesizer: seconds on a busy machine
      return MidletRunner.waitFor(condition, 20000);
   }

   @Test
   public void raceSoundsPlayThroughTheChosenBackEnd() throws Exception {
      // Volume 2 and mode 2 ask for music only; vibration level 2 feeds the crash vibration below.
      GameState.setSoundVolume(2);
      GameState.setSoundMode(2);
      GameState.setVibrationLevel(2);
      SoundPlayer.start();
      // music only: the worker plays the theme through SoundPlayer3 (soundBackend 0)
      assertTrue("theme playing", waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return SoundPlayer3.getPriority() == 100 && SoundPlayer3.currentPlayer != null
                  && SoundPlayer3.currentPlayer.getState() == Player.STARTED;
         }
      }));
      // The theme player is kept so its state can still be checked after the back end drops it.
      final Player theme = SoundPlayer3.currentPlayer;
      SoundPlayer.pauseMusic();
      assertTrue("paused", waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return theme.getState() != Player.STARTED;
         }
      }));
      SoundPlayer.resumeMusic();
      // This is checked without waiting, so resumeMusic must have restarted the player before it
      // returned.
      assertEquals(Player.STARTED, theme.getState());
      // all effects: the countdown event asks for an AMR effect, which the host answers with null
      GameState.setSoundMode(1);
      SoundPlayer.setPendingSound(1);
      assertTrue("effect replaced the theme", waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return SoundPlayer3.currentPlayer == null && theme.getState() != Player.STARTED;
         }
      }));
      // the worker lives on: a crash still vibrates
      final int before = vibrations;
      // The vibration lasts 50 ms per level: at level 2 that is 100 ms.
      SoundPlayer.setVibrateMs(50 * GameState.getVibrationLevel());
      assertTrue("vibrated", waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return vibrations > before;
         }
      }));
   }

   @Test
   public void soundOffPlaysNothing() throws Exception {
      GameState.setSoundVolume(0);
      GameState.setSoundMode(2);
      SoundPlayer.start();
      SoundPlayer.setPendingSound(1);
      // Half a second gives the worker time to act on the pending sound before the checks.
      Thread.sleep(500);
      assertNull(SoundPlayer3.currentPlayer);
      // A priority of -1 here, together with a null player, shows nothing was played.
      assertEquals(-1, SoundPlayer3.getPriority());
   }

   @Test
   public void vibrationOffNeverVibrates() throws Exception {
      GameState.setVibrationLevel(0);
      int before = vibrations;
      DR.buzz();
      DR.buzzNoPause();
      SoundPlayer.start();
      // At level 0 this asks for 0 ms, so even the worker's vibration path must not call vibrate.
      SoundPlayer.setVibrateMs(50 * GameState.getVibrationLevel());
      Thread.sleep(300);
      assertEquals(before, vibrations);
      GameState.setVibrationLevel(2);
      DR.buzz();
      // At level 2, buzz vibrates on the calling thread, so the count rises by exactly one without
      // waiting.
      assertEquals(before + 1, vibrations);
   }
}
