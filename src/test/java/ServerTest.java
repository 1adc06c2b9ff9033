/*
 * Runs the game's network requests against a local GameServer started on a free port. The JVM's
 * HTTP proxy properties send the game's own URLs to that server. The server and the midlet start
 * once for the class, so the tests share the server's in-memory data, static GameState fields,
 * ScoreClient.statusMessage and the "DR_map" record store. Replies arrive on background threads,
 * so the tests poll with MidletRunner.waitFor for up to 10 seconds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The game's server requests against the stand-in (stubs/GameServer). The code's own URLs reach it
 * with the stand-in acting as the HTTP proxy, so no port 80 and no hosts file are needed here.
 */
public class ServerTest {
   private static HttpServer server;

   @BeforeClass
   public static void start() throws Exception {
      // Port 0 lets the system pick a free port; getAddress().getPort() reads the chosen port back
      // for the proxy settings.
      server = GameServer.start(0);
      proxy(server.getAddress().getPort());
      MidletRunner.start();
   }

   private static void proxy(int port) {
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", "" + port);
   }

   @Test
   public void submitScoreAppliesTheReply() throws Exception {
      GameState.setDeviceInfo("");
      GameView.totalScore = 4321;
      DR.m_pCanvas.submitScore();
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            // The server's ranking text includes the uploaded best, so seeing 4321 here shows the
            // reply was read and applied.
            return ScoreClient.statusMessage.indexOf("4321") >= 0;
         }
      }, 10000));
      assertTrue(GameState.getDeviceInfo().startsWith("DR-"));
      // the uploaded best is the saved high score the main menu shows
      assertEquals(4321, GameState.highScore);
      assertTrue(GameState.isAchievementUnlocked(7));
      assertEquals(ScoreClient.statusMessage, GameState.overallRanking);
   }

   /** The trophy info text follows the status message, also to one of the same length. */
   @Test
   public void statusTextFollowsTheMessage() {
      ScoreClient.statusMessage = "Rank 12";
      LocalizedTextBlock text = new LocalizedTextBlock(600);
      ScoreClient.statusMessage = "Rank 13";
      // A first read comes before the compared one, so the check also covers a line that was
      // already fetched once.
      text.getLine(0);
      assertEquals("Rank 13", Display2.font.bytesToString(text.getLine(0)));
   }

   @Test
   public void profileListAndDownload() {
      ScoreClient profiles = new ScoreClient();
      // Root words keep the server's group order, Touch phones then Keypad phones, so index 1 is
      // the keypad group.
      assertEquals("Keypad phones", profiles.getRootWords()[1]);
      assertEquals("640x360 keys", profiles.getChildren(1)[0]);
      assertTrue(profiles.applyProfile(0));
      // Index 0 here applies profile 21, whose settings bytes hold sound backend 2 at position 15
      // and hasPurchased 0 at position 8.
      assertEquals(2, GameState.getSoundBackend());
      assertFalse(GameState.hasPurchased);
   }

   @Test
   public void unlockCodeIsRefused() throws Exception {
      GameState.setDeviceInfo("");
      // The code goes to /m.php?a=a, which never accepts one, so the call answers false and only
      // the device id comes back.
      assertFalse(GameState.submitScore("1234-5678"));
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return GameState.getDeviceInfo().length() > 0;
         }
      }, 10000));
      assertFalse(GameState.hasPurchased);
      assertFalse(GameState.premiumUnlocked);
   }

   @Test
   public void progressBackupComesBackOnRestore() throws Exception {
      byte[] saved = progress(42);
      store(saved);
      LevelMapScreen map = new LevelMapScreen(DR.m_pCanvas);
      // The upload goes to /c.php?a=u, where the server keeps the record under this device's id.
      map.uploadProgress();
      // a phone whose map store is gone: the restore adds record 1 and the map reads it
      RecordStore.deleteRecordStore("DR_map");
      map.restoreProgress();
      // A null target reads the private static field through reflection.
      assertEquals(42, MidletRunner.field(LevelMapScreen.class, null, "bestLevelNumber"));
      // The local record is overwritten with best 0, so the next restore has to replace an
      // existing record 1 rather than only add one.
      store(progress(0));
      map.restoreProgress();
      RecordStore rs = RecordStore.openRecordStore("DR_map", false);
      assertArrayEquals(saved, rs.getRecord(1));
      rs.closeRecordStore();
   }

   @Test
   public void serverDownShowsTheFailure() throws Exception {
      // Binding and then closing a socket yields a port on which nothing listens, so connections
      // through this proxy are refused.
      ServerSocket closed = new ServerSocket(0);
      proxy(closed.getLocalPort());
      closed.close();
      try {
         assertEquals(null, new ScoreClient().getRootWords());
         DR.m_pCanvas.submitScore();
         assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
            public boolean holds() {
               return ScoreClient.statusMessage.startsWith("Sorry, uploading");
            }
         }, 10000));
      } finally {
         // The finally block restores the working proxy so later tests still reach the server.
         proxy(server.getAddress().getPort());
      }
   }

   private static byte[] progress(int best) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The record is one big-endian int compressed with the game's Compression, the shape the map
      // store holds.
      new DataOutputStream(bytes).writeInt(best);
      return Compression.compress(bytes.toByteArray());
   }

   private static void store(byte[] record) throws Exception {
      RecordStore rs = RecordStore.openRecordStore("DR_map", true);
      // In an empty store, addRecord creates record id 1, so record 1 is always the one that gets
      // written.
      if (rs.getNumRecords() == 0) {
         rs.addRecord(record, 0, record.length);
      } else {
         rs.setRecord(1, record, 0, record.length);
      }
      rs.closeRecordStore();
   }
}
