/*
 * Runs the level map: a scrolling map image with slot icons, a popup listing the selected slot's
 * rows, and a centered panel for unlocked and pending levels, a variant menu and a start dialog.
 * Key and pointer handlers change selection and overlay flags, update animates scrolling, pulsing
 * and rotation, and paintBackground, paint and render3D draw from that shared state. A confirm
 * runs startLevel, which fills GameView statics through applyLevelState and opens the dialog; a
 * later confirm sets exitingLevel, and update turns that into a screen change. Progress is one
 * compressed int, the best level, kept in record 1 of a record store and synced with a server by
 * uploadProgress and restoreProgress. The static startedLevel carries the started level over to
 * the next construction, where a scored run unlocks the following level.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * LevelTable.entries holds int arrays: for map slots, index 0 and 1 are the map position and index
 * 2 the row count; for the level entries that rows point at, index 0 is the level type, 4 the
 * header size, 5 the seed and 6 the pad.
 */
public final class LevelMapScreen extends Widget {
   /**
    * Loaded on the first clampView call; its size bounds the scroll range.
    */
   private Image mapImage;
   /**
    * Icon strip of 29 px frames, drawn for slots whose levelFlags entry is 0.
    */
   private Image statusIcon;
   /**
    * Icon strip of 26 px frames, drawn for slots whose levelFlags entry is set.
    */
   private Image questionIcon;
   /**
    * Current map offset in pixels, moved toward targetX and targetY by update; kept as float so
    * small per-frame steps add up.
    */
   private float viewX;
   private float viewY;
   /**
    * Destination offset, clamped by clampView after each change so the map keeps covering the
    * screen.
    */
   private int targetX;
   private int targetY;
   /**
    * Signed distance from view to target, taken when a move starts; update divides it by
    * scrollSpeed so the whole distance is covered after scrollSpeed units of delta.
    */
   private int scrollVelX;
   private int scrollVelY;
   private float scrollSpeed;
   /**
    * Animated frame selector for the selected slot's icon.
    */
   private float pulseScale;
   /**
    * Index into LevelTable.entries of the slot whose popup is open.
    */
   private int selectedSlot;
   /**
    * Either 1 or -1; flipped at each end of the pulse range.
    */
   private int pulseDirection;
   /**
    * Highest level entry index unlocked, as loaded from the record store.
    */
   private int bestLevel;
   /**
    * paintBackground draws only when this is at least 3; the constructor sets it to 3.
    */
   private byte slotStateFlags;
   private TextRenderer smallFont;
   private TextRenderer altFont;
   /**
    * Per entry, the level entry indices listed by a slot's rows, copied from index 7 on; empty for
    * level entries.
    */
   private int[][] slotPaths;
   /**
    * 1 for level entries at or below bestLevel, else 0; read by isUnlocked and to choose icons,
    * fonts and popup layout.
    */
   private byte[] levelFlags;
   /**
    * File names of the form m<index>.lvl, for example m12.lvl for entry 12.
    */
   private String[] levelNames;
   /**
    * Star bit masks per entry, read by hasStar and getSlotValue.
    */
   private int[] levelStars;
   /**
    * Stack of newly unlocked levels shown one at a time in the panel; the top is at
    * unlockedLevelCount - 1, and a key press pops one.
    */
   private int[] unlockedLevels;
   /**
    * Stack of levels whose stats are shown in the panel before the unlocked ones; popped the same
    * way.
    */
   private int[] pendingLevels;
   /**
    * Cap on the number of rows counted into a popup's height.
    */
   private int maxSlots;
   /**
    * Row highlighted in the selected slot's popup; reset to 0 whenever the selection moves.
    */
   private int cursorIndex;
   /**
    * Name of the record store whose record 1 holds the compressed best level.
    */
   private String recordStoreName = "DR_map";
   private boolean assetsLoaded;
   /**
    * Shown as a percentage in the top-right box of the map bar.
    */
   private int progressPercent;
   /**
    * Level preview loaded by startLevel; its height also sizes the start dialog's hit box.
    */
   private Image levelThumbnail;
   /**
    * Starts at Integer.MAX_VALUE until restoreProgress copies bestLevel into it.
    */
   private static int bestLevelNumber = Integer.MAX_VALUE;
   /**
    * Number of live entries in unlockedLevels.
    */
   private int unlockedLevelCount;
   private int pendingLevelCount;
   /**
    * 3D sprite of the top unlocked level, built lazily by render3D and cleared when that entry is
    * dismissed.
    */
   private QuadSprite levelModel;
   /**
    * Size in pixels of the centered overlay panel, also used as the 3D viewport for its model.
    */
   private int panelWidth;
   private int panelHeight;
   /**
    * Degrees, advanced by update while an overlay shows and wrapped back below 360; spins the 3D
    * model.
    */
   private float rotationAngle;
   /**
    * True while the variant menu is open; left and right move levelIndex through unlocked entries.
    */
   private boolean showLevelMenu;
   /**
    * Variant chosen in the menu; copied into GameView.playerIndex by applyLevelState.
    */
   private int levelIndex;
   /**
    * Set by a confirm; the next update call applies the level state and changes screen.
    */
   private boolean exitingLevel;
   /**
    * True while the start dialog built by startLevel is shown.
    */
   private boolean showDialog;
   private Image starIcon;
   /**
    * When positive, the variant menu draws its left and right arrow icons.
    */
   private int starCount;
   /**
    * Secondary panel; while subMenuActive it is drawn over the map and gets lastKeyCode on each
    * update.
    */
   private HealthBar subMenu;
   private boolean subMenuActive;
   /**
    * Key last pressed while the sub-menu is active; Integer.MAX_VALUE means no key.
    */
   private int lastKeyCode;
   /**
    * Endpoint that uploadProgress posts to.
    */
   private static String uploadUrl = "http://game.example/c.php?a=u";
   /**
    * Endpoint that restoreProgress posts to.
    */
   private static String downloadUrl = "http://game.example/c.php?a=d";
   private int loadCounter;
   /**
    * Counts centerOn calls; while it is 1, clampView snaps the view to the target instead of
    * scrolling.
    */
   private int initCounter;
   /**
    * Screen built by startLevel for the chosen level type; it reads the level options and draws
    * the start dialog.
    */
   private GameView levelScreen;
   /**
    * While set, keys go to the network prompt; with needsExit also set, update closes the popup
    * and leaves the map.
    */
   private boolean awaitingNetwork;
   private boolean needsExit;
   /**
    * Set after a pointer action is handled, so clearPointerKey can drop the stale key code.
    */
   private boolean needsRedraw;
   /**
    * Previous drag position, reset to -1 when a drag ends; the first drag event after that only
    * records the point.
    */
   private int pointerStartX;
   private int pointerStartY;
   private boolean dragged;
   /**
    * Level entry last started from the map, or -1. Being static, it outlives this screen until the
    * next LevelMapScreen is built, which reads and resets it.
    */
   private static int startedLevel = -1;

   /**
    * Table entries with a negative row count are levels; the others are map slots, whose values
    * from index 7 on are the level entries of their rows. bestLevel is the highest unlocked level
    * entry; a level started from the map that scored unlocks the next one.
    */
   public LevelMapScreen(MainGameCanvas canvas) {
      // The owner canvas handles popups, screen changes and the 3D renderer for this screen.
      this.owner = canvas;
      int count = LevelTable.entries.length;
      this.levelFlags = new byte[count];
      this.levelNames = new String[count];
      this.levelStars = new int[count];
      this.unlockedLevels = new int[count];
      this.pendingLevels = new int[count];
      this.slotPaths = new int[count][];
      // Reads bestLevel before the unlock check below compares against it.
      this.loadProgress();
      // A started level at or past the best one, followed by a level entry, with a positive score,
      // unlocks that next entry. Example: startedLevel 4, bestLevel 4, entry 5 with a negative row
      // count and totalScore 12 make bestLevel 5, and 5 is pushed for the unlock overlay.
      if (startedLevel >= this.bestLevel && startedLevel + 1 < count && ((int[]) LevelTable.entries[startedLevel + 1])[2] < 0 && GameView.totalScore > 0) {
         this.bestLevel = startedLevel + 1;
         this.unlockedLevels[this.unlockedLevelCount++] = this.bestLevel;
         try {
            // With the store deleted, the following loadProgress finds no store and writes the new
            // bestLevel as record 1, so the unlock is saved.
            RecordStore.deleteRecordStore(this.recordStoreName);
         } catch (RecordStoreException e) {
         }
         this.loadProgress();
      }
      // Cleared so that building the map again does not repeat the unlock.
      startedLevel = -1;
      for(int i = 0; i < count; ++i) {
         int[] entry = (int[]) LevelTable.entries[i];
         this.levelNames[i] = "m" + i + ".lvl";
         // Flags are built after the unlock, so a just-unlocked level is already marked.
         this.levelFlags[i] = (byte)(entry[2] < 0 && i <= this.bestLevel ? 1 : 0);
         // A row count of zero or less gives an empty path list, and arraycopy then copies
         // nothing.
         this.slotPaths[i] = new int[entry[2] > 0 ? entry[2] : 0];
         System.arraycopy(entry, 7, this.slotPaths[i], 0, this.slotPaths[i].length);
      }
      this.maxSlots = 5;
      this.scrollSpeed = 0.3F;
      this.pulseDirection = 1;
      this.panelWidth = 200;
      this.panelHeight = 160;
      this.slotStateFlags = 3;
      // Centers on the first slot with rows and a positive index 3, or on entry 0.
      this.resetSelection();
   }

   private boolean isUnlocked(int level) {
      // Entry 7 counts as unlocked when GameState.premiumUnlocked is set; indices past the table
      // are locked, and the rest follow levelFlags.
      return level == 7 && GameState.premiumUnlocked ? true : (level >= LevelTable.entries.length ? false : this.levelFlags[level] != 0);
   }

   /**
    * Picks the first slot with rows and a positive value at index 3 and centers on it; if there is
    * none, it centers on entry 0.
    */
   private void resetSelection() {
      for(int slot = 0; slot < LevelTable.entries.length; ++slot) {
         if (((int[]) LevelTable.entries[slot])[2] > 0 && ((int[]) LevelTable.entries[slot])[3] > 0) {
            this.centerOn(((int[]) LevelTable.entries[slot])[0], ((int[]) LevelTable.entries[slot])[1]);
            this.selectedSlot = slot;
            return;
         }
      }

      this.centerOn(((int[]) LevelTable.entries[0])[0], ((int[]) LevelTable.entries[0])[1]);
      this.selectedSlot = 0;
   }
   public final void onEnter() {}

   /**
    * Sets a scroll target that puts map point (x, y) on a screen anchor and records the distance
    * that update must travel.
    */
   private void centerOn(int x, int y) {
      ++this.initCounter;
      // The anchor is the screen center, moved to at least 110 px from the left.
      int centerX = Display2.screenWidth / 2;
      int centerY = Display2.screenHeight / 2;
      if (centerX < 110) {
         centerX = 110;
      }

      // Leaves room above for a popup of 9 px rows plus a header: a slot with 3 rows gives 9 * 4 +
      // 5 = 41, so the anchor sits at least 71 px down. This uses the slot selected when the call
      // is made.
      int popupHeight = 9 * (1 + (((int[]) LevelTable.entries[this.selectedSlot])[2] < this.maxSlots ? ((int[]) LevelTable.entries[this.selectedSlot])[2] : this.maxSlots)) + 5;
      if (centerY < popupHeight + 30) {
         centerY = popupHeight + 30;
      }

      // Offset that moves the point onto the anchor: anchor 120 and x 300 give -180.
      this.targetX = centerX - x;
      this.targetY = centerY - y;
      this.clampView();
      // Taken after clamping, so the distance matches the move update will actually make.
      this.scrollVelX = this.targetX - (int)this.viewX;
      this.scrollVelY = this.targetY - (int)this.viewY;
   }

   /**
    * Loads the images lazily, then keeps the target within -(map size - screen size) to 0 on each
    * axis.
    */
   private void clampView() {
      if (this.mapImage == null) {
         try {
            // assetsLoaded is set only when the image loading does not throw. update, onKey and
            // paintBackground all do nothing until it is set.
            if (!GameState.getAdsEnabled() || this.mapImage == null) {
               this.mapImage = Image.createImage(ResourceArchive.open("/images/map.jpg"));
               this.statusIcon = Image.createImage(ResourceArchive.open("/images/st.png"));
               this.questionIcon = Image.createImage(ResourceArchive.open("/images/qm.png"));
               this.smallFont = Display2.smallFont;
               this.altFont = Display2.mainFont;
               this.starIcon = Image.createImage(ResourceArchive.open("/images/a.png"));
            }

            this.assetsLoaded = true;
         } catch (IOException e) {
            ;
         }
      }

      // Example: a 480 px map on a 240 px screen gives an x range of -240 to 0; a target of 50
      // becomes 0 and -300 becomes -240.
      int x = this.targetX;
      int y = this.targetY;
      if (x > 0) {
         x = 0;
      } else if (x < -(this.mapImage.getWidth() - Display2.screenWidth)) {
         x = -(this.mapImage.getWidth() - Display2.screenWidth);
      }

      if (y > 0) {
         y = 0;
      } else if (y < -(this.mapImage.getHeight() - Display2.screenHeight)) {
         y = -(this.mapImage.getHeight() - Display2.screenHeight);
      }

      this.targetX = x;
      this.targetY = y;
      // While exactly one centerOn has run, the view jumps to the target instead of scrolling;
      // restoreProgress resets the counter to get this jump again.
      if (this.initCounter == 1) {
         this.viewX = this.targetX;
         this.viewY = this.targetY;
      }

   }

   public final void onHide() {}
   public final void onPause() {}
   public final void onReset() {}

   /**
    * Called after pointer input; once a tap was handled, the key code is reset so the sub-menu
    * does not see it again.
    */
   public final void clearPointerKey() {
      if (this.needsRedraw) {
         this.lastKeyCode = Integer.MAX_VALUE;
         this.needsRedraw = false;
      }
   }

   /**
    * Advances one frame by delta. A network exit goes first, then a level start, then the
    * sub-menu; only the plain map animates.
    */
   public final void update(float delta) {
      if (this.assetsLoaded) {
         // Both flags set means the network prompt has finished and asked to leave.
         if (this.awaitingNetwork && this.needsExit) {
            this.needsExit = false;
            this.awaitingNetwork = false;
            this.owner.closePopup();
            this.owner.leaveScreen();
         }

         if (this.exitingLevel) {
            this.exitingLevel = false;
            // applyLevelState runs again here because the variant menu may have changed levelIndex
            // since startLevel.
            this.applyLevelState();
            this.owner.changeScreen();
         } else if (this.subMenuActive) {
            // The same lastKeyCode is passed every frame until a key release or a tap resets it.
            this.subMenu.handleKey(this.lastKeyCode);
            // Back (-11) or confirm (-5) closes the sub-menu.
            if (KeyMap.translateKey(this.lastKeyCode) == -11 || KeyMap.translateKey(this.lastKeyCode) == -5) {
               this.subMenuActive = false;
            }

         } else {
            if (this.pendingLevelCount > 0 || this.unlockedLevelCount > 0 || this.showLevelMenu) {
               // The model turns 10 degrees per unit of delta.
               this.rotationAngle += 10.0F * delta;
               if (this.rotationAngle > 360.0F) {
                  this.rotationAngle -= 360.0F;
               }
            }

            HudOverlay.getInstance().setLeftItem(HudOverlay.leftSoftKey, -6);
            HudOverlay.getInstance().setRightItem(HudOverlay.rightSoftKey, -7);
            // pulseScale bounces between 0.2 and 3.8. Casting it to int in paintBackground picks icon
            // frame 0 to 3 for the selected slot.
            this.pulseScale += this.pulseDirection * delta * 9.0F;
            if (this.pulseScale > 3.8F) {
               this.pulseScale = 3.8F;
               this.pulseDirection = -this.pulseDirection;
            }

            if (this.pulseScale < 0.2F) {
               this.pulseScale = 0.2F;
               this.pulseDirection = -this.pulseDirection;
            }

            // Each axis moves by delta * distance / scrollSpeed and snaps when it reaches the
            // target. Example: distance -180, scrollSpeed 0.3 and delta 0.05 give a 30 px step, so
            // the move takes 0.3 units of delta.
            if (this.viewX < this.targetX) {
               this.viewX += delta * this.scrollVelX / this.scrollSpeed;
               if (this.viewX >= this.targetX) {
                  this.viewX = this.targetX;
               }
            } else if (this.viewX > this.targetX) {
               this.viewX += delta * this.scrollVelX / this.scrollSpeed;
               if (this.viewX <= this.targetX) {
                  this.viewX = this.targetX;
               }
            }

            if (this.viewY < this.targetY) {
               this.viewY += delta * this.scrollVelY / this.scrollSpeed;
               if (this.viewY > this.targetY) {
                  this.viewY = this.targetY;
               }
            } else if (this.viewY > this.targetY) {
               this.viewY += delta * this.scrollVelY / this.scrollSpeed;
               if (this.viewY < this.targetY) {
                  this.viewY = this.targetY;
               }
            }

         }
      }
   }

   /**
    * Draws the overlays on top of the map: the sub-menu, the start dialog, or the panel for
    * unlocked and pending levels and the variant menu.
    */
   public final void paint(Graphics graphics) {
      // HUD bar in the bottom 28 px, drawn in every state.
      HudOverlay.paintBar(graphics, 0, Display2.screenHeight - 28);
      if (this.subMenuActive) {
         this.subMenu.paint(graphics, (graphics.getClipWidth() - this.panelWidth) / 2, (graphics.getClipHeight() - this.panelHeight) / 2);
      } else if (this.unlockedLevelCount <= 0 && this.pendingLevelCount <= 0 && !this.showLevelMenu) {
         // With no panel content, only the start dialog can appear.
         if (this.showDialog && this.levelScreen != null) {
            this.levelScreen.drawScoreDialog(graphics, this.levelThumbnail);
         }
      } else {
         graphics.setColor(6710886);
         // Header strip, 20 px tall, across the top of the panel.
         graphics.fillRect(Display2.screenWidth / 2 - this.panelWidth / 2, Display2.screenHeight / 2 - this.panelHeight / 2, this.panelWidth, 20);
         // With only unlocked levels left, the top one's file name is shown near the panel bottom.
         if (this.pendingLevelCount <= 0 && !this.showLevelMenu) {
            if (this.unlockedLevelCount > 0) {
               Display2.font.drawString(graphics, this.levelNames[this.unlockedLevels[this.unlockedLevelCount - 1]], (Display2.screenWidth - Display2.font.textWidth(this.levelNames[this.unlockedLevels[this.unlockedLevelCount - 1]])) / 2, Display2.screenHeight / 2 + this.panelHeight / 2 - 20);
            }
         } else {
            // The menu shows the chosen variant; otherwise the top pending level is shown.
            int level = this.showLevelMenu ? this.levelIndex : this.pendingLevels[this.pendingLevelCount - 1];
            if (this.showLevelMenu) {
               Display2.mainFont.drawBytes(graphics, Display2.getText(125), (Display2.screenWidth - Display2.mainFont.bytesWidth(Display2.getText(125))) / 2, Display2.screenHeight / 2 - this.panelHeight / 2 + 2);
               // Each arrow icon is clipped to 13 by 13; the right one is drawn 13 px further
               // left, so its clip shows the image's second 13 px column.
               if (this.starCount > 0) {
                  graphics.setClip((Display2.screenWidth - this.panelWidth) / 2 + 2, Display2.screenHeight / 2 + this.panelHeight / 2 - 48 - 5 - 3, 13, 13);
                  graphics.drawImage(this.starIcon, (Display2.screenWidth - this.panelWidth) / 2 + 2, Display2.screenHeight / 2 + this.panelHeight / 2 - 48 - 5 - 3, Graphics.TOP | Graphics.LEFT);
                  graphics.setClip((Display2.screenWidth + this.panelWidth) / 2 - 2 - 13, Display2.screenHeight / 2 + this.panelHeight / 2 - 48 - 5 - 3, 13, 13);
                  graphics.drawImage(this.starIcon, (Display2.screenWidth + this.panelWidth) / 2 - 2 - 13 - 13, Display2.screenHeight / 2 + this.panelHeight / 2 - 48 - 5 - 3, Graphics.TOP | Graphics.LEFT);
                  graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
               }
            }

            String name = GameScreen.levelStats.getName(level);
            Display2.smallFont.drawString(graphics, name, (Display2.screenWidth - Display2.smallFont.textWidth(name)) / 2, Display2.screenHeight / 2 + this.panelHeight / 2 - 48 - 10);

            // Four stat rows 8 px apart, with labels from texts 127 to 130 right-aligned to the
            // screen center.
            for(int stat = 0; stat < 4; ++stat) {
               Display2.smallFont.drawBytes(graphics, Display2.getText(stat + 127), Display2.screenWidth / 2 - 2 - Display2.smallFont.bytesWidth(Display2.getText(stat + 127)), Display2.screenHeight / 2 + this.panelHeight / 2 - 48 + 8 + stat * 8);

               // One 4 by 4 square per stat point, 7 px apart. The green part shrinks with each
               // bar: (6 - bar) << 8 over 6 gives 213 for bar 1 and 42 for bar 5, and the outline
               // uses half of each value.
               for(int bar = 1; bar <= GameScreen.levelStats.getStat(level, stat); ++bar) {
                  graphics.setColor(255, (6 - bar << 8) / 6, 0);
                  graphics.fillRect(Display2.screenWidth / 2 + 5 + bar * 7, Display2.screenHeight / 2 + this.panelHeight / 2 - 48 + 8 + stat * 8 + 2, 4, 4);
                  graphics.setColor(127, (6 - bar << 7) / 6, 0);
                  graphics.drawRect(Display2.screenWidth / 2 + 5 + bar * 7, Display2.screenHeight / 2 + this.panelHeight / 2 - 48 + 8 + stat * 8 + 2, 4, 4);
               }
            }
         }

         graphics.setColor(11184810);
         graphics.drawRect(Display2.screenWidth / 2 - this.panelWidth / 2, Display2.screenHeight / 2 - this.panelHeight / 2, this.panelWidth, this.panelHeight);
         // Title text 139, or 188 when the shown entry is an unlocked level set in levelFlags; the
         // variant menu alone draws no title.
         int titleText = 139;
         if (this.pendingLevelCount == 0 && this.unlockedLevelCount > 0 && this.levelFlags[this.unlockedLevels[this.unlockedLevelCount - 1]] != 0) {
            titleText = 188;
         }

         if (this.pendingLevelCount > 0 || this.unlockedLevelCount > 0) {
            Display2.font.drawBytes(graphics, Display2.getText(titleText), (Display2.screenWidth - Display2.font.bytesWidth(Display2.getText(titleText))) / 2, Display2.screenHeight / 2 - this.panelHeight / 2 + 7);
         }

      }
   }

   public final void paintBackground(Graphics graphics) {
      if (this.assetsLoaded && this.slotStateFlags >= 3) {
         // clampView also loads the images on first use.
         this.clampView();
         // If the clip is larger than the map, the map is centered on black: a 320 px clip and a
         // 240 px map give viewX = 40. This overrides the clamped position on that axis.
         if (graphics.getClipWidth() > this.mapImage.getWidth() || graphics.getClipHeight() > this.mapImage.getHeight()) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            if (graphics.getClipWidth() > this.mapImage.getWidth()) {
               this.viewX = -(this.mapImage.getWidth() - graphics.getClipWidth()) / 2;
            }

            if (graphics.getClipHeight() > this.mapImage.getHeight()) {
               this.viewY = -(this.mapImage.getHeight() - graphics.getClipHeight()) / 2;
            }
         }

         if (this.mapImage != null) {
            graphics.drawImage(this.mapImage, (int)this.viewX, (int)this.viewY, Graphics.TOP | Graphics.LEFT);
         }

         int slot;
         // Slot icons for entries with a non-negative row count. The selected slot is skipped
         // while the view is at rest, because the second loop draws it over its popup.
         for(slot = 0; slot < LevelTable.entries.length; ++slot) {
            if (((int[]) LevelTable.entries[slot])[2] >= 0 && (this.exitingLevel || this.viewX != this.targetX || this.viewY != this.targetY || slot != this.selectedSlot)) {
               if (this.levelFlags[slot] == 0) {
                  if (this.statusIcon != null) {
                     graphics.setClip((int)this.viewX + ((int[]) LevelTable.entries[slot])[0] - 15, (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] - 16, 29, 29);
                     // Frame = (index 3 positive ? 4 : 0) + (selected ? pulse frame : 0), and the
                     // strip shifts left by frame * 29. Example: a positive index 3 and pulseScale
                     // 2.7 give frame 6, a 174 px shift.
                     graphics.drawImage(this.statusIcon, (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] - 15 - (((int[]) LevelTable.entries[slot])[3] > 0 ? 4 : 0) * 29 - (slot == this.selectedSlot ? 29 * (int)this.pulseScale : 0), (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] - 15, Graphics.TOP | Graphics.LEFT);
                  }
               } else if (this.questionIcon != null) {
                  graphics.setClip((int)this.viewX + ((int[]) LevelTable.entries[slot])[0] - 13, (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] - 17, 26, 33);
                  graphics.drawImage(this.questionIcon, (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] - 13 - (((int[]) LevelTable.entries[slot])[3] > 0 ? 4 : 0) * 26 - (slot == this.selectedSlot ? 26 * (int)this.pulseScale : 0), (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] - 17, Graphics.TOP | Graphics.LEFT);
               }
            }
         }

         for(slot = 0; slot < LevelTable.entries.length; ++slot) {
            // Popup for the selected slot, drawn only while no level is starting.
            if (((int[]) LevelTable.entries[slot])[2] >= 0 && !this.exitingLevel && slot == this.selectedSlot) {
               int rowHeight = 15;
               // Touch controls double the row height to 30 px.
               if (GameState.getTouchControls()) {
                  rowHeight = 30;
               }

               // Vertical padding that centers the font's advance within a row.
               int textOffset = (rowHeight - this.smallFont.advance()) / 2;
               // Slots with a flag use a fixed 30/9 rows, which is 50 px at 15 px rows; others use
               // a header plus up to maxSlots rows, so 3 rows at 15 px give 60 px.
               int popupHeight = this.levelFlags[slot] != 0 ? rowHeight * 30 / 9 : rowHeight * (1 + (((int[]) LevelTable.entries[slot])[2] < this.maxSlots ? ((int[]) LevelTable.entries[slot])[2] : this.maxSlots));
               int offsetX = 0;
               int offsetY = 0;
               // The 145 px popup is flipped left or up when it would cross the right or bottom
               // screen edge. The hit tests in onPointerReleased repeat the same offsets.
               if ((int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + 145 > Display2.screenWidth) {
                  offsetX = -145;
               }

               if ((int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + popupHeight > Display2.screenHeight) {
                  offsetY = -popupHeight;
               }

               // The clip is 3 px larger than the popup so the black shadow, offset by 2 px,
               // shows.
               graphics.setClip((int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + offsetX, (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + offsetY, 148, popupHeight + 3);
               graphics.setColor(0);
               graphics.fillRect(2 + (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + offsetX, 2 + (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + offsetY, 145, popupHeight);
               if (this.smallFont != null) {
                  if (this.levelFlags[slot] != 0) {
                     graphics.setColor(11141120);
                     graphics.fillRect((int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + offsetX, (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + offsetY, 145, rowHeight);
                     // Text is right-aligned in the header; when the popup is flipped left it
                     // moves further by offsetX / 10, or by offsetX / 20 when it is also flipped
                     // up.
                     this.smallFont.drawBytes(graphics, Display2.getText(192), (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + 145 - this.smallFont.bytesWidth(Display2.getText(192)) - 5 + offsetX + (offsetY == 0 ? offsetX / 10 : offsetX / 20) - 1, (int)this.viewY + 1 + ((int[]) LevelTable.entries[slot])[1] + offsetY - 1 + textOffset);
                  } else {
                     graphics.setColor(8947848);
                     graphics.fillRect((int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + offsetX, (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + offsetY, 145, rowHeight);
                     this.smallFont.drawString(graphics, this.levelNames[slot], (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + 145 - this.smallFont.textWidth(this.levelNames[slot]) - 2 + offsetX + (offsetY == 0 ? offsetX / 10 : offsetX / 20) - 1, (int)this.viewY + 1 + ((int[]) LevelTable.entries[slot])[1] + offsetY - 1 + textOffset);
                  }
               }

               graphics.setColor(14540253);
               // Body below the header: popupHeight minus one row.
               graphics.fillRect((int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + offsetX, (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + offsetY + rowHeight, 145, popupHeight - rowHeight);
               byte[] label;
               if (this.levelFlags[slot] != 0) {
                  label = Display2.getText(194);
                  this.smallFont.drawBytes(graphics, label, (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + 10 + offsetX - 1, (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + rowHeight + 2 + offsetY + textOffset);
                  // Name index from the negated index 3, remapped so that 1 becomes 0, 5 becomes 1
                  // and 7 becomes 5; other values pass through, so -3 gives 3.
                  int nameIndex = -((int[]) LevelTable.entries[slot])[3] == 1 ? 0 : -((int[]) LevelTable.entries[slot])[3];
                  if (nameIndex == 5) {
                     nameIndex = 1;
                  }

                  if (nameIndex == 7) {
                     nameIndex = 5;
                  }

                  String name = GameScreen.levelStats.getName(nameIndex);
                  int nameWidth = this.smallFont.textWidth(name);
                  this.smallFont.drawString(graphics, name, (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + 145 - nameWidth - 7 + offsetX - 1, (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + (rowHeight << 1) + 1 + offsetY + textOffset);
               } else {
                  // One row per path entry; the row at cursorIndex gets a highlight inset by 1 px.
                  for(int row = 0; row < ((int[]) LevelTable.entries[slot])[2]; ++row) {
                     if (row == this.cursorIndex) {
                        graphics.setColor(11184810);
                        graphics.fillRect((int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + offsetX + 1, (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + offsetY + rowHeight * (row + 1) + 1, 143, rowHeight - 2);
                     }

                     // Index 0 of a level entry is its level type, offset by 202 into the text
                     // table for the row label.
                     label = Display2.getText(((int[]) LevelTable.entries[this.slotPaths[slot][row]])[0] + 202);
                     if (this.smallFont != null && this.altFont != null) {
                        int labelWidth = this.smallFont.bytesWidth(label);
                        // Rows that point at unlocked levels use the alternate font, while the
                        // width is still measured with smallFont.
                        TextRenderer rowFont = this.levelFlags[this.slotPaths[slot][row]] == 0 ? this.smallFont : this.altFont;
                        rowFont.drawBytes(graphics, label, (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + 145 - labelWidth - 2 + offsetX - 1 - 6, (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + rowHeight * (row + 1) + 1 + offsetY - 1 + textOffset);
                     }
                  }
               }

               // The selected icon is drawn again so it sits above its popup.
               if (this.levelFlags[slot] == 0) {
                  if (this.statusIcon != null) {
                     graphics.setClip((int)this.viewX + ((int[]) LevelTable.entries[slot])[0] - 15, (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] - 16, 29, 29);
                     graphics.drawImage(this.statusIcon, (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] - 15 - (((int[]) LevelTable.entries[slot])[3] > 0 ? 4 : 0) * 29 - (slot == this.selectedSlot ? 29 * (int)this.pulseScale : 0), (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] - 15, Graphics.TOP | Graphics.LEFT);
                  }
               } else if (this.questionIcon != null) {
                  graphics.setClip((int)this.viewX + ((int[]) LevelTable.entries[slot])[0] - 13, (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] - 17, 26, 33);
                  graphics.drawImage(this.questionIcon, (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] - 13 - (((int[]) LevelTable.entries[slot])[3] > 0 ? 4 : 0) * 26 - (slot == this.selectedSlot ? 26 * (int)this.pulseScale : 0), (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] - 17, Graphics.TOP | Graphics.LEFT);
               }
            }
         }

         // The popups left the clip narrowed, so it is reset before the top bar.
         graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
         // Bar height follows the font: its advance plus 6 px.
         int barHeight = Display2.font.advance() + 6;
         Display2.drawButton(graphics, 0, 0, graphics.getClipWidth(), barHeight, 10066329, 6710886, true);
         graphics.setColor(10066329);
         graphics.drawLine(0, barHeight, graphics.getClipWidth(), barHeight);
         Display2.font.drawBytes(graphics, Display2.getText(70), 5, 3);
         // Box on the right, three bar heights wide, with the percentage centered in it.
         Display2.drawButton(graphics, graphics.getClipWidth() - barHeight * 3, 0, barHeight * 3, barHeight, 16777215, 11184810, true);
         String percent = new StringBuffer().append(this.progressPercent).append("%").toString();
         Display2.mainFont.drawString(graphics, percent, graphics.getClipWidth() - (barHeight * 3 + Display2.mainFont.textWidth(percent)) / 2, (barHeight - Display2.mainFont.advance()) / 2);
      }
   }

   /**
    * Steps forward through the entries, wrapping around, until isUnlocked holds. Example with 10
    * entries and levelIndex 9: entry 0 is tried first.
    */
   private void selectNextUnlocked() {
      int level = this.levelIndex;

      do {
         level = (level + 1) % LevelTable.entries.length;
      } while(!this.isUnlocked(level));

      this.levelIndex = level;
   }

   /**
    * Handles one key in the first active state: network prompt, sub-menu, pending stack, unlocked
    * stack, variant menu, start dialog, then map navigation.
    */
   protected final void onKey(int keyCode) {
      if (this.assetsLoaded) {
         if (this.awaitingNetwork) {
            // Back cancels the prompt; confirm, the left soft key or FIRE opens the payment
            // screen.
            if (KeyMap.translateKey(keyCode) == -11) {
               GameScreen2.setActive(false);
               this.awaitingNetwork = false;
            } else if (Display2.keyAction(keyCode) == -5 || Display2.keyAction(keyCode) == -6 || Display2.gameAction(keyCode) == Canvas.FIRE) {
               GameScreen2.setActive(false);
               MainGameCanvas.openPaymentAds();
               this.awaitingNetwork = false;
            }

         } else if (this.subMenuActive) {
            // Stored for update, which passes it on to the sub-menu.
            this.lastKeyCode = keyCode;
         } else if (this.pendingLevelCount > 0) {
            // Any key dismisses one overlay entry.
            --this.pendingLevelCount;
         } else if (this.unlockedLevelCount > 0) {
            --this.unlockedLevelCount;
            // Clearing the model makes render3D build it again for the next unlocked level.
            this.levelModel = null;
         } else if (this.showLevelMenu) {
            if (KeyMap.translateKey(keyCode) == -3) {
               int level = this.levelIndex;

               do {
                  // Backward search with wraparound; adding the table length keeps the modulo from
                  // going negative.
                  level = (level - 1 + LevelTable.entries.length) % LevelTable.entries.length;
               } while(!this.isUnlocked(level));

               this.levelIndex = level;
            } else if (KeyMap.translateKey(keyCode) == -4) {
               this.selectNextUnlocked();
            } else if (KeyMap.translateKey(keyCode) == -11) {
               this.showLevelMenu = false;
            } else if (KeyMap.translateKey(keyCode) == -5) {
               this.exitingLevel = true;
               this.showLevelMenu = false;
               this.showDialog = false;
            }

         } else if (this.showDialog) {
            if (KeyMap.translateKey(keyCode) == -11) {
               this.showDialog = false;
            } else if (KeyMap.translateKey(keyCode) == -5) {
               // A slot with a flag, or a row whose level type is 6, starts at once; any other
               // opens the variant menu first.
               if (this.levelFlags[this.selectedSlot] != 0 || ((int[]) LevelTable.entries[this.slotPaths[this.selectedSlot][this.cursorIndex]])[0] == 6) {
                  this.exitingLevel = true;
                  this.showDialog = false;
               } else {
                  this.showLevelMenu = true;
               }
            }

         } else {
            int found;
            int bestX;
            int slot;
            // Left picks the nearest slot with a smaller x. bestX starts at 0, so slots at x 0 or
            // below are never picked. Example: from x 200 with candidates at 120 and 180, 180
            // wins.
            if (KeyMap.translateKey(keyCode) == -3) {
               found = -1;
               bestX = 0;

               for(slot = 0; slot < LevelTable.entries.length; ++slot) {
                  if (slot != this.selectedSlot && ((int[]) LevelTable.entries[slot])[2] >= 0 && ((int[]) LevelTable.entries[slot])[0] > bestX && ((int[]) LevelTable.entries[slot])[0] < ((int[]) LevelTable.entries[this.selectedSlot])[0]) {
                     found = slot;
                     bestX = ((int[]) LevelTable.entries[slot])[0];
                  }
               }

               if (found >= 0) {
                  this.selectedSlot = found;
                  // Restarts the pulse animation at frame 0.
                  this.pulseScale = 0.0F;
                  this.cursorIndex = 0;
                  this.centerOn(((int[]) LevelTable.entries[this.selectedSlot])[0], ((int[]) LevelTable.entries[this.selectedSlot])[1]);
               }
            } else if (KeyMap.translateKey(keyCode) == -4) {
               // Right picks the nearest slot with a larger x, below the starting bound of 1000.
               // From x 200 with candidates at 260 and 400, 260 wins.
               found = -1;
               bestX = 1000;

               for(slot = 0; slot < LevelTable.entries.length; ++slot) {
                  if (slot != this.selectedSlot && ((int[]) LevelTable.entries[slot])[2] >= 0 && ((int[]) LevelTable.entries[slot])[0] < bestX && ((int[]) LevelTable.entries[slot])[0] > ((int[]) LevelTable.entries[this.selectedSlot])[0]) {
                     found = slot;
                     bestX = ((int[]) LevelTable.entries[slot])[0];
                  }
               }

               if (found >= 0) {
                  this.selectedSlot = found;
                  this.pulseScale = 0.0F;
                  this.cursorIndex = 0;
                  this.centerOn(((int[]) LevelTable.entries[this.selectedSlot])[0], ((int[]) LevelTable.entries[this.selectedSlot])[1]);
               }
            } else if (KeyMap.translateKey(keyCode) == -1) {
               // Up and down wrap within the slot's row count: with 3 rows, up from 0 gives (0 - 1
               // + 3) % 3 = 2.
               this.cursorIndex = (this.cursorIndex - 1 + ((int[]) LevelTable.entries[this.selectedSlot])[2]) % ((int[]) LevelTable.entries[this.selectedSlot])[2];
            } else if (KeyMap.translateKey(keyCode) == -2) {
               this.cursorIndex = (this.cursorIndex + 1) % ((int[]) LevelTable.entries[this.selectedSlot])[2];
            } else if (KeyMap.translateKey(keyCode) == -11) {
               this.owner.leaveScreen();
            } else if (KeyMap.translateKey(keyCode) == -5 && !this.showDialog) {
               this.startLevel();
            }

         }
      }
   }

   /**
    * Sets levelIndex to -10, writes the slot state into GameView, and builds the screen that
    * matches GameView.levelType so its options and thumbnail can be read. Then it opens the dialog.
    */
   private void startLevel() {
      // The value -10 reaches GameView.playerIndex through applyLevelState; playerIndex is read
      // back after readOptions below.
      this.levelIndex = -10;
      this.applyLevelState();

      try {
         if (GameView.levelType == 0) {
            this.levelScreen = new InfoDialog();
         } else if (GameView.levelType == 1) {
            this.levelScreen = new GameView();
         } else if (GameView.levelType == 2) {
            this.levelScreen = new RaceScreen3();
         } else if (GameView.levelType == 3) {
            this.levelScreen = new LevelController();
         } else if (GameView.levelType == 4) {
            this.levelScreen = new ColorMatchScreen();
         } else if (GameView.levelType == 5) {
            this.levelScreen = new HelpScreen();
         } else if (GameView.levelType == 6) {
            this.levelScreen = new TrackLoader();
         }

         // A value of GameView.levelType outside 0 to 6 leaves levelScreen unchanged, so the
         // previous screen or null is used.
         this.levelScreen.readOptions();
         this.levelIndex = GameView.playerIndex;
         // For a slot without a flag, a variant that is not unlocked is moved to the next unlocked
         // one.
         if (this.levelFlags[this.selectedSlot] == 0 && !this.isUnlocked(this.levelIndex)) {
            this.selectNextUnlocked();
         }

         // Thumbnail built from the row's level file under /levels/ with the ts.png tiles.
         this.levelThumbnail = GameView.loadTiledImage(new StringBuffer().append("/levels/").append(this.levelNames[this.slotPaths[this.selectedSlot][this.cursorIndex]]).toString(), "/images/ts.png", false);
      } catch (IOException e) {
         // On an IOException the dialog still opens, keeping the thumbnail that was already set.
         e.printStackTrace();
      }

      this.showDialog = true;
   }

   /**
    * Copies the selected slot fields into the GameView statics read at game start. Clearing
    * loadedFlag makes the level load again.
    */
   private void applyLevelState() {
      GameView.playerIndex = this.levelIndex;
      GameView.currentLevel = this.levelNames[this.slotPaths[this.selectedSlot][this.cursorIndex]];
      // Read by the next constructor to decide whether to unlock the following level.
      startedLevel = this.slotPaths[this.selectedSlot][this.cursorIndex];
      GameView.levelType = ((int[]) LevelTable.entries[this.slotPaths[this.selectedSlot][this.cursorIndex]])[0];
      GameView.headerSize = ((int[]) LevelTable.entries[this.slotPaths[this.selectedSlot][this.cursorIndex]])[4];
      // Example: entry 12 gives m12.lvl.001.
      GameView.levelFile = new StringBuffer().append(this.levelNames[this.slotPaths[this.selectedSlot][this.cursorIndex]]).append(".001").toString();
      GameView.loadedFlag = false;
      GameView.seed = ((int[]) LevelTable.entries[this.slotPaths[this.selectedSlot][this.cursorIndex]])[5];
      GameView.pad = ((int[]) LevelTable.entries[this.slotPaths[this.selectedSlot][this.cursorIndex]])[6];
   }

   /**
    * Any release clears the stored key, so the sub-menu stops receiving it.
    */
   protected final void onKeyRelease(int keyCode) {
      this.lastKeyCode = Integer.MAX_VALUE;
   }

   public final String getLabel(int index) {
      return null;
   }

   /**
    * Star bits of one entry as stored in levelStars.
    */
   public final int getSlotValue(int index) {
      return this.levelStars[index];
   }

   /**
    * Tests bit number bit of the entry's stars: the loop builds 1 << bit, and a bit of 0 or less
    * tests bit 0. Example: bit 3 gives mask 8.
    */
   public final boolean hasStar(int level, int bit) {
      int remaining = bit;

      int mask;
      for(mask = 1; remaining > 0; --remaining) {
         mask <<= 1;
      }

      return (this.levelStars[level] & mask) > 0;
   }

   /**
    * Reads bestLevel from compressed record 1. If the store is missing, it creates the store and
    * writes the current bestLevel there instead.
    */
   private void loadProgress() {
      RecordStore store = null;
      DataInputStream in = null;

      try {
         // Opened without create, so a missing store throws and takes the branch below.
         store = RecordStore.openRecordStore(this.recordStoreName, false, RecordStore.AUTHMODE_PRIVATE, false);
         // Record 1 is compressed, and the first int inside it is the best level.
         byte[] record = Compression.decompress(store.getRecord(1));
         ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
         in = new DataInputStream(byteIn);
         this.bestLevel = in.readInt();
      } catch (RecordStoreException e) {
         // No saved progress yet: write the current best level as the first record
         RecordStore newStore = null;
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteOut);
         byte[] data = null;

         try {
            // When record 1 is missing, setRecord throws InvalidRecordIDException and the record
            // is added instead; in a new store the first added record gets id 1.
            newStore = RecordStore.openRecordStore(this.recordStoreName, true, RecordStore.AUTHMODE_PRIVATE, false);
            out.writeInt(this.bestLevel);
            data = Compression.compress(byteOut.toByteArray());
            newStore.setRecord(1, data, 0, data.length);
         } catch (InvalidRecordIDException e1) {
            try {
               newStore.addRecord(data, 0, data.length);
            } catch (RecordStoreException e2) {
               ;
            }
         } catch (RecordStoreException e1) {
            ;
         } catch (IOException e1) {
            ;
         } finally {
            try {
               if (newStore != null) {
                  newStore.closeRecordStore();
               }

               out.close();
            } catch (RecordStoreNotOpenException e1) {
               e1.printStackTrace();
            } catch (RecordStoreException e1) {
               e1.printStackTrace();
            } catch (IOException e1) {
               e1.printStackTrace();
            }

         }
      } catch (IOException e) {
         // An IOException while reading leaves bestLevel unchanged.
         ;
      } finally {
         try {
            // Both the store and the stream are closed whichever path was taken.
            if (store != null) {
               store.closeRecordStore();
            }

            if (in != null) {
               in.close();
            }
         } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
         } catch (RecordStoreException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }

      }

   }

   /**
    * Draws the 3D model inside the overlay panel by narrowing the viewport to the panel rectangle,
    * then restores the full-screen viewport.
    */
   public final void render3D() {
      if (!this.subMenuActive && (this.unlockedLevelCount > 0 || this.pendingLevelCount > 0 || this.showLevelMenu)) {
         this.owner.getRenderer().getGraphics3D().setViewport(Display2.screenWidth / 2 - this.panelWidth / 2, Display2.screenHeight / 2 - this.panelHeight / 2, this.panelWidth, this.panelHeight);
         this.owner.getRenderer().setViewSize(this.panelWidth, this.panelHeight);
         int level;
         if (this.pendingLevelCount <= 0 && !this.showLevelMenu) {
            if (this.unlockedLevelCount > 0) {
               // Built once per unlocked entry. The texture comes from the first star bit set
               // among 0 to 4: bits 0 and 1 use tc.png, 2 uses tsn.png, 3 td.png and 4 tf.png, and
               // no bit set keeps tc.png.
               if (this.levelModel == null) {
                  level = this.unlockedLevels[this.unlockedLevelCount - 1];

                  try {
                     String texture = "/images/tc.png";

                     for(int kind = 0; kind < 5; ++kind) {
                        if (this.hasStar(level, kind)) {
                           if (kind != 0 && kind != 1) {
                              if (kind == 2) {
                                 texture = "/images/tsn.png";
                              } else if (kind == 3) {
                                 texture = "/images/td.png";
                              } else if (kind == 4) {
                                 texture = "/images/tf.png";
                              }
                           } else {
                              texture = "/images/tc.png";
                           }
                           break;
                        }
                     }

                     StringBuffer path = new StringBuffer().append("/levels/");
                     this.levelModel = new QuadSprite(GameView.loadTiledImage(path.append(this.levelNames[level]).toString(), texture, true));
                  } catch (Exception e) {
                     ;
                  }
               }

               // Post-multiplication applies the steps to the model in reverse: it is scaled by
               // 0.6, spun about z by rotationAngle, tilted -45 degrees about x, then moved 2.5
               // units in front of the camera.
               GameScreen.sharedTransform.setIdentity();
               GameScreen.sharedTransform.postTranslate(0.0F, 1.0F, -2.5F);
               GameScreen.sharedTransform.postRotate(-45.0F, 1.0F, 0.0F, 0.0F);
               GameScreen.sharedTransform.postRotate(this.rotationAngle, 0.0F, 0.0F, 1.0F);
               GameScreen.sharedTransform.postScale(0.6F, 0.6F, 0.6F);
               this.levelModel.render(this.owner.getRenderer(), GameScreen.sharedTransform);
            }
         } else {
            // Model of the pending level or chosen variant: turned 180 degrees about y, tilted 60
            // degrees about x and spun by rotationAngle.
            GameScreen.sharedTransform.setIdentity();
            GameScreen.sharedTransform.postTranslate(0.0F, 0.2F, -2.5F);
            GameScreen.sharedTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
            GameScreen.sharedTransform.postRotate(60.0F, 1.0F, 0.0F, 0.0F);
            GameScreen.sharedTransform.postRotate(this.rotationAngle, 0.0F, 0.0F, 1.0F);
            level = this.showLevelMenu ? this.levelIndex : this.pendingLevels[this.pendingLevelCount - 1];
            // The model is fetched every frame with the current angle.
            this.owner.getRenderer().renderNode(GameScreen.levelStats.getModel(level, this.rotationAngle).getMesh(), GameScreen.sharedTransform);
         }

         this.owner.getRenderer().getGraphics3D().setViewport(0, 0, Display2.screenWidth, Display2.screenHeight);
      } else {
         this.owner.getRenderer().getGraphics3D().setViewport(0, 0, 1, 1);
         this.owner.getRenderer().getGraphics3D().setViewport(0, 0, Display2.screenWidth, Display2.screenHeight);
         this.owner.getRenderer().setViewSize(Display2.screenWidth, Display2.screenHeight);
      }

   }

   /**
    * Downloads the saved record from the server, stores it as record 1 and reloads the map from
    * it. A message code is pushed through GameScreen2 for each outcome, with 15 for format and I/O
    * failures.
    */
   public final void restoreProgress() {
      RecordStore store = null;
      byte[] data = null;
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteOut);

      try {
         // The request body is the byte 111 and the device info as UTF, compressed and posted to
         // downloadUrl.
         out.writeByte(111);
         out.writeUTF(GameState.getDeviceInfo());
         data = ScoreClient.postRequest(downloadUrl, true, Compression.compress(byteOut.toByteArray()));
         out.close();
         byteOut.close();
         ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(byteIn);
         // The reply holds the string OK; then, only when no device info is stored locally, a
         // device info string that is saved; then a status byte where 0 means success; then a
         // length and the record bytes.
         if (GameState.readByteString(in).compareTo("OK") != 0) {
            GameScreen2.pushCode(15);
            return;
         }

         if (GameState.getDeviceInfo().length() == 0) {
            GameState.setDeviceInfo(GameState.readByteString(in));
            GameState.saveState();
         }

         if (in.readByte() != 0) {
            GameScreen2.pushCode(28);
            return;
         }

         int length = in.readInt();
         // The length must fit within the bytes left, or the reply is rejected.
         if (length < 0 || length > in.available()) {
            GameScreen2.pushCode(15);
            return;
         }

         data = new byte[length];
         in.read(data);
         // Stored as received; loadProgress decompresses it, matching the compressed record that
         // uploadProgress sends.
         store = RecordStore.openRecordStore(this.recordStoreName, true, RecordStore.AUTHMODE_PRIVATE, false);
         try {
            store.setRecord(1, data, 0, data.length);
         } catch (InvalidRecordIDException e) {
            // A store with no record 1 yet: the first record added gets id 1.
            store.addRecord(data, 0, data.length);
         } finally {
            try {
               if (store != null) {
                  store.closeRecordStore();
               }
            } catch (RecordStoreNotOpenException e) {
               e.printStackTrace();
            } catch (RecordStoreException e) {
               e.printStackTrace();
            }
         }

         // Reloads bestLevel from the record just written.
         this.loadProgress();
         this.progressPercent = 0;
         this.progressPercent = (int)((100 * this.progressPercent) / -7.0F);
         this.slotPaths = new int[0][];
         this.starCount = 0;
         if (this.loadCounter <= this.bestLevel) {
            GameState.markResultsShown();
         }

         bestLevelNumber = this.bestLevel;
         // With the counter at 0, the centerOn inside resetSelection makes it 1, so the view jumps
         // straight to the new selection.
         this.initCounter = 0;
         this.resetSelection();
         GameState.markTutorialDone();
         this.owner.resetToMenu();
         GameScreen2.pushCode(29);
      } catch (InvalidRecordIDException e) {
         try {
            store.addRecord(data, 0, data.length);
         } catch (RecordStoreException e1) {
            ;
         }
      } catch (RecordStoreException e) {
         GameScreen2.pushCode(15);
      } catch (IOException e) {
         GameScreen2.pushCode(15);
      }

   }

   /**
    * Sends the stored record 1, still compressed, with a length prefix, and pushes a message code
    * for the reply.
    */
   public final void uploadProgress() {
      RecordStore store = null;
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteOut);

      try {
         store = RecordStore.openRecordStore(this.recordStoreName, false, RecordStore.AUTHMODE_PRIVATE, false);
         byte[] record = store.getRecord(1);
         // The request is the byte 111, the device info as UTF, the record length and the record
         // bytes, compressed as a whole and posted to uploadUrl.
         out.writeByte(111);
         out.writeUTF(GameState.getDeviceInfo());
         out.writeInt(record.length);
         out.write(record);
         byte[] reply = ScoreClient.postRequest(uploadUrl, true, Compression.compress(byteOut.toByteArray()));
         ByteArrayInputStream byteIn = new ByteArrayInputStream(reply);
         DataInputStream in = new DataInputStream(byteIn);
         if (GameState.readByteString(in).compareTo("OK") != 0) {
            GameScreen2.pushCode(15);
            return;
         }

         if (GameState.getDeviceInfo().length() == 0) {
            GameState.setDeviceInfo(GameState.readByteString(in));
            GameState.saveState();
         }

         // A status byte of 0 pushes code 27; any other value pushes 16.
         if (in.readByte() == 0) {
            GameScreen2.pushCode(27);
            return;
         }

         GameScreen2.pushCode(16);
      } catch (RecordStoreException e) {
         // A missing store or record, or any I/O failure, pushes code 15.
         GameScreen2.pushCode(15);
         return;
      } catch (IOException e) {
         GameScreen2.pushCode(15);
         return;
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }

            out.close();
         } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
         } catch (RecordStoreException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }

      }

   }

   public final boolean handlePointer(int x, int y) {
      return false;
   }

   /**
    * A release after a drag only clears the drag origin. Other releases are taps, handled by
    * widget, sub-menu, menus and slots in that order.
    */
   public final void onPointerReleased(int x, int y) {
      if (this.dragged) {
         this.pointerStartX = -1;
         this.pointerStartY = -1;
         this.dragged = false;
      } else if (super.handlePointer(x, y)) {
         this.needsRedraw = true;
      } else if (this.subMenuActive) {
         // Coordinates are made relative to the centered panel before the hit test.
         this.needsRedraw = this.subMenu.containsPoint(x - (Display2.screenWidth - this.panelWidth) / 2, y - (Display2.screenHeight - this.panelHeight) / 2);
      } else if (this.unlockedLevelCount <= 0 && this.pendingLevelCount <= 0) {
         if (this.showLevelMenu) {
            // Left arrow box: the 13 px icon padded by 10 px or more on each side; a tap there
            // acts as the left key.
            if (x >= (Display2.screenWidth - this.panelWidth) / 2 + 2 - 3 - 10 && x <= (Display2.screenWidth - this.panelWidth) / 2 + 2 + 13 + 6 + 10 && y >= Display2.screenHeight / 2 + this.panelHeight / 2 - 56 - 3 - 10 && y <= Display2.screenHeight / 2 + this.panelHeight / 2 - 43 + 6 + 10) {
               DR.buzz();
               this.onKey(Display2.leftKey());
               this.needsRedraw = true;
            } else if (x >= (Display2.screenWidth + this.panelWidth) / 2 - 2 - 13 - 3 - 10 && x <= (Display2.screenWidth + this.panelWidth) / 2 - 2 + 6 + 10 && y >= Display2.screenHeight / 2 + this.panelHeight / 2 - 56 - 3 - 10 && y <= Display2.screenHeight / 2 + this.panelHeight / 2 - 43 + 6 + 10) {
               DR.buzz();
               this.onKey(Display2.rightKey());
               this.needsRedraw = true;
            } else if (x >= (Display2.screenWidth - this.panelWidth) / 2 && x <= (Display2.screenWidth + this.panelWidth) / 2 && y >= (Display2.screenHeight - this.panelHeight) / 2 && y <= (Display2.screenHeight + this.panelHeight) / 2) {
               DR.buzz();
               this.exitingLevel = true;
               this.showLevelMenu = false;
               this.showDialog = false;
            } else {
               this.showLevelMenu = false;
            }
         } else if (this.showDialog) {
            // The dialog box is 228 px wide and as tall as the thumbnail plus 19 px, but at least
            // 120 px. Example: a 90 px thumbnail gives 120.
            int dialogHeight = 14 + this.levelThumbnail.getHeight() + 5;
            if (dialogHeight < 120) {
               dialogHeight = 120;
            }

            int dialogX = (Display2.screenWidth - 228) / 2;
            int dialogY = (Display2.screenHeight - dialogHeight) / 2;
            if (x >= dialogX && x <= dialogX + 228 && y >= dialogY && y <= dialogY + dialogHeight) {
               // Same rule as the confirm key in onKey.
               if (this.levelFlags[this.selectedSlot] != 0 || ((int[]) LevelTable.entries[this.slotPaths[this.selectedSlot][this.cursorIndex]])[0] == 6) {
                  this.exitingLevel = true;
                  this.showDialog = false;
               } else {
                  this.showLevelMenu = true;
               }

               DR.buzz();
            } else {
               this.showDialog = false;
            }
         } else {
            int slot;
            for(slot = 0; slot < LevelTable.entries.length; ++slot) {
               // Hit test for the open popup, using the same row height, popup height and flip
               // offsets as paintBackground.
               if (((int[]) LevelTable.entries[slot])[2] >= 0 && !this.exitingLevel && slot == this.selectedSlot) {
                  int rowHeight = 15;
                  if (GameState.getTouchControls()) {
                     rowHeight = 30;
                  }

                  int popupHeight = this.levelFlags[slot] != 0 ? rowHeight * 30 / 9 : rowHeight * (1 + (((int[]) LevelTable.entries[slot])[2] < this.maxSlots ? ((int[]) LevelTable.entries[slot])[2] : this.maxSlots));
                  int offsetX = 0;
                  int offsetY = 0;
                  if ((int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + 145 > Display2.screenWidth) {
                     offsetX = -145;
                  }

                  if ((int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + popupHeight > Display2.screenHeight) {
                     offsetY = -popupHeight;
                  }

                  // The popup of a slot with a flag starts the level when tapped anywhere inside
                  // it.
                  if (this.levelFlags[slot] != 0 && x >= (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + offsetX + 2 && x <= (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + offsetX + 2 + 145 && y >= (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + offsetY + 2 && y <= (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + offsetY + 2 + popupHeight) {
                     DR.buzz();
                     this.startLevel();
                     this.needsRedraw = true;
                     return;
                  }

                  for(int row = 0; row < ((int[]) LevelTable.entries[slot])[2]; ++row) {
                     // Rows start one rowHeight down, below the header. Tapping the highlighted
                     // row starts it; tapping another row moves the highlight.
                     if (x >= (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + offsetX && x <= (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + offsetX + 145 && y >= (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + offsetY + rowHeight * (row + 1) && y <= (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + offsetY + rowHeight * (row + 1) + rowHeight) {
                        if (this.cursorIndex == row) {
                           DR.buzz();
                           this.startLevel();
                        } else {
                           this.cursorIndex = row;
                        }

                        this.needsRedraw = true;
                        return;
                     }
                  }
               }
            }

            for(slot = 0; slot < LevelTable.entries.length; ++slot) {
               // Other slots are hit within a 49 by 49 box around their map point, starting 25 px
               // to the left and 26 px above it.
               if (slot != this.selectedSlot && ((int[]) LevelTable.entries[slot])[2] >= 0 && x >= (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] - 25 && x <= (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] - 25 + 49 && y >= (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] - 26 && y <= (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] - 26 + 49) {
                  DR.buzz();
                  this.selectedSlot = slot;
                  this.pulseScale = 0.0F;
                  this.cursorIndex = 0;
                  this.centerOn(((int[]) LevelTable.entries[slot])[0], ((int[]) LevelTable.entries[slot])[1]);
                  this.needsRedraw = true;
                  return;
               }
            }
         }

      } else {
         // While overlay entries show, a tap acts as a key and dismisses one of them.
         this.onKey(0);
      }
   }

   /**
    * Dragging over the selected popup's rows moves the highlight; otherwise the map pans with the
    * pointer.
    */
   public final void onPointerDragged(int x, int y) {
      for(int slot = 0; slot < LevelTable.entries.length; ++slot) {
         if (((int[]) LevelTable.entries[slot])[2] >= 0 && !this.exitingLevel && slot == this.selectedSlot) {
            // The hit geometry here uses 9 or 16 px rows and a 95 px width.
            int rowHeight = 9;
            if (GameState.getTouchControls()) {
               rowHeight = 16;
            }

            int popupHeight = this.levelFlags[slot] != 0 ? rowHeight * 30 / 9 : rowHeight * (1 + (((int[]) LevelTable.entries[slot])[2] < this.maxSlots ? ((int[]) LevelTable.entries[slot])[2] : this.maxSlots));
            int offsetX = 0;
            int offsetY = 0;
            if ((int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + 95 > Display2.screenWidth) {
               offsetX = -95;
            }

            if ((int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + popupHeight > Display2.screenHeight) {
               offsetY = -popupHeight;
            }

            for(int row = 0; row < ((int[]) LevelTable.entries[slot])[2]; ++row) {
               if (x >= (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + offsetX && x <= (int)this.viewX + ((int[]) LevelTable.entries[slot])[0] + offsetX + 95 && y >= (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + offsetY + rowHeight * (row + 1) && y <= (int)this.viewY + ((int[]) LevelTable.entries[slot])[1] + offsetY + rowHeight * (row + 1) + rowHeight) {
                  this.cursorIndex = row;
                  return;
               }
            }
         }
      }

      // Pans by the movement since the previous drag event; the first event after a release only
      // records the point.
      if (this.pointerStartX >= 0 && this.pointerStartY >= 0) {
         this.targetX += x - this.pointerStartX;
         this.targetY += y - this.pointerStartY;
         this.clampView();
         // The distance is scaled by 1000, so the next update step overshoots and is snapped onto
         // the target, and the view follows the pointer at once.
         this.scrollVelX = 1000 * (this.targetX - (int)this.viewX);
         this.scrollVelY = 1000 * (this.targetY - (int)this.viewY);
      }

      this.pointerStartX = x;
      this.pointerStartY = y;
      // This tells onPointerReleased that the pointer was dragged, so it resets the drag origin.
      this.dragged = true;
   }
}
