/*
 * InfoDialog screen that gets its race data from the entry selected in the static TourManager
 * gameData. readOptions copies the entry's score, type and thumbnail bytes; createBoardModel then
 * wraps those bytes in a stream for RaceScreen. Level and track loading each open a fresh data
 * stream. A Compression renderer is filled with the board's cars and timed to the selected
 * progress. drawTitle draws two sliding rows: the progress, and a value from clampValue whose
 * meaning depends on scoreMode.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudScreen extends InfoDialog {
   /**
    * Must be set before readOptions, createRenderer, loadLevelFile or createTrack run;
    * ResultsScreen reads it too.
    */
   public static TourManager gameData = null;
   /**
    * 0 routes clampValue to the inherited clamp; any other value routes it to getPenalty.
    */
   private int scoreMode = 0;
   private byte[] responseData = null;

   public HudScreen(MainGameCanvas canvas, int mode) {
      super(canvas);
      new StringBuffer().append(GameState.serverBaseUrl).append("?a=m").toString();
      SantaPlayer.turboEnabled = true;
      this.scoreMode = mode;
      this.hintsEnabled = true;
   }

   public final void readOptions() {
      this.loaded = gameData.getSelectedScore();
      this.variant = gameData.getSelectedType();
      // Kept here so that createBoardModel can wrap it.
      this.responseData = gameData.getSelectedThumbnail();
      this.variant = gameData.getSelectedType();
      this.mode = 1;
      this.opponentCount = 0;
   }

   protected final void createBoardModel() {
      this.board = new RaceScreen(this.owner, this, new ByteArrayInputStream(this.responseData));
   }

   protected final void createRenderer() {
      this.renderer = new Compression(this.owner.getWidth(), this.owner.getHeight());
      // Time is cleared while cars are added, then set to the selected progress.
      this.renderer.setTime(0L);
      this.renderer.setImage(null);

      for(int i = 0; i < this.getCount(); ++i) {
         this.renderer.addCar(this.board.getCar(i));
      }

      this.renderer.setCountdown((byte)0);
      this.renderer.setTime(gameData.getSelectedProgress());
   }

   protected final void loadLevelFile() {
      // Each call opens a new stream, so level and track are parsed independently.
      this.readLevelStream(gameData.openDataStream());
   }

   protected final void createTrack() {
      this.track = new TileGrid(Assets.textures, gameData.openDataStream());
   }

   public final int clampValue(int value) {
      return this.scoreMode == 0?super.clampValue(value):super.getPenalty(value);
   }

   public final void drawTitle(Graphics g) {
      int barHeight;
      // Bar height is 15/196 of the clip height, capped at 20: a 240-pixel clip gives 3600/196 =
      // 18, and 320 gives 24, capped to 20.
      if((barHeight = g.getClipHeight() * 15 / 196) > 20) {
         barHeight = 20;
      }

      int top;
      if(GameState.getOrientationIfReady() == 0) {
         // The gap is what remains after eight bar heights (and the bottom bar in orientation 0),
         // divided by 7 and capped at 30; for example 320 − 160 − 20 = 140 gives 20.
         top = g.getClipHeight() - (barHeight << 2 << 1) - this.bottomBarHeight;
      } else {
         top = g.getClipWidth() - (barHeight << 2 << 1);
      }

      if((top /= 7) > 30) {
         top = 30;
      }

      int spacing = barHeight * 2 + top;
      // The row image is built once from the clip width of the first draw and reused after that.
      if(this.rowImage == null) {
         this.rowImage = Image.createImage(g.getClipWidth() - 20, barHeight * 2);
         Graphics barGraphics;
         Display2.drawButton(barGraphics = this.rowImage.getGraphics(), 0, 0, g.getClipWidth() - 20, barHeight << 1, 5592405, 10066329, true);
         barGraphics.setColor(10066329);
         barGraphics.fillRect(0, barHeight, g.getClipWidth() - 20 - 1, barHeight);
         barGraphics.setColor(7829367);
         barGraphics.drawRect(0, 0, g.getClipWidth() - 20 - 1, (barHeight << 1) - 1);
      }

      // Rows are drawn only in orientation 0.
      if(GameState.getOrientationIfReady() == 0) {
         g.setColor(7829367);
         this.drawBar(g, 0, 171, gameData.getSelectedProgress(), 10, top, barHeight, spacing);
         // The second row shows clampValue(0), so its content follows scoreMode.
         this.drawBar(g, 1, 172, this.clampValue(0), 10, top, barHeight, spacing);
      }

   }

   /**
    * Each row is two bar heights tall; even rows slide left and odd rows slide right by timeLeft.
    */
   private void drawBar(Graphics g, int row, int labelId, int value, int padding, int top, int rowHeight, int spacing) {
      // Row y is top + row × spacing. The label is centred in the upper half and the clock value
      // in the lower half, both right-aligned 16 pixels from the edge and offset together with the
      // image.
      int y = top + spacing * row;
      int off = row % 2 == 0 ? (int)(-this.timeLeft) : (int)this.timeLeft;
      g.drawImage(this.rowImage, off + 10, y, Graphics.TOP | Graphics.LEFT);
      int midY = row * spacing + top + (rowHeight - 7) / 2;
      byte[] label = Display2.getText(labelId);
      Display2.font.drawBytes(g, label, g.getClipWidth() - 10 - 6 - Display2.font.bytesWidth(label) + off, midY);
      midY = row * spacing + top + rowHeight + (rowHeight - 7) / 2;
      Display2.font.drawClock(g, value, g.getClipWidth() - 10 - 6 - Display2.font.clockWidth(value) + off, midY);
   }

   protected final void drawStatusBar(Graphics g) {
   }

   public final void onKey(int key) {
      // In state 22 any key moves the screen to state 24; in other states the key goes to the base
      // class.
      if(this.state == 22) {
         this.state = 24;
      } else {
         super.onKey(key);
      }
   }

   protected final void onLevelReady() {
      // Re-syncs the renderer clock to the selected progress once the level is ready.
      this.renderer.setTime(gameData.getSelectedProgress());
   }
}
