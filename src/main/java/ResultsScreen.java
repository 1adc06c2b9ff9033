import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Results view; reads the selected entry from HudScreen.gameData, so that must be set before
 * loadState runs.
 */
public final class ResultsScreen extends HelpScreen {
   private byte[] responseData = null;

   public ResultsScreen(MainGameCanvas canvas) {
      super(canvas);
      // This expression builds a string that is never stored.
      new StringBuffer().append(GameState.baseUrl).append("?a=m").toString();
      SantaPlayer.turboEnabled = true;
   }

   /**
    * responseData must be loaded here before createFrameLoader wraps it in a stream.
    */
   public final void loadState() {
      this.rowValue = HudScreen.gameData.getSelectedScore();
      this.rowIndex = HudScreen.gameData.getSelectedType();
      this.responseData = HudScreen.gameData.getSelectedThumbnail();
      this.rowIndex = HudScreen.gameData.getSelectedType();
      this.category = 1;
      this.rowCount = 0;
   }

   protected final void createFrameLoader() {
      this.raceScreen = new RaceScreen(this.canvas, this, new ByteArrayInputStream(this.responseData));
   }

   protected final void initTitle() {
      this.loadData(HudScreen.gameData.openDataStream());
   }

   protected final void createSprites() {
      this.tileGrid = new TileGrid(Assets.textures, HudScreen.gameData.openDataStream());
   }

   protected final void buildFrameBuffer() {
      this.boardView = new DirectionArrow(this.canvas.getWidth(), this.canvas.getHeight());

      for(int i = 0; i < this.getCarCount(); ++i) {
         this.boardView.addCar(this.raceScreen.getCar(i));
      }

      this.boardView.setImage((Image)null);
      this.boardView.setLevel((long)HudScreen.gameData.getSelectedLevel());
   }

   public final void paint(Graphics g) {
      int barHeight;
      // Bar height is 15/196 of the clip height, capped at 20; e.g. a 196 px clip gives 15.
      if((barHeight = g.getClipHeight() * 15 / 196) > 20) {
         barHeight = 20;
      }

      int top;
      if(GameState.getOrientationIfReady() == 0) {
         // Space left after eight bar heights is split into seven gaps, each capped at 30; e.g.
         // height 320, bar 20, header 0 gives (320-160)/7 = 22.
         top = g.getClipHeight() - (barHeight << 2 << 1) - this.headerHeight;
      } else {
         top = g.getClipWidth() - (barHeight << 2 << 1);
      }

      if((top /= 7) > 30) {
         top = 30;
      }

      int spacing = barHeight * 2 + top;
      // The bar image is cached after its first build, so later changes to clip size do not resize
      // it.
      if(this.barImage == null) {
         this.barImage = Image.createImage(g.getClipWidth() - 20, barHeight * 2);
         Graphics barGraphics;
         Display2.drawGradient(barGraphics = this.barImage.getGraphics(), 0, 0, g.getClipWidth() - 20, barHeight << 1, 5592405, 10066329, true);
         barGraphics.setColor(10066329);
         barGraphics.fillRect(0, barHeight, g.getClipWidth() - 20 - 1, barHeight);
         barGraphics.setColor(7829367);
         barGraphics.drawRect(0, 0, g.getClipWidth() - 20 - 1, (barHeight << 1) - 1);
      }

      if(GameState.getOrientationIfReady() == 0) {
         int current = this.getCurrentValue();
         int extra = this.getExtraValue();
         g.setColor(7829367);
         this.drawBar(g, 0, 171, HudScreen.gameData.getSelectedLevel(), 10, top, barHeight, spacing);
         this.drawBar(g, 1, 172, current, 10, top, barHeight, spacing);
         this.drawBar(g, 2, 68, extra, 10, top, barHeight, spacing);
      }

   }

   protected final void paintBackground(Graphics g) {
   }

   public final void keyPressed(int key) {
      // State 22 is turned into 24 on any key; every other state uses the base handling.
      if(this.state == 22) {
         this.state = 24;
      } else {
         super.keyPressed(key);
      }
   }

   protected final void updateFrameBuffer() {
      this.boardView.setLevel((long)HudScreen.gameData.getSelectedLevel());
   }
}
