import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Global UI state: screen size, fonts, the text table, key mapping and the drawing helpers, plus
 * a few values the game classes share through it.
 */
public final class Display2 {
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   public static int headerHeight = 0;
   // All fonts share one char table, so any encoded text can be drawn with any of them.
   public static TextRenderer font = null;
   public static TextRenderer mainFont = null;
   public static TextRenderer smallFont = null;
   public static TextRenderer largeFont = null;
   public static TextRenderer messageFont = null;
   public static TextRenderer moneyFont = null;
   // Codes above this are measured and drawn as a space.
   public static int spaceLimit = 127;
   /**
    * Total size of the text table.
    */
   public static int textCount = 300;
   // Texts from optionTextBase up are set at run time by setOption.
   public static int optionTextBase = 250;
   public static String[] imagePaths = {"/images/radio.png", "/images/radio_on.png"};
   public static String[] checkboxImagePaths = {"/images/check.png", "/images/check_on.png"};
   // One row per carrier: prompt text, code, destination.
   public static String[][] carrierTable = {{"", "", ""}, {"", "", ""}, {"", "", ""}};
   public static Integer textureUnits = null;
   public static float fadeAmount = 0.0F;
   public static int adProgress = 0;
   public static int adThreshold = 0;
   public static float tolerance = 1.0F;
   public static float nearRadius = 1.0F;
   public static float pickupRadius = 1.0F;
   public static float probeOffset = 0.0F;
   // Shared plane that surface lookups reset and return.
   public static Plane plane = new Plane(0.0F, 0.0F, -1.0F, 0.0F);
   private static MainGameCanvas canvas = null;
   private static StringTable strings = null;

   private Display2() {
   }

   public static void init(MainGameCanvas mainGameCanvas) {
      // Must be set before the key helpers run, since they call into the canvas.
      canvas = mainGameCanvas;
      // The saved settings and progress, before the fonts take their rotation and the menus read them.
      GameState.loadState();

      // If a font file fails, that font and every font after it stay null, and the stack trace is
      // printed.
      try {
         CharCodeTable table = new CharCodeTable("/fonts/chars.bin");
         font = new TextRenderer("/fonts/font.bin", table, 0, 0);
         mainFont = new TextRenderer("/fonts/main.bin", table, 0, 0);
         smallFont = new TextRenderer("/fonts/small.bin", table, 0, 0);
         largeFont = new TextRenderer("/fonts/large.bin", table, 0, 0);
         messageFont = new TextRenderer("/fonts/message.bin", table, 0, 0);
         moneyFont = new TextRenderer("/fonts/money.bin", table, 0, 0);
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Built after the fonts because it takes the default font, which is null if loading failed.
      strings = new StringTable("/ui/text.txt", font);
      HudOverlay.init();
   }

   public static void setScreenSize(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }

   /**
    * Calling this before init throws a NullPointerException.
    */
   public static byte[] getText(int id) {
      return strings.getEntry(id);
   }

   public static void setOption(int index, String text) {
      // Option index 0 maps to text 250, so setOption(3, s) replaces text 253.
      strings.setEntry(optionTextBase + index, text);
   }

   public static TextRenderer selectFont(boolean highlight) {
      return highlight ? mainFont : font;
   }

   /**
    * Taps on the soft-key corners arrive as -202 and -203 and count as the left and right soft
    * keys (-6, -7); every other code is returned as it is.
    */
   public static int keyAction(int keyCode) {
      if (keyCode == -202) {
         return -6;
      }
      if (keyCode == -203) {
         return -7;
      }
      return keyCode;
   }

   // Codes that are no key (the -202 taps, Integer.MAX_VALUE for none) have no game action.
   public static int gameAction(int keyCode) {
      try {
         // MIDP throws IllegalArgumentException for a code that is not a valid key.
         return canvas.getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
         return 0;
      }
   }

   public static int fireKey() {
      return canvas.getKeyCode(Canvas.FIRE);
   }

   public static int upKey() {
      return canvas.getKeyCode(Canvas.UP);
   }

   public static int leftKey() {
      return canvas.getKeyCode(Canvas.LEFT);
   }

   public static int rightKey() {
      return canvas.getKeyCode(Canvas.RIGHT);
   }

   // Keypad keys (digits, '*', '#') go through multi-tap instead of being typed as they are.
   public static boolean isSpecialKey(int keyCode) {
      // Compared as characters: '0' to '9' are codes 48 to 57, '*' is 42 and '#' is 35.
      return keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#';
   }

   /**
    * Name of the key bound to a control: a key code is shown as its character, a game action by
    * the name of the key that gives it.
    */
   public static String mapSlotValue(int value) {
      // Integer.MAX_VALUE marks an unbound control.
      if (value == Integer.MAX_VALUE) {
         return "";
      }
      // Values from 32 up are printable key codes. Smaller values are taken as game actions and
      // mapped to their key.
      if (value >= 32) {
         return String.valueOf((char)value);
      }
      return canvas.getKeyName(canvas.getKeyCode(value));
   }

   /**
    * Fills the rectangle with a gradient from the first colour to the second, top to bottom when
    * vertical, otherwise left to right.
    */
   public static void drawButton(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, boolean vertical) {
      // One colour step per pixel row, or per column when horizontal. Zero steps draw nothing and
      // avoid dividing by zero.
      int steps = vertical ? height : width;

      for (int i = 0; i < steps; ++i) {
         // Weighted blend. From red 255 to 0 over 4 steps gives 255, 191, 127, 63, so the last
         // line stops short of toColor.
         int red = ((fromColor >> 16 & 255) * (steps - i) + (toColor >> 16 & 255) * i) / steps;
         int green = ((fromColor >> 8 & 255) * (steps - i) + (toColor >> 8 & 255) * i) / steps;
         int blue = ((fromColor & 255) * (steps - i) + (toColor & 255) * i) / steps;
         g.setColor(red, green, blue);
         if (vertical) {
            g.fillRect(x, y + i, width, 1);
         } else {
            g.fillRect(x + i, y, 1, height);
         }
      }
   }

   // degrees is 0, 90, 180 or 270.
   public static Image rotateImage(Image image, int degrees) {
      if (degrees == 90) {
         // Sprite rotations turn clockwise. For 90 and 270 the new image has width and height
         // swapped.
         return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90);
      }
      if (degrees == 180) {
         return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT180);
      }
      if (degrees == 270) {
         return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT270);
      }
      // Any other angle returns the same image, unrotated.
      return image;
   }

   // The offset (x, y) turned by quarterTurns quarters, in TrigMath's quadrant convention.
   public static float rotateOffsetX(int quarterTurns, float x, float y) {
      // Wraps negative turns into 0 to 3: -1 becomes 3, and 5 becomes 1.
      int quadrant = (quarterTurns % 4 + 4) % 4;
      // The usual rotation x cos - y sin, with exact signs for quarter turns.
      return x * TrigMath.cosSignOfQuadrant(quadrant) - y * TrigMath.sinSignOfQuadrant(quadrant);
   }

   public static float rotateOffsetY(int quarterTurns, float x, float y) {
      int quadrant = (quarterTurns % 4 + 4) % 4;
      return x * TrigMath.sinSignOfQuadrant(quadrant) + y * TrigMath.cosSignOfQuadrant(quadrant);
   }

   // Sends the premium SMS that buys the game; true only when the purchase went through.
   public static boolean checkSmsCode(String code, String destination) {
      // The result comes straight from BillingService.
      return BillingService.sendPremiumSms(code, destination);
   }
}
