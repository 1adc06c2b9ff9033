import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The purchase and unlock paths: the billing stand-in answers unpaid, so nothing is granted. */
public class PurchaseTest {
   private static MainGameCanvas canvas;

   @BeforeClass
   public static void start() throws Exception {
      // the code's own URLs reach the stand-in server, which acts as the HTTP proxy
      System.setProperty("http.proxyHost", "127.0.0.1");
      // Port 0 takes a free port. The proxy properties must be set before the game's first HTTP
      // connection.
      System.setProperty("http.proxyPort", "" + GameServer.start(0).getAddress().getPort());
      MidletRunner.start();
      canvas = DR.m_pCanvas;
      // the menu is built on the game's thread after the canvas shows
      MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return canvas.getMenuScreen() instanceof GameScreen;
         }
      }, 20000);
   }

   @After
   public void clear() throws Exception {
      // The answer, the message queue and the retry flag are reset after each test, since test
      // order is not fixed here.
      BillingService.paid = false;
      GameScreen2.reset();
      Field retry = MainGameCanvas.class.getDeclaredField("smsRetryPending");
      retry.setAccessible(true);
      retry.set(canvas, false);
   }

   // The code at the head of the message queue, or -1 when none is queued.
   private static int shownCode() throws Exception {
      // An empty queue gives -1 rather than a stale code at entryHead.
      return (Integer) MidletRunner.field(GameScreen2.class, null, "entryCount") == 0 ? -1
            : ((int[]) MidletRunner.field(GameScreen2.class, null, "entryCodes"))[(Integer) MidletRunner.field(GameScreen2.class, null, "entryHead")];
   }

   // Starts the SMS purchase, dismisses the carrier prompt and waits for the confirm question.
   private static void startSms(String smsc) throws Exception {
      // The message centre picks the path; a different one is answered with 66 and no pending SMS.
      System.setProperty("wireless.messaging.sms.smsc", smsc);
      canvas.startSmsVerification();
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            // Fire is pressed only while a prompt shows, so the confirm question itself is left
            // unanswered.
            if (GameScreen2.isBusy()) {
               canvas.keyPressed(-5);
            }
            return asked();
         }
      }, 5000));
   }

   // The game's thread has queued the SMS question (67, or 69 after a payment).
   private static boolean asked() {
      try {
         // True once smsConfirmPending is false. A failed read gives false, so polling goes on.
         return !(Boolean) MidletRunner.field(MainGameCanvas.class, canvas, "smsConfirmPending");
      } catch (Exception e) {
         return false;
      }
   }

   private static void assertNothingGranted() {
      assertFalse(GameState.hasPurchased);
      assertFalse(GameState.premiumUnlocked);
   }

   @Test
   public void unpaidSmsIsRefused() throws Exception {
      startSms("+420603052000");
      // This press answers the confirm question.
      canvas.keyPressed(-5);
      assertEquals(72, shownCode());
      assertFalse((Boolean) MidletRunner.field(MainGameCanvas.class, canvas, "smsPending"));
      assertNothingGranted();
      // the refusal fits its panel, so a key dismisses it and the menu is back
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         // Fire is pressed each poll until no message is busy.
         public boolean holds() {
            canvas.keyPressed(-5);
            return !GameScreen2.isBusy();
         }
      }, 5000));
   }

   @Test
   public void paidAnswerReachesPaidBranch() throws Exception {
      BillingService.paid = true;
      startSms("+48601000310");
      canvas.keyPressed(-5);
      assertEquals(68, shownCode());
      // The reference sent with the payment is the player's name.
      assertEquals(MidletRunner.field(MainGameCanvas.class, canvas, "smsReference"), MidletRunner.field(GameState.class, null, "playerName"));
      // The queue is cleared so the next question can be seen.
      GameScreen2.reset();
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return asked();
         }
      }, 5000));
      // Device info is emptied so the wait below sees the server's reply fill it.
      GameState.setDeviceInfo("");
      canvas.keyPressed(-5);
      // the second confirm sends ?a=ca: the server's reply names the device and grants nothing
      assertEquals(15, shownCode());
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return GameState.getDeviceInfo().length() > 0;
         }
      }, 5000));
      assertNothingGranted();
   }

   @Test
   public void otherSmsCentreShowsMessage66() throws Exception {
      System.setProperty("wireless.messaging.sms.smsc", "+44700000000");
      canvas.startSmsVerification();
      // startSmsVerification queues 66 before it returns, so no wait is needed.
      assertEquals(66, shownCode());
      assertFalse((Boolean) MidletRunner.field(MainGameCanvas.class, canvas, "smsPending"));
   }

   @Test
   public void unlockCodeGrantsNothing() throws Exception {
      canvas.handleSmsCode("1234");
      assertEquals(15, shownCode());
      assertNothingGranted();
   }

   @Test
   public void smsOfferGrantsNothing() throws Exception {
      System.setProperty("wireless.messaging.sms.smsc", "+420603052000");
      canvas.sendSmsReport("offer");
      // -1000: the server's own text, here its refusal
      assertEquals(-1000, shownCode());
      assertFalse((Boolean) MidletRunner.field(MainGameCanvas.class, canvas, "smsPending"));
      assertNothingGranted();
   }

   @Test
   public void payLinkGoesToTheBrowser() throws Exception {
      // StringBuffer, since the listener may be called on a thread other than the poll's.
      final StringBuffer seen = new StringBuffer();
      // The listener is added and never removed; the test looks for the link in what MicroEmulator
      // reports.
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable e) {
            seen.append(title).append(text);
         }
      });
      MainGameCanvas.openPaymentAds();
      assertTrue(MidletRunner.waitFor(new MidletRunner.Condition() {
         public boolean holds() {
            return seen.toString().indexOf("http://studio.example/pay") >= 0;
         }
      }, 5000));
      assertNothingGranted();
   }
}
