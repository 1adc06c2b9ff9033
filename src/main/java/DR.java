/*
 * MIDlet entry point that puts a VservManager ad in front of the game. startApp shows the start ad
 * until VservManager.startMainApp is set; after that it calls startMainApp, which builds the
 * Display and MainGameCanvas on first entry and only pauses the game on later entries. The canvas,
 * display, MIDlet and Random are kept in static fields for other classes. Both exit paths,
 * destroyApp and die, rebuild the ad configuration and show the end ad. The vibration helpers act
 * only while the vibration level is above zero.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class DR extends MIDlet implements CommandListener {
   public static MainGameCanvas m_pCanvas = null;
   public static Display m_pDisplay = null;
   public static MIDlet self = null;
   public static Random rand = null;
   /**
    * Rebuilt before each VservManager call, so each ad sees only the keys set at that call.
    */
   static Hashtable configHashTable;
   /**
    * Stops a second start ad from being shown if startApp runs again while the first is still up.
    */
   static boolean isStartInstanceRunning;

   public void startMainApp() {
      // The display exists only after a first successful start, so a non-null display means this
      // is a resume.
      if (m_pDisplay != null) {
         m_pCanvas.pauseGame();
      } else {
         try {
            // getAppProperty returns null when the property is absent; the resulting exception is
            // caught below and the flag falls back to false.
            String labels = getAppProperty("rotate_labels");
            GameState.adsLoaded = labels.compareTo("true") == 0;
         } catch(Exception e) {
            GameState.adsLoaded = false;
         }

         self = this;
         rand = new Random();
         m_pDisplay = Display.getDisplay(this);
         m_pCanvas = new MainGameCanvas();
         m_pCanvas.startGame();
         m_pCanvas.setCommandListener(this);
         m_pDisplay.setCurrent(m_pCanvas);
      }
   }

   public void pauseMainApp() {
      m_pCanvas.pauseGame();
   }

   public void destroyApp(boolean unconditional) {
      // While the start ad shows there is no canvas yet and no state loaded to save over.
      if (m_pCanvas != null) {
         // State is saved before the canvas stops.
         GameState.saveState();
         m_pCanvas.stopGame();
      }
      configHashTable = new Hashtable();
      configHashTable.put("staticAdOnlyOnFailure", "false");
      configHashTable.put("zoneId", "YOUR_ZONE_ID");
      configHashTable.put("viewMandatory", "true");
      configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
      configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
      configHashTable.put("staticAdPosition", "0");
      configHashTable.put("staticAdTemplate", "staticAd_end.txt");
      configHashTable.put("showAds", "true");
      (new VservManager(this, configHashTable)).showAtEnd();
   }

   public void constructorMainApp() {
   }

   public void commandAction(Command command, Displayable displayable) {
   }

   protected void startApp() {
      // The platform calls startApp again after the ad, and again after each pause; once the flag
      // is set, every such call goes to startMainApp.
      if (VservManager.startMainApp) {
         startMainApp();
      } else {
         if (isStartInstanceRunning) {
            return;
         }

         isStartInstanceRunning = true;
         configHashTable = new Hashtable();
         configHashTable.put("staticAdOnlyOnFailure", "false");
         configHashTable.put("staticAdTemplate", "staticAd_start.txt");
         configHashTable.put("zoneId", "YOUR_ZONE_ID");
         configHashTable.put("viewMandatory", "true");
         configHashTable.put("staticAdPosition", "0");
         configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
         configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
         configHashTable.put("showAds", "true");
         (new VservManager(this, configHashTable)).showAtStart();
      }

   }

   /**
    * Unlike destroyApp, this path does not save state or stop the canvas. It needs self, which is
    * set only in startMainApp.
    */
   public static void die() {
      configHashTable = new Hashtable();
      configHashTable.put("staticAdOnlyOnFailure", "false");
      configHashTable.put("zoneId", "YOUR_ZONE_ID");
      configHashTable.put("viewMandatory", "true");
      configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
      configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
      configHashTable.put("staticAdPosition", "0");
      configHashTable.put("staticAdTemplate", "staticAd_end.txt");
      configHashTable.put("showAds", "true");
      (new VservManager(self, configHashTable)).showAtEnd();
   }

   /**
    * Vibrates only while vibration is on, then sleeps 30 ms so back-to-back calls do not
    * merge into one pulse.
    */
   public static void buzz() {
      if(GameState.getVibrationLevel() > 0) {
         // A 15 ms pulse.
         m_pDisplay.vibrate(15);

         try {
            Thread.sleep(30L);
            Thread.yield();
         } catch(Exception e) {
            ;
         }
      }

   }

   /**
    * Same 15 ms pulse without the sleep, for callers that must not block.
    */
   public static void buzzNoPause() {
      if(GameState.getVibrationLevel() > 0) {
         m_pDisplay.vibrate(15);
      }

   }

   public void pauseApp() {
      // Before the main app starts, m_pCanvas may still be null, so pause is ignored.
      if (VservManager.startMainApp) {
         pauseMainApp();
      }

   }
}
