/*
 * HelpScreen counterpart of HudScreen with the same data path from HudScreen.gameData: readOptions
 * copies the selected entry, createBoardModel wraps its thumbnail bytes for RaceScreen, and level
 * and track each open their own data stream. Its renderer is a DirectionArrow. drawTitle shows
 * three rows in orientation 0: the selected progress, the current limit and the bonus.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Results view; reads the selected entry from HudScreen.gameData, so that must be set before
 * readOptions runs.
 */
public final class ResultsScreen extends HelpScreen {
   private byte[] responseData = null;

   public ResultsScreen(MainGameCanvas canvas) {
      super(canvas);
      new StringBuffer().append(GameState.serverBaseUrl).append("?a=m").toString();
      SantaPlayer.turboEnabled = true;
   }

   /**
    * responseData must be loaded here before createBoardModel wraps it in a stream.
    */
   public final void readOptions() {
      this.loaded = HudScreen.gameData.getSelectedScore();
      this.variant = HudScreen.gameData.getSelectedType();
      this.responseData = HudScreen.gameData.getSelectedThumbnail();
      this.variant = HudScreen.gameData.getSelectedType();
      this.mode = 1;
      this.opponentCount = 0;
   }

   protected final void createBoardModel() {
      this.board = new RaceScreen(this.owner, this, new ByteArrayInputStream(this.responseData));
   }

   protected final void loadLevelFile() {
      this.readLevelStream(HudScreen.gameData.openDataStream());
   }

   protected final void createTrack() {
      this.track = new TileGrid(Assets.textures, HudScreen.gameData.openDataStream());
   }

   protected final void createRenderer() {
      // Unlike HudScreen, the time is not cleared first; cars are added, then the image is cleared
      // and the time is set.
      this.renderer = new DirectionArrow(this.owner.getWidth(), this.owner.getHeight());

      for(int i = 0; i < this.getCount(); ++i) {
         this.renderer.addCar(this.board.getCar(i));
      }

      this.renderer.setImage(null);
      this.renderer.setTime(HudScreen.gameData.getSelectedProgress());
   }

   public final void drawTitle(Graphics g) {
      int barHeight;
      // Same sizing as HudScreen: bar height is 15/196 of the clip height, capped at 20.
      if((barHeight = g.getClipHeight() * 15 / 196) > 20) {
         barHeight = 20;
      }

      int top;
      if(GameState.getOrientationIfReady() == 0) {
         // Eight bar heights are reserved and the remainder is split by 7 and capped at 30, even
         // though only three rows are drawn.
         top = g.getClipHeight() - (barHeight << 2 << 1) - this.bottomBarHeight;
      } else {
         top = g.getClipWidth() - (barHeight << 2 << 1);
      }

      if((top /= 7) > 30) {
         top = 30;
      }

      int spacing = barHeight * 2 + top;
      // Cached after the first draw and sized from that draw's clip width.
      if(this.rowImage == null) {
         this.rowImage = Image.createImage(g.getClipWidth() - 20, barHeight * 2);
         Graphics barGraphics;
         Display2.drawButton(barGraphics = this.rowImage.getGraphics(), 0, 0, g.getClipWidth() - 20, barHeight << 1, 5592405, 10066329, true);
         barGraphics.setColor(10066329);
         barGraphics.fillRect(0, barHeight, g.getClipWidth() - 20 - 1, barHeight);
         barGraphics.setColor(7829367);
         barGraphics.drawRect(0, 0, g.getClipWidth() - 20 - 1, (barHeight << 1) - 1);
      }

      if(GameState.getOrientationIfReady() == 0) {
         // Both values are fetched each frame, so the rows follow live changes.
         int current = this.getCurrentLimit();
         int extra = this.getBonus();
         g.setColor(7829367);
         this.drawRow(g, 0, 171, HudScreen.gameData.getSelectedProgress(), 10, top, barHeight, spacing);
         this.drawRow(g, 1, 172, current, 10, top, barHeight, spacing);
         // The third row sits two spacings below the first.
         this.drawRow(g, 2, 68, extra, 10, top, barHeight, spacing);
      }

   }

   protected final void drawStatusBar(Graphics g) {
   }

   public final void onKey(int key) {
      // A key press in state 22 only advances the state to 24.
      if(this.state == 22) {
         this.state = 24;
      } else {
         super.onKey(key);
      }
   }

   protected final void onLevelReady() {
      // Re-syncs the renderer clock to the selected progress once the level is ready.
      this.renderer.setTime(HudScreen.gameData.getSelectedProgress());
   }
}
