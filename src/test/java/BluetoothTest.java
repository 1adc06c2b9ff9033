import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The two-phone race over BlueCove's emulated radio (EmuServer, a child JVM): this JVM joins, the
 * host runs in a child JVM on the same class path (GameView.state is static, one race per JVM).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {

   private static Process radio;
   private static String port;

   @BeforeClass
   public static void startRadio() throws Exception {
      // a port of its own, so runs at the same time do not share a radio
      java.net.ServerSocket free = new java.net.ServerSocket(0);
      // Port 0 lets the system pick a free port. The socket is closed so the emulator child can
      // bind that number.
      port = String.valueOf(free.getLocalPort());
      free.close();
      // These are set in this JVM before any Bluetooth use, so its stack joins the emulator on the
      // same port. Child JVMs get the same values as -D options.
      System.setProperty("bluecove.stack", "emulator");
      System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
      System.setProperty("bluecove.emu.rmiRegistryPort", port);
      // The radio runs as its own process, so it outlives the host child's exit.
      radio = java("com.intel.bluetooth.emu.EmuServer").start();
      // The radio gives no ready signal, so a fixed wait lets it open its registry before the
      // first device connects.
      Thread.sleep(3000);
      DR.rand = new Random();
   }

   @AfterClass
   public static void stopRadio() {
      // This ends the radio process; without it the child would run on after the tests.
      radio.destroy();
   }

   private static ProcessBuilder java(String main) {
      // Children use this JVM's java binary and class path, so they load the same classes.
      // Headless, since no window is shown.
      return new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
            "-Dbluecove.emu.rmiRegistryPort=" + port, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), main);
   }

   /** The host phone: waits for the join, then both send the ready byte; prints what it sent and got. */
   public static void main(String[] args) throws Exception {
      // The host child never runs the @BeforeClass method, so it sets its own.
      DR.rand = new Random();
      // true makes this screen the host; the test's client passes false.
      RaceScreen2 host = new RaceScreen2(null, true);
      host.applyPlayerName(); // as each frame's update does
      host.onReset();
      // The client's join brings the host to state 19 as well. The host waits longer than the
      // client so it is still there when the client joins.
      boolean joined = waitForState(19, 60000);
      // Like the client, the host moves to 17, which sends the -52 ready byte.
      GameView.state = 17;
      boolean ready = waitForAck(host, 20000);
      // This line is the host's only report to the test. Its format must match the assertion in
      // hostAndClientHandshakeThenReady.
      System.out.println("HOST " + joined + " " + ready + " " + host.names[1] + " " + Arrays.toString(GameView.kinds)
            + Arrays.toString(GameView.variants) + Arrays.toString(GameView.weights));
      // the host leaves while its radio stays up, as a phone going back to its menu
      host.onHide();
      // The host JVM stays up after leaving, so the client sees the link end rather than a dead
      // radio. System.exit then ends the JVM even if link threads still run.
      Thread.sleep(10000);
      System.exit(0);
   }

   /** A packet that the link hands over in chunks is read whole, so the next one's length is where it starts. */
   @Test
   public void aPacketInChunksIsReadWhole() throws Exception {
      RaceScreen2 screen = new RaceScreen2(null, true);
      // In state 16 the -52 byte counts as the peer's ready.
      GameView.state = 16;
      // [-53, 0], not the ready byte, then [-52], the ready byte; one byte a read
      InputStream link = new ByteArrayInputStream(new byte[] {2, 0, -53, 0, 1, 0, -52}) {
         public synchronized int read(byte[] b, int off, int len) {
            // At most one byte per read, so every packet arrives in pieces.
            return super.read(b, off, Math.min(len, 1));
         }
      };
      // One call reads one packet. The second call must find its length at byte 4, or the -52 is
      // never seen.
      screen.readState(link);
      screen.readState(link);
      // With 0 ms the flag is checked once, so readState must already have set it.
      assertTrue(waitForAck(screen, 0));
   }

   @Test
   public void clientWithNoHostShowsNoServiceFound() throws Exception {
      // Tests run in name order, so no host child exists yet when this runs.
      RaceScreen2 client = new RaceScreen2(null, false);
      client.onReset();
      long end = System.currentTimeMillis() + 40000;
      // The search has no fixed end, so this polls for up to 40 s.
      while (client.getMenuKey() != 112 && System.currentTimeMillis() < end) {
         Thread.sleep(100);
      }
      assertEquals(112, client.getMenuKey());
      assertEquals(18, GameView.state);
      client.onHide();
   }

   @Test
   public void hostAndClientHandshakeThenReady() throws Exception {
      // This class's main runs as the host in a child JVM.
      ProcessBuilder pb = java("BluetoothTest");
      pb.redirectErrorStream(true);
      Process hostPhone = pb.start();
      // The host gets a head start to offer its service before the client searches.
      Thread.sleep(3000);
      RaceScreen2 client = new RaceScreen2(null, false);
      client.applyPlayerName();
      client.onReset();
      assertTrue(waitForState(19, 40000));
      assertEquals(117, client.getMenuKey());
      assertEquals("PLAYER1", client.names[1]);
      GameView.state = 17;
      assertTrue(waitForAck(client, 20000));
      // the host closes its link: the client's link ends and its screen shows the peer leaving
      assertTrue(waitForFlag(client, "showWin", 8000));
      String hostLine = null;
      // Output is read to its end, which comes only when the host exits. Reading before waitFor
      // keeps the child from blocking on a full pipe.
      BufferedReader out = new BufferedReader(new InputStreamReader(hostPhone.getInputStream()));
      for (String line; (line = out.readLine()) != null;) {
         if (line.startsWith("HOST ")) {
            hostLine = line;
         }
      }
      hostPhone.waitFor();
      // Each side holds the other's name: the host sees PLAYER2, the client PLAYER1. Both must
      // hold the same board arrays.
      assertEquals("HOST true true PLAYER2 " + Arrays.toString(GameView.kinds) + Arrays.toString(GameView.variants)
            + Arrays.toString(GameView.weights), hostLine);
      assertEquals(GameView.boardSize, GameView.kinds.length);
      client.onHide();
   }

   private static boolean waitForState(int state, long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      while (GameView.state != state && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      return GameView.state == state;
   }

   /** After the -52 byte went out (17 -> 16) the peer's -52 sets ackReceived, which update turns into the race state. */
   private static boolean waitForAck(RaceScreen2 screen, long millis) throws Exception {
      return waitForFlag(screen, "ackReceived", millis);
   }

   /** Waits until the screen's boolean field is set, which the link's thread does. */
   private static boolean waitForFlag(RaceScreen2 screen, String name, long millis) throws Exception {
      // setAccessible lets the test read the field whatever its access.
      java.lang.reflect.Field flag = RaceScreen2.class.getDeclaredField(name);
      flag.setAccessible(true);
      long end = System.currentTimeMillis() + millis;
      while (!flag.getBoolean(screen) && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      return flag.getBoolean(screen);
   }
}
