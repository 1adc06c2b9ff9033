import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Online tours against the stand-in server (stubs/GameServer), reached as the HTTP proxy. */
public class TourTest {
   private static GameScreen menu;

   private static HttpServer server;

   @BeforeClass
   public static void start() throws Exception {
      server = GameServer.start(0);
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
      MidletRunner.start();
      menu = (GameScreen) DR.m_pCanvas.getMenuScreen();
   }

   /** Main menu → tours: update the list, choose a tour, race it, then upload the progress. */
   @Test
   public void listChoosePlayAndUpload() throws Exception {
      // Each poll presses down until Tours is focused, then fire, until a tour has been chosen.
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            if (menu.currentScreen == menu.mainMenu && !menu.toursItem.focused)
               press(-2);
            else
               press(-5);
            // tourManager stays null until the tours screen is first opened.
            return field("tourManager") != null && ((TourManager) field("tourManager")).hasSelectedTour();
         }
      }, 20000));
      TourManager tours = (TourManager) field("tourManager");
      assertEquals(3, tours.getTourCount());
      assertEquals("PREMIUM TOUR", tours.getTourLabel(1));
      assertEquals(1, tours.getTourId());
      assertEquals(3, tours.getItemCount());
      // the tour screen; back shows its menu: send results (focused), then the ranking
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            if (menu.currentScreen != field("tournamentMenu"))
               press(-5);
            return menu.currentScreen == field("tournamentMenu");
         }
      }, 10000));
      // Back opens the tour menu with "send results" focused, and fire sends them.
      press(-7);
      press(-5);
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            // message 23 (results sent) takes a key first
            ((MenuContainer) field("tournamentMenu")).setSelected(7);
            press(-5);
            return menu.currentScreen == field("rankingScreen");
         }
      }, 5000));
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            // back to the tour screen (step 2), where select starts the race
            press(field("tourStep").equals(2) ? -5 : -7);
            return GameView.state == 24 || GameView.state == 23;
         }
      }, 30000));
      // The race reads its data from the chosen tour.
      assertSame(tours, HudScreen.gameData);

      assertEquals(0, tours.submitProgress());
      assertEquals(GameState.playerId, tours.getSubName(0, 0));
      assertEquals("PLAYERS", tours.getLabel(0));
      assertEquals(1, tours.getExtra(0));
      assertFalse(tours.isExpired());
      // a line per race and per ranked player, total, bonus and three extra records
      assertEquals(3 * 2 + 2 + 3, new ScoreTable(600, tours).lineCount);
   }

   /** An ended or premium tour is refused by the server: nothing is downloaded. */
   @Test
   public void lockedTourIsNotLoaded() {
      TourManager tours = new TourManager();
      assertEquals(0, tours.fetchTours());
      assertTrue(tours.getTour(2).getSecondsLeft() < 0);
      assertFalse(tours.noneExpired());
      int tourId = tours.getTourId();
      // Both the ended tour 3 and the premium tour 2 are refused with 3.
      assertEquals(3, tours.fetchTourDetail(3));
      assertEquals(3, tours.fetchTourDetail(2));
      // A refused download keeps the tour chosen before.
      assertEquals(tourId, tours.getTourId());
   }

   /** A tour with no saved progress: the server's status check finds it current and saves it. */
   @Test
   public void statusOfATourWithNoSavedProgress() throws Exception {
      try {
         // Deleting a store that does not exist throws. That is ignored, since only its absence
         // matters.
         RecordStore.deleteRecordStore("KORa_record");
      } catch (RecordStoreException e) {
      }
      TourManager tours = new TourManager();
      tours.fetchTourDetail(1);
      assertEquals(2, tours.fetchInfo());
   }

   /** A tour list reply cut short after its count fails and keeps the list the phone had. */
   @Test
   public void cutTourListKeepsTheEarlierOne() throws Exception {
      TourManager tours = new TourManager();
      assertEquals(0, tours.fetchTours());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The reply holds "OK", a count of 2 and the first tour's id, then stops.
      out.writeByte(2);
      out.writeBytes("OK");
      out.writeByte(2);
      out.writeInt(1);
      final byte[] cut = Compression.compress(bytes.toByteArray());
      HttpServer cutting = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      cutting.createContext("/", exchange -> {
         exchange.sendResponseHeaders(200, cut.length);
         exchange.getResponseBody().write(cut);
         exchange.close();
      });
      cutting.start();
      System.setProperty("http.proxyPort", "" + cutting.getAddress().getPort());
      try {
         assertEquals(1, tours.fetchTours());
      } finally {
         System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
         cutting.stop(0);
      }
      // Still the three tours from the first fetch.
      assertEquals(3, tours.getTourCount());
      assertEquals("PREMIUM TOUR", tours.getTourLabel(1));
   }

   /** The account actions wait for the server's answer: create, log out, log in, refusals. */
   @Test
   public void accountRoundTrip() {
      TourManager tours = new TourManager();
      // the tour download gives the phone its device id, which the server keeps the login under
      tours.fetchTourDetail(1);
      assertEquals(0, tours.register("RUDOLF", "snow"));
      assertTrue(TourManager.userId > 0);
      assertEquals("RUDOLF", TourManager.userName);
      assertEquals(1, tours.register("RUDOLF", "other"));
      assertEquals(0, tours.logOut());
      assertEquals(-1, TourManager.userId);
      assertEquals(2, tours.logIn("RUDOLF", "sleet"));
      assertEquals(1, tours.logIn("DASHER", "snow"));
      // A failed log in leaves no account logged in.
      assertEquals(-1, TourManager.userId);
      assertEquals(0, tours.logIn("RUDOLF", "snow"));
      assertEquals("RUDOLF", TourManager.userName);
      assertEquals(2, tours.changePassword("DASHER", "ice"));
      assertEquals(0, tours.changePassword("RUDOLF", "ice"));
   }

   private static void press(int key) {
      DR.m_pCanvas.keyPressed(key);
      // The pauses let the game loop, on its own thread, see the key down and then up.
      pause();
      DR.m_pCanvas.keyReleased(key);
      pause();
   }

   private static void pause() {
      try {
         Thread.sleep(150);
      } catch (InterruptedException e) {
      }
   }

   private static Object field(String name) {
      try {
         // The GameScreen fields are private, so they are read by reflection.
         Field f = GameScreen.class.getDeclaredField(name);
         f.setAccessible(true);
         return f.get(menu);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }
}
