/*
 * Hosts the game loop and routes work between the platform and the current screen. startGame sets
 * up the 3D renderer, Display2 and the menu, then starts a thread whose run loop ticks a frame
 * timer, counts down shared static timers, updates the active screen or GameScreen2, and draws
 * each frame through drawFrame. Key and pointer events are ignored in portrait, remapped when the
 * menu is drawn sideways, and sent to GameScreen2 or the active screen. Screen switches clear
 * activeScreen, wait 100 ms, rebuild the menu and game screen, tick the timer, then reattach. An
 * SMS check flow and score reports sent over HTTP also run here.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Graphics3D;

/**
 * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased. Implementing
 * Runnable lets this object serve as the game thread's body.
 */
public final class MainGameCanvas extends GameCanvas implements Runnable {
   /**
    * Loop flag for run. startGame sets it before starting the thread, and stopGame clears it.
    */
   private boolean running = false;
   private Renderer3D renderer = null;
   private FrameTimer frameTimer = null;
   private GameView gameScreen = null;
   private Widget menuScreen = null;
   /**
    * Receives updates, paint calls and input. It is menuScreen, gameScreen, a level map, or null
    * while a switch is in progress.
    */
   private Widget activeScreen = null;
   private Thread gameThread = null;
   /**
    * While true, run only sleeps in 2-second steps and neither updates nor draws. Screen switches
    * set it around a rebuild; run and pauseGame clear it.
    */
   private boolean skipFrame = false;
   private Graphics graphics = null;
   /**
    * While set, switches reuse the menu instead of destroying it, changeScreen skips its final
    * renderFrame, and reloadLevel and submitScore leave the high score alone.
    */
   private boolean inTransition = false;
   /**
    * Which kind of game screen was started last: 0 by startNewGame or changeScreen, 1 by
    * switchToGameScreen, 2 by switchToIntroScreen, 3 by switchToTourScreen. Mode 1 sends
    * resetAndRestart and reloadLevel down their RaceScreen2 path.
    */
   private int stateMode = 0;
   private boolean restarting = false;
   /**
    * While non-zero, normal screen drawing is skipped and a box at the top right shows text number
    * 182 plus this value. It is volatile, so a write from another thread is seen by the next
    * frame.
    */
   public static volatile int overlayFrames = 0;
   /**
    * Set during restarts and reloads; keyPressed drops every key while it is true.
    */
   private boolean switching = false;
   public static String messageText = "";
   /**
    * Seconds left for messageText. run subtracts each frame's delta and clamps at zero, and
    * drawFrame shows the text only while this is positive.
    */
   public static float messageTimer = 0.0F;
   public static String secondMessageText = "";
   /**
    * Same countdown for secondMessageText, which is drawn 40 pixels lower while the first message
    * is also visible.
    */
   public static float secondMessageTimer = 0.0F;
   public static TextRenderer messageFont = null;
   private boolean unusedFlag = false;
   /**
    * While true, the SMS flow owns input: keys go to its branch in keyPressed, and the active
    * screen's background and paint are skipped. Once smsConfirmPending is clear, presses and drags
    * are dropped and releases in the bottom corners become keys.
    */
   private boolean smsPending = false;
   /**
    * Asks run to open the next SMS prompt once GameScreen2 is not busy; run clears it after doing
    * so.
    */
   private boolean smsConfirmPending = false;
   /**
    * False for the first confirmation, which calls checkSmsCode. True for the second, which ends
    * the flow and submits the clear request.
    */
   private boolean smsRetryPending = false;
   private String smsDestination = null;
   private String smsCarrierCode = null;
   private String smsReference = null;
   /**
    * Target for a sideways menu frame. It is created with width and height swapped from the canvas
    * clip and recreated when its width no longer matches the clip height.
    */
   private Image offscreenImage = null;
   /**
    * Set by showPauseMenu. In state 25 with a non-zero orientation, it sends the 3D pass into
    * sceneImage instead of onto the frame.
    */
   private boolean pauseMenuShown = false;
   /**
    * Created once at the clip size; drawFrame copies it onto the frame rotated by 270 degrees.
    */
   private Image sceneImage = null;
   private boolean drawingLocked = false;
   /**
    * run moves progressCurrent toward progressTarget at 10 units per second without overshooting.
    * Example: going from 0 toward 3 with a 0.1-second frame, it becomes 1.0.
    */
   public static float progressCurrent = 0.0F;
   public static float progressTarget = 0.0F;
   /**
    * Icons for the boost, brake and slow effects, in that slot order.
    */
   private static Image[] effectIcons = null;
   /**
    * Per-frame copy of the three effect timers, refilled by drawFrame and zeroed slot by slot
    * while the icons are drawn.
    */
   private static float[] effectTimes = null;
   private Image rotateImage = null;
   private static float achievementTimer = 0.0F;
   /**
    * How far the achievement box has risen above its hidden position. At -40 only 2 pixels of its
    * 42-pixel height are on screen; at 0 it is fully shown.
    */
   private static float achievementOffset = -40.0F;
   private static int achievementIndex = 0;
   private static Image[] achievementIcons = null;

   public Renderer3D getRenderer() {
      return this.renderer;
   }

   /**
    * During a sideways menu frame this holds the offscreen image's graphics; the end of drawFrame
    * restores the canvas graphics.
    */
   public Graphics getFrameGraphics() {
      return this.graphics;
   }

   public MainGameCanvas() {
      super(false);
   }

   /**
    * Starts the toast for this name and icon index: 5 seconds in total, beginning hidden at offset
    * -40. A new call replaces any toast still showing.
    */
   public static void showAchievement(int index) {
      achievementTimer = 5.0F;
      achievementIndex = index;
      achievementOffset = -40.0F;
   }

   /**
    * Draws one frame in layers: background, the 3D pass between beginFrame and endFrame, the 2D
    * screen and GameScreen2, effect icons and messages, the achievement toast, the SMS soft-key
    * bar and the overlay box. Last comes the rotated copy when the menu is shown sideways.
    */
   private void drawFrame() {
      if(!this.drawingLocked) {
         this.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
         if(this.getWidth() < this.getHeight()) {
            if(this.activeScreen == this.menuScreen && GameView.state == 25) {
               this.menuScreen.onResume();
            }

            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            this.graphics.drawImage(this.rotateImage, (this.getWidth() - this.rotateImage.getWidth()) / 2, (this.getHeight() - this.rotateImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            Display2.mainFont.drawString(this.graphics, "rotate your phone", (this.getWidth() - Display2.mainFont.textWidth("rotate your phone")) / 2, (this.getHeight() + this.rotateImage.getHeight()) / 2 + 30);
            Display2.smallFont.drawString(this.graphics, "portrait mode not supported", (this.getWidth() - Display2.smallFont.textWidth("portrait mode not supported")) / 2, (this.getHeight() + this.rotateImage.getHeight()) / 2 + 60);
         } else {
            // Set before any drawing and cleared at the very end, also when a screen throws, so a
            // drawFrame call that arrives from renderFrame while the game thread is drawing does
            // nothing.
            this.drawingLocked = true;
            try {
               this.updateViewport(this.getWidth(), this.getHeight());
               // Odd orientations draw non-game screens sideways. Everything below goes into an
               // image with swapped sides, and the end of the method copies it onto the canvas
               // rotated by 90 degrees. The game screen is drawn directly.
               if(GameState.getOrientation() % 2 == 1 && this.activeScreen != this.gameScreen) {
                  if(this.offscreenImage == null || this.offscreenImage.getWidth() != this.graphics.getClipHeight()) {
                     this.offscreenImage = Image.createImage(this.graphics.getClipHeight(), this.graphics.getClipWidth());
                  }

                  this.graphics = this.offscreenImage.getGraphics();
               }

               // Records a changed canvas size in Display2 and reapplies the projection, so
               // layouts and the 3D view use the current size.
               if(this.getHeight() != Display2.screenHeight || this.getWidth() != Display2.screenWidth) {
                  Display2.screenHeight = this.getHeight();
                  Display2.screenWidth = this.getWidth();
                  this.updateViewport(this.getWidth(), this.getHeight());
               }

               // The background is left out while GameScreen2 is busy and visible, during the SMS
               // flow, and while the overlay is showing.
               if(this.activeScreen != null && (!GameScreen2.isBusy() || !GameScreen2.isVisible()) && !this.smsPending && overlayFrames == 0) {
                  this.activeScreen.paintBackground(this.graphics);
               }

               // The 3D pass is skipped only in state 25 with a non-zero orientation before
               // pauseMenuShown is set.
               if(GameView.state != 25 || this.pauseMenuShown || GameState.getOrientation() == 0) {
                  try {
                     if(GameView.state == 25 && this.pauseMenuShown && GameState.getOrientation() != 0) {
                        if(this.sceneImage == null) {
                           this.sceneImage = Image.createImage(this.graphics.getClipWidth(), this.graphics.getClipHeight());
                        }

                        this.renderer.beginFrame(this.sceneImage.getGraphics());
                     } else {
                        this.renderer.beginFrame(this.graphics);
                     }

                     // Three cases. In state 25 with a rotation, the game screen's 3D scene is
                     // drawn although another screen may be active. Otherwise the game screen
                     // draws its own 3D, or the active screen does unless a busy, visible
                     // GameScreen2 hides it, in which case GameScreen2 gets an idle call.
                     if(GameView.state == 25 && GameState.getOrientation() != 0 && overlayFrames == 0) {
                        this.gameScreen.render3D();
                     } else if(this.activeScreen != null && this.activeScreen == this.gameScreen && overlayFrames == 0) {
                        this.activeScreen.render3D();
                     } else {
                        if(this.activeScreen != null && overlayFrames == 0 && (!GameScreen2.isBusy() || !GameScreen2.isVisible())) {
                           this.activeScreen.render3D();
                        }

                        if(GameScreen2.isBusy() && overlayFrames == 0) {
                           GameScreen2.idle();
                        }
                     }
                  } catch (Exception e) {
                     // endFrame runs in the finally block even when beginFrame or a screen's 3D
                     // drawing throws, so the renderer is closed for every frame that reaches this
                     // try.
                     logException(e);
                  } finally {
                     this.renderer.endFrame();
                  }
               }

               if(GameView.state == 25 && this.pauseMenuShown && GameState.getOrientation() != 0) {
                  // Copies sceneImage only when the branch above has drawn into it, which it does
                  // once pauseMenuShown is set.
                  this.graphics.drawRegion(this.sceneImage, 0, 0, this.sceneImage.getWidth(), this.sceneImage.getHeight(), Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
               }

               // The game screen paints alone. Any other screen paints between two GameScreen2
               // passes: the first runs when GameScreen2 is active but not busy, the second on top
               // when it is busy.
               if(this.activeScreen != null && this.activeScreen == this.gameScreen && !this.smsPending && overlayFrames == 0) {
                  this.activeScreen.paint(this.graphics);
               } else {
                  if(!GameScreen2.isBusy() && GameScreen2.isActive()) {
                     GameScreen2.paint(this.graphics);
                  }

                  if(this.activeScreen != null && (!GameScreen2.isBusy() || !GameScreen2.isVisible()) && !this.smsPending && overlayFrames == 0) {
                     this.activeScreen.paint(this.graphics);
                  }

                  if(GameScreen2.isBusy() && overlayFrames == 0) {
                     GameScreen2.paint(this.graphics);
                  }
               }

               try {
                  if(this.activeScreen == this.gameScreen) {
                     // The timers are copied because the selection loop below zeroes each slot it
                     // draws.
                     effectTimes[0] = SantaPlayer.boostTime;
                     effectTimes[1] = SantaPlayer.brakeTime;
                     effectTimes[2] = SantaPlayer.slowTime;
                     int iconX = 20;
                     int allActive = 1;

                     for(int slot = 0; slot < 3; ++slot) {
                        // allActive stays 1 only if all three timers are positive, so achievement
                        // 1 is unlocked on any frame with boost, brake and slow all running at
                        // once.
                        allActive = allActive != 0 && effectTimes[slot] > 0.0F?1:0;
                     }

                     if(allActive != 0) {
                        GameState.unlockAchievement(1);
                     }

                     // draws the icons of the active effects, smallest value first
                     for(int pass = 0; pass < 3; ++pass) {
                        int smallest = -1;

                        for(int slot = 0; slot < 3; ++slot) {
                           if(effectTimes[slot] > 0.0F && (smallest < 0 || effectTimes[slot] < effectTimes[smallest])) {
                              smallest = slot;
                           }
                        }

                        // Each pass draws the active slot with the least time left and zeroes its
                        // copy. Icons go left to right from x 20 in 50-pixel steps at y 45. With
                        // boost 2.0, brake 0 and slow 0.5, the slow icon lands at x 20 and the
                        // boost icon at x 70.
                        if(smallest >= 0) {
                           this.graphics.drawImage(effectIcons[smallest], iconX, 45, Graphics.TOP | Graphics.LEFT);
                           iconX += 50;
                           effectTimes[smallest] = 0.0F;
                        }
                     }

                     if(messageTimer > 0.0F) {
                        // Centred horizontally, 100 pixels above the vertical middle of the clip.
                        messageFont.drawString(this.graphics, messageText, (this.graphics.getClipWidth() - messageFont.textWidth(messageText)) / 2, this.graphics.getClipHeight() / 2 - 100);
                     }

                     if(secondMessageTimer > 0.0F) {
                        Display2.smallFont.drawString(this.graphics, secondMessageText, (this.graphics.getClipWidth() - Display2.smallFont.textWidth(secondMessageText)) / 2, this.graphics.getClipHeight() / 2 - 100 + (messageTimer > 0.0F?40:0));
                     }
                  }

                  // The achievement toast is drawn on every screen, not only the game screen.
                  if(achievementTimer > 0.0F) {
                     String text = GameState.achievementNames[achievementIndex] + " achieved";
                     // The box is as wide as the text plus the icon plus a 10-pixel gap. A black
                     // rectangle 2 pixels larger on each side frames the coloured one, and the
                     // icon is centred vertically in the 40-pixel box.
                     int boxWidth = Display2.smallFont.textWidth(text) + 10 + achievementIcons[achievementIndex].getWidth();
                     this.graphics.setColor(0);
                     this.graphics.fillRect((Display2.screenWidth - boxWidth) / 2 - 12, Display2.screenHeight - 42 - (int)achievementOffset, boxWidth + 24, 42);
                     this.graphics.setColor(7898263);
                     this.graphics.fillRect((Display2.screenWidth - boxWidth) / 2 - 10, Display2.screenHeight - 40 - (int)achievementOffset, boxWidth + 20, 40);
                     this.graphics.drawImage(achievementIcons[achievementIndex], (Display2.screenWidth - boxWidth) / 2, Display2.screenHeight - 20 - achievementIcons[achievementIndex].getHeight() / 2 - (int)achievementOffset, Graphics.TOP | Graphics.LEFT);
                     Display2.smallFont.drawString(this.graphics, text, (Display2.screenWidth - boxWidth) / 2 + 10 + achievementIcons[achievementIndex].getWidth(), Display2.screenHeight - 30 - (int)achievementOffset);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // During the SMS flow, when no confirmation is queued, a soft-key bar is drawn 28
               // pixels above the bottom with items bound to -6 and -7.
               if(this.smsPending && !this.smsConfirmPending && overlayFrames == 0) {
                  HudOverlay.getInstance().setLeftItem(HudOverlay.leftSoftKey, -6);
                  HudOverlay.getInstance().setRightItem(HudOverlay.rightSoftKey, -7);
                  HudOverlay.paintBar(this.graphics, 0, Display2.screenHeight - 28);
               }

               if(overlayFrames > 0) {
                  // Text number 182 plus overlayFrames is centred in the 190-pixel area at the
                  // right edge. With a 90-pixel text, x is the clip width minus 140, leaving 50
                  // pixels on each side.
                  byte[] message = Display2.getText(182 + overlayFrames);
                  int messageWidth = Display2.smallFont.bytesWidth(message);
                  this.graphics.setColor(0);
                  this.graphics.fillRect(this.graphics.getClipWidth() - 190 - 12, 0, 202, 42);
                  Display2.drawButton(this.graphics, this.graphics.getClipWidth() - 190 - 10, 0, 200, 40, 14479093, 4804434, true);
                  Display2.smallFont.drawBytes(this.graphics, message, this.graphics.getClipWidth() - messageWidth - (190 - messageWidth) / 2, 10);
               }

               if(GameState.getOrientation() % 2 == 1 && this.activeScreen != this.gameScreen) {
                  try {
                     // Restores the canvas graphics before the copy, so later calls and the
                     // pointer remapping see the canvas again. Errors from the copy are swallowed.
                     this.graphics = this.getGraphics();
                     this.graphics.drawRegion(this.offscreenImage, 0, 0, this.offscreenImage.getWidth(), this.offscreenImage.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
                  } catch (Exception ignored) {
                  }
               }
            } finally {
               this.drawingLocked = false;
            }
         }
      }
   }

   /**
    * Draws and flushes one frame from outside run, on the canvas held in DR.m_pCanvas;
    * changeScreen uses it for a last frame before switching.
    */
   public static void renderFrame() {
      DR.m_pCanvas.drawFrame();
      DR.m_pCanvas.flushGraphics();
   }

   /**
    * Game thread body. Each pass ticks the timer, counts down the shared timers, updates the
    * active screen or GameScreen2, then draws and flushes. Exceptions are logged and the loop goes
    * on. In portrait nothing is updated, but a frame is still drawn.
    */
   public final void run() {
      while(this.running) {
         // While a switch holds skipFrame, this thread only wakes every 2 seconds until the switch
         // clears it.
         if(this.skipFrame) {
            try {
               Thread.sleep(2000L);
               Thread.yield();
            } catch (Exception ignored) {
            }
         } else {
            try {
               this.frameTimer.tick();
               if(this.getWidth() >= this.getHeight()) {
                  // Opens the next SMS prompt once GameScreen2 is not busy. smsRetryPending
                  // chooses between code 67 and code 69.
                  if(this.smsConfirmPending && !GameScreen2.isBusy()) {
                     GameScreen2.setActive(true);
                     if(!this.smsRetryPending) {
                        GameScreen2.enqueueCode(67);
                     } else {
                        GameScreen2.pushCode(69);
                     }

                     GameScreen2.finishEntry(false);
                     this.smsConfirmPending = false;
                  }

                  // Seconds since the last tick; a 33 ms frame gives 0.033.
                  float delta = this.frameTimer.deltaMillis / 1000.0F;
                  // skipCountdown only runs down while promoReady is set, and it stops at zero.
                  if(GameState.promoReady && GameState.skipCountdown > 0.0F) {
                     GameState.skipCountdown -= delta;
                     if(GameState.skipCountdown < 0.0F) {
                        GameState.skipCountdown = 0.0F;
                     }
                  }

                  if(achievementTimer > 0.0F) {
                     // Over the toast's 5 seconds, the box rises at 80 pixels per second during
                     // the first half second, from -40 to about 0. It then holds at 0 and sinks
                     // back at the same rate in the last half second.
                     if(achievementTimer > 4.5F) {
                        achievementOffset += 80.0F * delta;
                     } else if(achievementTimer < 0.5F) {
                        achievementOffset -= 80.0F * delta;
                     } else {
                        achievementOffset = 0.0F;
                     }

                     achievementTimer -= delta;
                     if(achievementTimer < 0.0F) {
                        achievementTimer = 0.0F;
                     }
                  }

                  if(messageTimer > 0.0F) {
                     messageTimer -= delta;
                     if(messageTimer < 0.0F) {
                        messageTimer = 0.0F;
                     }
                  }

                  if(secondMessageTimer > 0.0F) {
                     secondMessageTimer -= delta;
                     if(secondMessageTimer < 0.0F) {
                        secondMessageTimer = 0.0F;
                     }
                  }

                  if(progressTarget > progressCurrent) {
                     progressCurrent += delta * 10.0F;
                     if(progressCurrent > progressTarget) {
                        progressCurrent = progressTarget;
                     }
                  } else if(progressTarget < progressCurrent) {
                     progressCurrent -= delta * 10.0F;
                     if(progressCurrent < progressTarget) {
                        progressCurrent = progressTarget;
                     }
                  }

                  // Screens update only when GameScreen2 is not busy and no SMS flow runs;
                  // otherwise only GameScreen2 advances.
                  if(this.activeScreen != null && !GameScreen2.isBusy() && !this.smsPending) {
                     // A frame gap over one second in game state 24 pauses the game instead of
                     // passing the large delta to the game screen.
                     if(this.activeScreen == this.gameScreen && GameView.getState() == 24 && delta > 1.0F) {
                        this.pauseGame();
                     } else {
                        this.activeScreen.update(delta);
                        this.activeScreen.clearPointerKey();
                        GameScreen2.update(delta);
                     }
                  } else {
                     GameScreen2.update(delta);
                  }
               }

               // A switch started during the update may have set skipFrame again, and then this
               // frame is not drawn.
               if(!this.skipFrame) {
                  drawFrame();
                  flushGraphics();
               }

               // The 1 ms sleep and yield let other threads, such as event delivery, run between
               // frames.
               this.skipFrame = false;
               Thread.sleep(1L);
               Thread.yield();
            } catch (Exception e) {
               logException(e);
            }
         }
      }

      // Reached once running is cleared. State is saved again and the application shuts down
      // through DR.die.
      this.stopGame();
      DR.die();
   }

   private static void logException(Exception e) {
      System.out.println(e.getMessage());
      System.out.println(e);
      e.printStackTrace();
   }

   /**
    * For a sideways menu, width and height are swapped before they reach Display2 and the
    * projection, matching the rotated drawing in drawFrame.
    */
   public final void sizeChangedMainApp(int width, int height) {
      if(GameState.getOrientation() % 2 == 1 && this.activeScreen != this.gameScreen) {
         Display2.setScreenSize(height, width);
         this.updateViewport(height, width);
      } else {
         Display2.setScreenSize(width, height);
         this.updateViewport(width, height);
      }

   }

   private void updateViewport(int width, int height) {
      // Screens whose usesParallelProjection is true get a parallel projection; all others get a
      // perspective projection with a 70 degree field of view.
      if(this.activeScreen != null && this.activeScreen.usesParallelProjection()) {
         this.renderer.setParallel(width, height);
      } else {
         this.renderer.setPerspective(width, height, 70.0F);
      }

   }

   /**
    * Display2 is initialised with this canvas before the renderer and graphics are set up. The
    * menu exists before the game thread starts, so the first frame has an active screen.
    */
   public final void startGame() {
      try {
         DR.self.getAppProperty("Key");
      } catch (Exception ignored) {
      }

      this.running = true;
      Display2.init(this);
      this.renderer = new Renderer3D();
      // Reads the texture unit count from the standard Graphics3D properties table.
      Display2.textureUnits = (Integer)Graphics3D.getProperties().get("numTextureUnits");
      this.setFullScreenMode(true);
      this.graphics = this.getGraphics();
      this.frameTimer = new FrameTimer();
      this.sizeChanged(this.graphics.getClipWidth(), this.graphics.getClipHeight());
      this.createMenuScreen();

      try {
         // An image that fails to load leaves its slot null and the remaining images unloaded; the
         // error is ignored.
         effectIcons = new Image[3];
         effectTimes = new float[3];
         effectIcons[0] = Image.createImage(ResourceArchive.open("/images/ro.png"));
         effectIcons[1] = Image.createImage(ResourceArchive.open("/images/sw.png"));
         effectIcons[2] = Image.createImage(ResourceArchive.open("/images/sl.png"));
         this.rotateImage = Image.createImage(ResourceArchive.open("/images/rotate.png"));
      } catch (IOException ignored) {
      }

      // The icons are static, so they load only on the first start, one per path in
      // unlockedIconPaths.
      if(achievementIcons == null) {
         try {
            achievementIcons = new Image[GameState.unlockedIconPaths.length];

            for(int i = 0; i < achievementIcons.length; ++i) {
               achievementIcons[i] = Image.createImage(ResourceArchive.open(GameState.unlockedIconPaths[i]));
            }
         } catch (Exception ignored) {
         }
      }

      // Started last, after every field that run reads has been set.
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * When the prefix matches a row of Display2.carrierTable, column 1 gives the code, column 2 the
    * destination and column 0 the prompt text. Otherwise code 66 and the start screen are shown.
    */
   public final void startSmsVerification() {
      // picks the carrier entry by the country prefix of the SMS centre
      int carrier = -1;
      if(System.getProperty("wireless.messaging.sms.smsc").startsWith("+420")) {
         carrier = 0;
      } else if(System.getProperty("wireless.messaging.sms.smsc").startsWith("+421")) {
         carrier = 1;
      } else if(System.getProperty("wireless.messaging.sms.smsc").startsWith("+48")) {
         carrier = 2;
      }

      if(carrier >= 0) {
         this.activeScreen = this.menuScreen;
         this.smsCarrierCode = Display2.carrierTable[carrier][1];
         this.smsDestination = Display2.carrierTable[carrier][2];
         // The reference is three random ints made non-negative and joined as decimal text. For
         // example, 12, 345 and 6 give 123456, which is then appended to the destination after a
         // space.
         int first = DR.rand.nextInt();
         int second = DR.rand.nextInt();
         int third = DR.rand.nextInt();
         if(first < 0) {
            first = -first;
         }

         if(second < 0) {
            second = -second;
         }

         if(third < 0) {
            third = -third;
         }

         this.smsReference = first + "" + second + "" + third;
         this.smsDestination = this.smsDestination + " " + this.smsReference;
         GameScreen2.enqueueText(Display2.carrierTable[carrier][0]);
         // With both flags set, run opens the confirmation prompt on the next frame, and the next
         // confirm key goes through checkSmsCode.
         this.smsPending = true;
         this.smsConfirmPending = true;
      } else {
         this.activeScreen = this.menuScreen;
         GameScreen2.setActive(true);
         GameScreen2.enqueueCode(66);
         ((GameScreen)this.menuScreen).showStartScreen();
      }

   }

   /**
    * Hides GameScreen2 and sends the menu back to its main view. smsPending is left for callers to
    * clear.
    */
   public final void endSmsFlow() {
      GameScreen2.setActive(false);
      ((GameScreen)this.menuScreen).returnToMenu();
   }

   public final void closePopup() {
      GameScreen2.setActive(false);
   }

   /**
    * Posts a compressed request to GameState.reportUrl: byte 111, the text, and the SMS centre
    * number. The reply is read as a status, a message, and a new carrier code, destination and
    * reference.
    */
   public final void sendSmsReport(String text) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeByte(111);
         out.writeUTF(text);
         out.writeUTF(System.getProperty("wireless.messaging.sms.smsc"));
         byte[] reply = ScoreClient.postRequest(GameState.reportUrl, true, Compression.compress(buffer.toByteArray()));
         out.close();
         buffer.close();
         ByteArrayInputStream responseBuffer = new ByteArrayInputStream(reply);
         DataInputStream response = new DataInputStream(responseBuffer);
         // A status other than OK shows code 15 and returns without calling endSmsFlow.
         if(GameState.readByteString(response).compareTo("OK") != 0) {
            GameScreen2.pushCode(15);
            return;
         }

         String message = GameState.readIntString(response);
         this.smsCarrierCode = GameState.readByteString(response);
         this.smsDestination = GameState.readByteString(response);
         this.smsReference = GameState.readByteString(response);
         GameScreen2.enqueueText(message);
         // A carrier code longer than one character restarts the SMS confirmation with the
         // server's values; a shorter one ends the flow after the message.
         if(this.smsCarrierCode.length() > 1) {
            this.smsPending = true;
            this.smsConfirmPending = true;
            return;
         }

         this.endSmsFlow();
      } catch (Exception e) {
         GameScreen2.pushCode(15);
         this.endSmsFlow();
      }

   }

   /**
    * Routing order: nothing while switching or in portrait, then the SMS flow, then a busy
    * GameScreen2, then the active screen.
    */
   protected final void keyPressed(int keyCode) {
      if(!this.switching) {
         if(this.getWidth() < this.getHeight()) {
            return;
         }

         // While the SMS flow waits, every key other than cancel and the confirm keys is swallowed
         // by the return below.
         if(!GameScreen2.isBusy() && this.smsPending) {
            if(KeyMap.translateKey(keyCode) == -11) {
               this.smsPending = false;
               this.endSmsFlow();
               return;
            }

            if(Display2.keyAction(keyCode) == -5 || Display2.keyAction(keyCode) == -6 || Display2.gameAction(keyCode) == 8) {
               GameScreen2.setActive(false);
               if(!this.smsRetryPending) {
                  // On the first confirmation, success makes the reference the player name and
                  // sets both confirm flags again, so run shows code 69 and the next confirm takes
                  // the retry branch. Failure shows code 72 and returns to the menu.
                  if(Display2.checkSmsCode(this.smsCarrierCode, this.smsDestination)) {
                     GameState.setPlayerName(this.smsReference);
                     GameScreen2.pushCode(68);
                     this.smsPending = true;
                     this.smsConfirmPending = true;
                     this.smsRetryPending = true;
                  } else {
                     GameScreen2.pushCode(72);
                     this.smsPending = false;
                     ((GameScreen)this.menuScreen).returnToMenu();
                  }
               } else {
                  // The second confirmation ends the flow; if the clear request succeeds, the menu
                  // is rebuilt and paused.
                  this.smsPending = false;
                  this.endSmsFlow();
                  if(GameState.submitClearRequest()) {
                     this.resetToMenu();
                     ((GameScreen)this.menuScreen).pause();
                  }

                  return;
               }
            }

            return;
         }

         if(GameScreen2.isBusy()) {
            GameScreen2.onKey(keyCode);
            return;
         }

         if(this.activeScreen != null) {
            this.activeScreen.onKey(keyCode);
            return;
         }
      }

   }

   protected final void keyReleased(int keyCode) {
      if(this.getWidth() < this.getHeight()) {
         return;
      }

      if(GameScreen2.isBusy()) {
         GameScreen2.onKeyRelease(keyCode);
         return;
      }

      if(this.activeScreen != null) {
         this.activeScreen.onKeyRelease(keyCode);
      }

   }

   /**
    * Saves first, then clears running; run leaves its loop after its current pass.
    */
   public final void stopGame() {
      GameState.saveState();
      this.running = false;
   }

   /**
    * The switch sequence the other switch methods follow. Clear activeScreen, wait 100 ms for the
    * game thread's current pass, and set skipFrame so the loop idles. Rebuild the menu as KeyMap
    * unless in a transition, then build the new game screen. Finally clear skipFrame, tick the
    * timer and reattach.
    */
   public final void changeScreen() {
      try {
         if(!this.inTransition) {
            renderFrame();
         }

         this.stateMode = 0;
         this.activeScreen = null;

         try {
            Thread.sleep(100L);
         } catch (Exception ignored) {
         }

         this.menuScreen.onPause();
         this.skipFrame = true;
         if(!this.inTransition) {
            GameScreen2.releaseImages();
            this.menuScreen.onDestroy();
            this.menuScreen = null;
            // Garbage collection is requested only while hasPurchased is false, here and in the
            // other rebuilds.
            if(!GameState.hasPurchased) {
               System.gc();
            }

            this.menuScreen = new KeyMap(this);
         }

         // GameView.unlocked picks the screen class; any value outside 0 to 6 keeps the previous
         // gameScreen.
         if(GameView.levelType == 0) {
            this.gameScreen = new InfoDialog(this);
         } else if(GameView.levelType == 1) {
            this.gameScreen = new GameView(this);
         } else if(GameView.levelType == 2) {
            this.gameScreen = new RaceScreen3(this);
         } else if(GameView.levelType == 3) {
            this.gameScreen = new LevelController(this);
         } else if(GameView.levelType == 4) {
            this.gameScreen = new ColorMatchScreen(this);
         } else if(GameView.levelType == 5) {
            this.gameScreen = new HelpScreen(this);
         } else if(GameView.levelType == 6) {
            this.gameScreen = new TrackLoader(this);
         }

         this.gameScreen.onReset();
         this.skipFrame = false;
         // Ticking after the construction keeps the time spent building the screen out of its
         // first update's delta.
         this.frameTimer.tick();
         this.activeScreen = this.gameScreen;
         this.updateViewport(Display2.screenWidth, Display2.screenHeight);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Resets GameScreen2 and makes it active.
    */
   public static void resetMenuState() {
      GameScreen2.reset();
      GameScreen2.setActive(true);
   }

   /**
    * Shows code 10 and arms the award. The first time help has not been shown, it is marked shown,
    * saved, and the menu is rebuilt.
    */
   public final void onResumeMenu() {
      GameScreen2.pushCode(10);
      GameScreen2.armAward();
      if(!GameState.isHelpShown()) {
         GameState.setHelpShown(true);
         GameState.saveState();
         this.resetToMenu();
      }

   }

   /**
    * Pushes code 9, then continues as onResumeMenu.
    */
   public final void onShowMenu() {
      GameScreen2.pushCode(9);
      this.onResumeMenu();
   }

   /**
    * Makes a fresh GameScreen the active menu and reapplies the projection, since the projection
    * depends on the active screen.
    */
   private void createMenuScreen() {
      this.menuScreen = new GameScreen(this);
      this.activeScreen = this.menuScreen;
      this.updateViewport(Display2.screenWidth, Display2.screenHeight);
   }

   /**
    * Hands control back to the existing game screen without rebuilding it.
    */
   public final void resumeGame() {
      this.menuScreen.clearPointerKey();
      this.menuScreen.onPause();
      this.activeScreen = this.gameScreen;
      this.activeScreen.onResume();
   }

   /**
    * In mode 1 it only marks the race screen to send and returns. Otherwise it zeroes effect
    * timers, messages and scores, then runs reloadLevel and startNewGame with inTransition set.
    * That reuses the menu, leaves the high score alone and starts sp00.map.
    */
   public final void resetAndRestart() {
      try {
         if(this.stateMode == 1) {
            ((RaceScreen2)this.gameScreen).markSendPending();
            return;
         }

         this.switching = true;
         SantaPlayer.brakeTime = 0.0F;
         SantaPlayer.boostTime = 0.0F;
         SantaPlayer.slowTime = 0.0F;
         progressCurrent = 0.0F;
         progressTarget = 0.0F;
         messageTimer = 0.0F;
         secondMessageTimer = 0.0F;
         GameView.totalScore = 0;
         GameView.cash = 0;
         GameView.distanceScore = 0;
         GameView.turboBonus = 0;
         if(this.stateMode == 1) {
            ((RaceScreen2)this.gameScreen).markSendPending();
         } else if(this.stateMode == 0 || this.stateMode == 2 || this.stateMode == 3) {
            this.inTransition = true;
            this.reloadLevel();
            this.startNewGame();
            this.inTransition = false;
         }

         this.switching = false;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Restarts the current game screen in place. It detaches the screen, waits 100 ms, clears the
    * menu backdrop and calls requestQuit, then reattaches it. inTransition stays set until
    * rebuildMenuScreen clears it.
    */
   public final void restartLevel() {
      SantaPlayer.brakeTime = 0.0F;
      SantaPlayer.boostTime = 0.0F;
      SantaPlayer.slowTime = 0.0F;
      progressCurrent = 0.0F;
      progressTarget = 0.0F;
      messageTimer = 0.0F;
      secondMessageTimer = 0.0F;
      GameView.totalScore = 0;
      GameView.cash = 0;
      GameView.distanceScore = 0;
      GameView.turboBonus = 0;
      this.switching = true;
      this.inTransition = true;
      this.activeScreen = null;

      try {
         Thread.sleep(100L);
      } catch (Exception ignored) {
      }

      ((KeyMap)this.menuScreen).setBackdrop(null);
      this.gameScreen.requestQuit();
      if(!GameState.hasPurchased) {
         System.gc();
      }

      this.frameTimer.tick();
      this.activeScreen = this.gameScreen;
      this.switching = false;
   }

   /**
    * restarting is read by submitScore to skip the high score update.
    */
   public final void restartWithCleanup() {
      this.restarting = true;
      this.reloadLevel();
      this.restarting = false;
   }

   /**
    * Leaves a game for a fresh menu and sets game state 21.
    */
   public final void reloadLevel() {
      GameView.state = 21;
      this.switching = true;
      // Mode 1 hands off to reloadScreen, which clears switching itself.
      if(this.stateMode == 1) {
         this.reloadScreen();
      } else {
         RaceScreen.initBackground();
         Display2.fadeAmount = 0.5F;
         this.activeScreen = null;

         try {
            Thread.sleep(100L);
         } catch (Exception ignored) {
         }

         ((KeyMap)this.menuScreen).setBackdrop(null);
         // During resetAndRestart the abandoned run's score is not kept as a high score.
         if(!this.inTransition && GameView.totalScore > GameState.highScore) {
            GameState.highScore = GameView.totalScore;
         }

         GameState.saveState();
         this.gameScreen.onHide();
         if(!this.inTransition) {
            this.menuScreen.onDestroy();
            this.menuScreen = null;
            System.gc();
            this.createMenuScreen();
         }

         this.switching = false;
      }
   }

   /**
    * Like reloadLevel's main branch, but it always rebuilds the menu and saves nothing.
    */
   public final void reloadScreen() {
      this.switching = true;
      this.activeScreen = null;

      try {
         Thread.sleep(100L);
      } catch (Exception ignored) {
      }

      ((KeyMap)this.menuScreen).setBackdrop(null);
      this.gameScreen.onHide();
      this.menuScreen.onDestroy();
      this.menuScreen = null;
      System.gc();
      this.createMenuScreen();
      this.switching = false;
   }

   /**
    * The game screen is hidden but kept, so it can be reattached later.
    */
   public final void resumeMenuScreen() {
      this.activeScreen = this.menuScreen;
      this.gameScreen.onHide();
   }

   public final void showPauseMenu() {
      // The game screen is paused, not destroyed, so resumeGame can bring it back.
      this.activeScreen.onPause();
      this.pauseMenuShown = true;
      // With orientation 0 the menu draws over the game screen; otherwise it gets no backdrop.
      if(GameState.getOrientation() == 0) {
         ((KeyMap)this.menuScreen).setBackdrop(this.gameScreen);
      } else {
         ((KeyMap)this.menuScreen).setBackdrop(null);
      }

      this.activeScreen = this.menuScreen;
      this.activeScreen.onResume();
   }

   /**
    * Pauses the current screen and makes the menu active again.
    */
   public final void leaveScreen() {
      this.activeScreen.clearPointerKey();
      this.activeScreen.onPause();
      this.activeScreen = this.menuScreen;
      this.activeScreen.onResume();
   }

   /**
    * The map screen replaces activeScreen directly, with no pause, wait or projection update.
    */
   public final void showLevelMap() {
      this.activeScreen = new LevelMapScreen(this);
   }

   /**
    * Mode 2 follows the changeScreen sequence with an IntroScreen; inside a transition, its clock
    * is synced first.
    */
   public final void switchToIntroScreen() {
      this.stateMode = 2;
      this.activeScreen = null;

      try {
         Thread.sleep(100L);
      } catch (Exception ignored) {
      }

      this.menuScreen.onPause();
      this.skipFrame = true;
      if(!this.inTransition) {
         this.menuScreen.onDestroy();
         this.menuScreen = null;
         if(!GameState.hasPurchased) {
            System.gc();
         }

         this.menuScreen = new KeyMap(this);
      }

      this.gameScreen = new IntroScreen(this);
      if(this.inTransition) {
         ((IntroScreen)this.gameScreen).syncClock();
      }

      this.gameScreen.onReset();
      this.skipFrame = false;
      this.frameTimer.tick();
      this.activeScreen = this.gameScreen;
   }

   /**
    * Mode 1 skips the wait and the menu rebuild: the RaceScreen2 is built, reset and attached at
    * once.
    */
   public final void switchToGameScreen(boolean firstPlayer) {
      this.stateMode = 1;
      this.activeScreen = null;
      this.gameScreen = new RaceScreen2(this, firstPlayer);
      this.gameScreen.onReset();
      this.skipFrame = false;
      this.frameTimer.tick();
      this.activeScreen = this.gameScreen;
      this.updateViewport(Display2.screenWidth, Display2.screenHeight);
   }

   /**
    * Mode 3: the selected kind in HudScreen.gameData picks HudScreen 0, HudScreen 1 or
    * ResultsScreen. Any other kind keeps the previous gameScreen.
    */
   public final void switchToTourScreen() {
      this.stateMode = 3;
      this.activeScreen = null;

      try {
         Thread.sleep(100L);
      } catch (Exception ignored) {
      }

      if(!this.inTransition) {
         this.menuScreen.onDestroy();
         this.menuScreen = null;
         if(!GameState.hasPurchased) {
            System.gc();
         }

         this.menuScreen = new KeyMap(this);
      }

      if(HudScreen.gameData.getSelectedKind() == 0) {
         this.gameScreen = new HudScreen(this, 0);
      } else if(HudScreen.gameData.getSelectedKind() == 1) {
         this.gameScreen = new HudScreen(this, 1);
      } else if(HudScreen.gameData.getSelectedKind() == 2) {
         this.gameScreen = new ResultsScreen(this);
      }

      this.gameScreen.onReset();
      this.skipFrame = false;
      this.frameTimer.tick();
      this.activeScreen = this.gameScreen;
   }

   public final Widget getMenuScreen() {
      return this.menuScreen;
   }

   /**
    * Ends a transition. The menu is rebuilt only if none was in progress, then inTransition is
    * cleared.
    */
   public final void rebuildMenuScreen() {
      try {
         Thread.sleep(100L);
      } catch (Exception ignored) {
      }

      if(!this.inTransition) {
         this.menuScreen.onPause();
         this.skipFrame = true;
         this.menuScreen.onDestroy();
         this.menuScreen = null;
         if(!GameState.hasPurchased) {
            System.gc();
         }

         this.menuScreen = new KeyMap(this);
      }

      this.inTransition = false;
   }

   /**
    * Submits the code; on success the menu is rebuilt and paused.
    */
   public final void handleSmsCode(String code) {
      if(GameState.submitScore(code)) {
         this.resetToMenu();
         ((GameScreen)this.menuScreen).pause();
      }

   }

   /**
    * Clears activeScreen before destroying the menu, so the game thread stops using it, then
    * builds a new GameScreen menu.
    */
   public final void resetToMenu() {
      this.activeScreen = null;
      this.menuScreen.onDestroy();
      this.menuScreen = null;
      if(!GameState.hasPurchased) {
         System.gc();
      }

      this.createMenuScreen();
   }

   protected final void pointerDragged(int x, int y) {
      if(this.getWidth() < this.getHeight()) {
         return;
      }

      // maps the touch point when the screen is drawn rotated
      if(GameState.getOrientation() % 2 == 1 && this.activeScreen != this.gameScreen) {
         // Inverse of the 90 degree rotation. With a 320-pixel clip width, a touch at (300, 40)
         // becomes (40, 20) in menu coordinates.
         int originalX = x;
         x = y;
         y = this.graphics.getClipWidth() - originalX;
      }

      // While the SMS soft-key bar is up, drags are dropped.
      if(this.smsPending && !this.smsConfirmPending) {
         return;
      }

      if(GameScreen2.isBusy()) {
         GameScreen2.onPointerDragged(x, y);
         return;
      }

      if(this.activeScreen != null) {
         this.activeScreen.onPointerDragged(x, y);
      }

   }

   protected final void pointerPressed(int x, int y) {
      if(this.getWidth() < this.getHeight()) {
         return;
      }

      if(GameState.getOrientation() % 2 == 1 && this.activeScreen != this.gameScreen) {
         int originalX = x;
         x = y;
         y = this.graphics.getClipWidth() - originalX;
      }

      if(this.smsPending && !this.smsConfirmPending) {
         return;
      }

      // Any press switches the game to touch controls. GameScreen2 receives no press events from
      // this method.
      TouchInput.registerPress();
      GameState.enableTouchControls();
      if(!GameScreen2.isBusy() && this.activeScreen != null) {
         this.activeScreen.handlePointer(x, y);
      }

   }

   protected final void pointerReleased(int x, int y) {
      if(this.getWidth() < this.getHeight()) {
         return;
      }

      if(GameState.getOrientation() % 2 == 1 && this.activeScreen != this.gameScreen) {
         int originalX = x;
         x = y;
         y = this.graphics.getClipWidth() - originalX;
      }

      if(this.smsPending && !this.smsConfirmPending) {
         // taps in the bottom corners act as the soft keys
         if(x < 50 && y > Display2.screenHeight - 50) {
            // The synthesised codes go through keyPressed's SMS branch like real keys.
            this.keyPressed(-202);
         }

         if(x > Display2.screenWidth - 50 && y > Display2.screenHeight - 50) {
            this.keyPressed(-203);
         }

      } else if(GameScreen2.isBusy()) {
         GameScreen2.onPointerReleased(x, y);
      } else {
         if(this.activeScreen != null) {
            this.activeScreen.onPointerReleased(x, y);
         }

      }
   }

   /**
    * Clears skipFrame and, in game state 24, sends key -7 to the game screen.
    */
   public final void pauseGame() {
      this.skipFrame = false;
      if(this.activeScreen == this.gameScreen && GameView.getState() == 24) {
         this.activeScreen.onKey(-7);
      }

   }

   /**
    * Called when the canvas is hidden, so play pauses on interruptions.
    */
   protected final void hideNotify() {
      this.pauseGame();
   }

   /**
    * platformRequest returns true when the MIDlet must exit before the request can be handled.
    * Only then is the ad configuration built and shown at the end.
    */
   public static void openPaymentAds() {
      try {
         if(DR.self.platformRequest("http://studio.example/pay")) {
            configHashTable = new Hashtable();
            configHashTable.put("staticAdOnlyOnFailure", "false");
            configHashTable.put("zoneId", "YOUR_ZONE_ID");
            configHashTable.put("viewMandatory", "true");
            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("staticAdPosition", "0");
            configHashTable.put("staticAdTemplate", "staticAd_end.txt");
            configHashTable.put("showAds", "true");
            (new VservManager(DR.self, configHashTable)).showAtEnd();
         }
      } catch (Exception ignored) {
      }

   }

   /**
    * Mode 0: zeroes the run values and selects sp00.map with level type 2 and player index 2. It
    * then follows the changeScreen sequence with a RaceScreen3; inside a transition, the new
    * screen gets requestQuit before onReset.
    */
   public final void startNewGame() {
      this.stateMode = 0;
      SantaPlayer.brakeTime = 0.0F;
      SantaPlayer.boostTime = 0.0F;
      SantaPlayer.slowTime = 0.0F;
      progressCurrent = 0.0F;
      progressTarget = 0.0F;
      messageTimer = 0.0F;
      secondMessageTimer = 0.0F;
      GameView.totalScore = 0;
      GameView.cash = 0;
      GameView.distanceScore = 0;
      GameView.turboBonus = 0;
      GameView.loaded = 1;
      GameView.playerIndex = 2;
      GameView.currentLevel = "sp00.map";
      GameView.levelType = 2;
      GameView.loadedFlag = false;
      this.menuScreen.onPause();
      this.skipFrame = true;
      this.activeScreen = null;
      if(!this.inTransition) {
         this.menuScreen.onDestroy();
         this.menuScreen = null;
         if(!GameState.hasPurchased) {
            System.gc();
         }

         this.menuScreen = new KeyMap(this);
      }

      this.gameScreen = new RaceScreen3(this);
      if(this.inTransition) {
         this.gameScreen.requestQuit();
      }

      this.gameScreen.onReset();
      this.skipFrame = false;
      this.frameTimer.tick();
      this.activeScreen = this.gameScreen;
   }

   /**
    * Hides the finished game and builds a fresh menu. The first time, before the tutorial is
    * marked done, the menu gets requestExit; afterwards the score is submitted.
    */
   public final void resetScreenAndMenu() {
      this.activeScreen = null;

      try {
         Thread.sleep(100L);
      } catch (Exception ignored) {
      }

      this.gameScreen.onHide();
      this.createMenuScreen();
      if(!GameState.getTutorialDone()) {
         ((GameScreen)this.menuScreen).requestExit();
         GameState.markTutorialDone();
      } else {
         this.submitScore();
      }

   }

   /**
    * The high score is updated and saved only outside transitions and restarts. The payload is
    * byte 111, a random int, device info, player id, high score, last score, best jump and best
    * level. It is compressed and posted, then the result panel is shown.
    */
   public final void submitScore() {
      if(!this.inTransition && !this.restarting && GameView.totalScore > GameState.highScore) {
         GameState.highScore = GameView.totalScore;
         GameState.saveState();
      }

      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeByte(111);
         out.writeInt(DR.rand.nextInt());
         out.writeUTF(GameState.getDeviceInfo());
         out.writeUTF(GameState.getPlayerId());
         out.writeInt(GameState.highScore);
         out.writeInt(GameView.totalScore);
         out.writeFloat(GameState.bestJump);
         out.writeInt(GameState.bestLevel);
      } catch (IOException e) {
         e.printStackTrace();
      }

      ScoreClient.postRequest("http://scores.example/m.php", false, Compression.compress(buffer.toByteArray()));
      ((GameScreen)this.menuScreen).showResultPanel();
   }

   /**
    * Count of sizeChanged calls so far.
    */
   static int vservDisplaybleSet;
   static Hashtable configHashTable;

   /**
    * The second call is not forwarded; every other call passes its size to sizeChangedMainApp. For
    * example, calls 1, 3 and 4 go through and call 2 does not.
    */
   public final void sizeChanged(int width, int height) {
      vservDisplaybleSet++;
      if(vservDisplaybleSet != 2) {
         this.sizeChangedMainApp(width, height);
      }

   }
}
