/*
 * Draws an in-game overlay and also provides static byte compression. Setters store the timer,
 * rank, touch state and countdown, tick counts down the cooldown and message timers, and render
 * draws either the countdown text or, when difficulty is not 0, the meter, touch buttons, status
 * and rank, each laid out for orientation 0, 1 or 3. Images are cached already rotated to
 * lastAngle; updateLayout moves the layout and turns each cached image by the change in
 * GameState's rotation angle. compress and decompress are an adaptive arithmetic coder over 257
 * symbols, with 256 marking end of data, and the two sides must update and halve their counts
 * identically.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public class Compression
{
  // Canvas dimensions
  protected int screenWidth;
  protected int screenHeight;

  // Game state variables
  protected int seconds;
  protected long elapsedTime;

  // Cached images
  private Image backgroundImage;
  private Image frameImage;
  private Image barImage;
  private Image iconImage;
  private Image rankImage;

  // Layout positions
  protected int timeX;
  protected int timeY;
  protected int rankX;
  protected int rankY;
  protected int edgeOffset;

  // Level data
  private int level;

  private Image overlayImage;
  private SantaPlayer[] items;
  private int[] itemColors;
  private int itemCount;

  private int rank;
  /**
   * render shows countdown text only for values below 4, so the starting value 5 shows none and
   * the normal overlay is drawn instead.
   */
  private byte countdown; // countdown phase

  /**
   * Angle the cached images are currently rotated to; updateLayout turns them by the difference
   * from GameState's angle and then stores the new angle here.
   */
  private int lastAngle;

  // Progress bar state
  private float meterValue;
  /**
   * Built once in render as an 80 by 6 strip of four 20-pixel segments, then rotated; the part
   * shown is clipped from its centre at 40 pixels per unit of meterValue, and a meterValue of -100
   * hides the whole meter.
   */
  private Image meterImage;
  private float cooldown;

  private int itemTotal;

  // Onscreen message
  private String message;
  private float messageTimer;
  private int messageWidth;

  private Image leftImage;
  private Image rightImage;
  private Image touchedImage;
  private Image pauseImage;

  private int touchSide; // -1=inactive, 0=left, 1=right, 3=pause

  protected int speed;
  private int timeDelta;

  private Transform viewTransform;

  /**
   * Every field is reset first; width and height are then stored, but updateLayout replaces them
   * with Display2's size. A failed rank image load is ignored and leaves rankImage null.
   */
  public Compression(int width, int height)
  {
    this.screenWidth = 0;
    this.screenHeight = 0;
    this.seconds = 0;
    this.elapsedTime = 0L;
    this.backgroundImage = null;
    this.frameImage = null;
    this.barImage = null;
    this.iconImage = null;
    this.rankImage = null;
    this.timeX = 0;
    this.timeY = 0;
    this.rankX = 0;
    this.rankY = 0;
    this.edgeOffset = 0;
    this.level = 0;
    this.overlayImage = null;
    this.items = null;
    this.itemColors = null;
    this.itemCount = 0;
    this.rank = 0;
    this.countdown = 5;
    this.lastAngle = 0;
    this.meterValue = -100.0F;
    this.meterImage = null;
    this.cooldown = 0.0F;
    this.itemTotal = 0;
    this.message = "";
    this.messageTimer = 0.0F;
    this.messageWidth = 0;
    this.leftImage = null;
    this.rightImage = null;
    this.touchedImage = null;
    this.pauseImage = null;
    this.touchSide = -1;
    this.speed = 0;
    this.timeDelta = 0;
    this.viewTransform = null;
    this.screenWidth = width;
    this.screenHeight = height;
    try
    {
      this.rankImage = Image.createImage(ResourceArchive.open("/images/rank.png"));
    }
    catch (IOException e)
    {
    }
    updateLayout();
    // viewTransform is still null here, so this block runs on every construction, loading the four
    // textures and building a QuadSprite for each.
    if (this.viewTransform == null)
    {
      this.viewTransform = new Transform();
      try
      {
        Image leftTexture = Image.createImage(ResourceArchive.open("/tex/left.png"));
        new QuadSprite(leftTexture, false, true, false);
        Image rightTexture = Image.createImage(ResourceArchive.open("/tex/right.png"));
        new QuadSprite(rightTexture, false, true, false);
        Image pauseTexture = Image.createImage(ResourceArchive.open("/tex/pause.png"));
        new QuadSprite(pauseTexture, false, true, false);
        Image touchedTexture = Image.createImage(ResourceArchive.open("/tex/touched.png"));
        new QuadSprite(touchedTexture, false, true, false);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  public final void setTimeDelta(int timeDelta)
  {
    this.timeDelta = timeDelta;
  }

  public final void setItemTotal(int itemTotal)
  {
    this.itemTotal = itemTotal;
  }

  /**
   * Recomputes anchor positions for the current orientation, then brings every cached image to the
   * current rotation angle.
   */
  public void updateLayout()
  {
    // The constructor's width and height are replaced here by Display2's values.
    this.screenWidth = Display2.screenWidth;
    this.screenHeight = Display2.screenHeight;

    // Defaults for orientation 0
    this.timeX = 0;
    this.timeY = 30;
    this.rankX = 15;
    this.rankY = 10;
    this.edgeOffset = 3;

    // In orientation 1 the time sits 30 pixels in from the right edge and the rank 43 pixels above
    // the bottom, for example at y 277 on a 320-pixel-high screen.
    if (GameState.getOrientationIfReady() == 1)
    {
      this.timeX = (this.screenWidth - 30);
      this.timeY = 0;
      this.rankY = (this.screenHeight - 43);
      if (GameState.getTouchControls())
      {
        // With touch controls, the rank moves 28 pixels further from the bottom edge.
        this.rankY -= 28;
        this.rankX = (this.screenWidth - 5);
      }
      else
      {
        this.rankX = (this.screenWidth - 3);
      }
      this.edgeOffset = 1;
    }
    else if (GameState.getOrientationIfReady() == 3)
    {
      // Orientation 3 mirrors orientation 1 against the left and bottom edges: the time is at x 30
      // on the bottom edge and the rank is 43 pixels down from the top.
      this.timeX = 30;
      this.timeY = this.screenHeight;
      this.rankY = 43;
      this.rankX = 3;
      this.edgeOffset = (this.screenHeight - 1);
    }
    try
    {
      // Each image is turned by the angle change, kept in 0..359: going from lastAngle 270 to 0
      // gives (0 - 270 + 360) % 360 = 90. Images not yet loaded are skipped; a later lazy load
      // rotates them by lastAngle instead.
      if (this.backgroundImage != null)
        this.backgroundImage = Display2.rotateImage(this.backgroundImage, (GameState.getRotationAngleIfReady() - this.lastAngle + 360) % 360);
      if (this.frameImage != null)
        this.frameImage = Display2.rotateImage(this.frameImage, (GameState.getRotationAngleIfReady() - this.lastAngle + 360) % 360);
      if (this.barImage != null)
        this.barImage = Display2.rotateImage(this.barImage, (GameState.getRotationAngleIfReady() - this.lastAngle + 360) % 360);
      if (this.iconImage != null)
        this.iconImage = Display2.rotateImage(this.iconImage, (GameState.getRotationAngleIfReady() - this.lastAngle + 360) % 360);
      this.rankImage = Display2.rotateImage(this.rankImage, (GameState.getRotationAngleIfReady() - this.lastAngle + 360) % 360);
      if (this.overlayImage != null)
        this.overlayImage = Display2.rotateImage(this.overlayImage, (GameState.getRotationAngleIfReady() - this.lastAngle + 360) % 360);
      if (this.meterImage != null)
        this.meterImage = Display2.rotateImage(this.meterImage, (GameState.getRotationAngleIfReady() - this.lastAngle + 360) % 360);
      if (this.leftImage != null)
        this.leftImage = Display2.rotateImage(this.leftImage, (GameState.getRotationAngleIfReady() - this.lastAngle + 360) % 360);
      if (this.rightImage != null)
        this.rightImage = Display2.rotateImage(this.rightImage, (GameState.getRotationAngleIfReady() - this.lastAngle + 360) % 360);
      if (this.pauseImage != null)
        this.pauseImage = Display2.rotateImage(this.pauseImage, (GameState.getRotationAngleIfReady() - this.lastAngle + 360) % 360);
      if (this.touchedImage != null)
        this.touchedImage = Display2.rotateImage(this.touchedImage, (GameState.getRotationAngleIfReady() - this.lastAngle + 360) % 360);
      // This is updated last, so an exception from any rotation above skips it, and render calls
      // updateLayout again on the next frame because the angles still differ.
      this.lastAngle = GameState.getRotationAngleIfReady();
    } catch (Exception e) {
    }
  }

  /**
   * Loads the pause image on first use, rotated to lastAngle so it matches the images already
   * turned by updateLayout; on failure it returns null and tries again on the next call.
   */
  private Image getPauseImage()
  {
    if (this.pauseImage == null)
      try {
        this.pauseImage = Display2.rotateImage(Image.createImage(ResourceArchive.open("/images/pause.png")), this.lastAngle);
      } catch (Exception e) {
        e.printStackTrace();
      }
    return this.pauseImage;
  }

  /**
   * getLeftImage and getRightImage load and rotate their images the same way as getPauseImage.
   */
  private Image getLeftImage()
  {
    if (this.leftImage == null)
      try {
        this.leftImage = Display2.rotateImage(Image.createImage(ResourceArchive.open("/images/left.png")), this.lastAngle);
      } catch (Exception e) {
        e.printStackTrace();
      }
    return this.leftImage;
  }

  private Image getRightImage()
  {
    if (this.rightImage == null)
      try {
        this.rightImage = Display2.rotateImage(Image.createImage(ResourceArchive.open("/images/right.png")), this.lastAngle);
      } catch (Exception e) {
        e.printStackTrace();
      }
    return this.rightImage;
  }

  /**
   * The arrays are created on the first add with room for 6 items; itemCount is never reset here,
   * so a seventh add throws ArrayIndexOutOfBoundsException. Colours are stored in pairs, with item
   * k's dim colour at 2k and its bright colour at 2k+1, so the third item uses indices 4 and 5.
   * itemTotal also grows, so any value set by setItemTotal is added to.
   */
  public final void addCar(SantaPlayer item)
  {
    if (this.itemCount == 0)
    {
      this.items = new SantaPlayer[6];
      this.itemColors = new int[12];
    }
    this.items[this.itemCount] = item;
    this.itemColors[(2 * this.itemCount)] = item.getDimColor();
    this.itemColors[(2 * this.itemCount + 1)] = item.getBrightColor();
    this.itemCount += 1;
    this.itemTotal += 1;
  }

  /**
   * The image is rotated straight to the current angle rather than from lastAngle; if rotation
   * throws, the unrotated image is kept.
   */
  public final void setImage(Image image)
  {
    this.overlayImage = image;
    try {
      this.overlayImage = Display2.rotateImage(this.overlayImage, GameState.getRotationAngleIfReady());
    }
    catch (Exception e) {
    }
  }

  public final void setSeconds(int seconds) {
    this.seconds = seconds;
  }

  public final void setSpeed(int speed) {
    this.speed = speed;
  }

  public final void setTime(long elapsedTime) {
    this.elapsedTime = elapsedTime;
  }

  public final void setTouchButton(int touchSide) {
    this.touchSide = touchSide;
  }

  /**
   * Values above 8 are clamped to 8; negative values are stored as given.
   */
  public final void setLevel(int level)
  {
    this.level = level;
    if (this.level > 8)
      this.level = 8;
  }

  public final void setRank(int rank) {
    this.rank = rank;
  }

  public final void setCountdown(byte countdown) {
    this.countdown = countdown;
  }

  /**
   * In orientation 0, timeDelta is centred 10 pixels from the top with an explicit sign: 5 gives
   * "+5 SEC", while -3 gives "-3 SEC" because the number prints its own minus. Orientations 1 and
   * 3 draw the seconds clock beside timeX, and at difficulty 2 they also draw elapsedTime 10
   * pixels further along x.
   */
  protected void drawStatus(Graphics graphics)
  {
    if (GameState.getOrientationIfReady() == 0)
    {
      if (this.timeDelta >= 0)
        Display2.mainFont.drawString(graphics, ""+ '+' + this.timeDelta + " SEC", (this.screenWidth - Display2.mainFont.textWidth(new StringBuffer().append(""+ '+').append(this.timeDelta).append(" SEC").toString())) / 2, 10);
      else {
        Display2.mainFont.drawString(graphics, this.timeDelta + " SEC", (this.screenWidth - Display2.mainFont.textWidth(new StringBuffer().append(this.timeDelta).append(" SEC").toString())) / 2, 10);
      }
    }
    else if (GameState.getOrientationIfReady() == 1)
    {
      Display2.mainFont.drawClock(graphics, this.seconds, this.timeX - 5, this.timeY + 7);
    if (GameState.difficulty == 2)
        Display2.mainFont.drawClock(graphics, this.elapsedTime, this.timeX - 15, this.timeY + 7);
    }
    else if (GameState.getOrientationIfReady() == 3)
    {
      Display2.mainFont.drawClock(graphics, this.seconds, this.timeX + 5, this.timeY - 7);
    if (GameState.difficulty == 2)
        Display2.mainFont.drawClock(graphics, this.elapsedTime, this.timeX + 15, this.timeY - 7);
    }
  }

  /**
   * Orientation 0 shows rank + 1 with an English suffix: rank 0 gives "1ST", 1 gives "2ND", 2
   * gives "3RD", and 3 or above gives "4TH", "5TH" and so on.
   */
  protected void drawRank(Graphics graphics)
  {
    if (GameState.getOrientationIfReady() == 0)
    {
      if (this.rank == 0)
      {
        Display2.mainFont.drawString(graphics, this.rank + 1 + "ST", this.rankX, this.rankY);
      }
      else {
        Display2.mainFont.drawString(graphics, this.rank + 1 + (this.rank == 1 ? "ND" : this.rank == 2 ? "RD" : "TH"), this.rankX, this.rankY);
      }
    }
    else if (GameState.getOrientationIfReady() == 1)
    {
      Display2.mainFont.drawInt(graphics, this.rank + 1, this.rankX - 5, this.rankY + 7);
    Display2.mainFont.drawInt(graphics, this.itemTotal, this.rankX - 5, this.rankY + 23);
      // Two clipped draws show parts of the rotated rankImage's rightmost 7 columns: rows 0 to 4
      // beside the rank number, then rows 24 to 43, since the second draw starts at rankY - 8
      // while its clip starts at rankY + 16.
      graphics.setClip(this.rankX - 5 - 7, this.rankY + 20, 7, 5);

      graphics.drawImage(this.rankImage, this.rankX - 5, this.rankY + 20, Graphics.RIGHT | Graphics.TOP);
      graphics.setClip(this.rankX - 13 - 7, this.rankY + 16, 7, 20);
      graphics.drawImage(this.rankImage, this.rankX - 13, this.rankY - 8, Graphics.RIGHT | Graphics.TOP);
    }
    else if (GameState.getOrientationIfReady() == 3)
    {
      Display2.mainFont.drawInt(graphics, this.rank + 1, this.rankX + 5, this.rankY - 7);
    Display2.mainFont.drawInt(graphics, this.itemTotal, this.rankX + 5, this.rankY - 23);
      // Orientation 3 clips the same sizes on the other side and anchors the image's bottom-left
      // corner, mirroring the slices used in orientation 1.
      graphics.setClip(this.rankX + 5, this.rankY - 20 - 5 + 2, 7, 5);

      graphics.drawImage(this.rankImage, this.rankX + 5, this.rankY - 20 + 2, Graphics.LEFT | Graphics.BOTTOM);
      graphics.setClip(this.rankX + 13, this.rankY - 16 - 20, 7, 20);
      graphics.drawImage(this.rankImage, this.rankX + 13, this.rankY + 8, Graphics.LEFT | Graphics.BOTTOM);
    }
  }

  /**
   * cooldown is only reduced while it is above zero, but messageTimer keeps falling past zero;
   * showMessage restarts it at 2.0.
   */
  public final void tick(float delta)
  {
    if (this.cooldown > 0.0F) {
      this.cooldown -= delta;
    }
    this.messageTimer -= delta;
  }

  /**
   * Draws in a fixed order: an optional relayout, then the countdown text (which ends the frame),
   * then the meter, touch buttons, status and rank. At difficulty 0 nothing is drawn after the
   * countdown check.
   */
  public final void render(Graphics graphics)
  {
    // The layout is rebuilt when the rotation angle or the Display2 width has changed since the last
    // layout.
    if ((this.lastAngle != GameState.getRotationAngleIfReady()) || (Display2.screenWidth != this.screenWidth))
    {
      updateLayout();
    }
    // countdown values 0, 1 and 2 show "3", "2" and "1", and 3 shows "LETS ROCK!"; while this text
    // is shown, nothing else in the overlay is drawn.
    if (this.countdown < 4)
    {
      String str = String.valueOf(3 - this.countdown);
      if (this.countdown == 3) {
        str = "LETS ROCK!";
      }
      if (GameState.getOrientationIfReady() == 0)
        Display2.largeFont.drawString(graphics, str, (Display2.screenWidth - Display2.largeFont.textWidth(str)) / 2, Display2.screenHeight / 3);
      else if (GameState.getOrientationIfReady() == 1)
        Display2.largeFont.drawString(graphics, str, 2 * Display2.screenWidth / 3, (Display2.screenHeight - Display2.largeFont.textWidth(str)) / 2);
      else
        Display2.largeFont.drawString(graphics, str, Display2.screenWidth / 3, (Display2.screenHeight + Display2.largeFont.textWidth(str)) / 2);
      return;
    }
    if (GameState.difficulty == 0) {
      return;
    }

    Graphics g;
    int axisLength;
    int barStart;
    // -100 is the hidden value set by the sized constructor. A value near zero draws only the
    // frame, and 1.0 fills 40 pixels, half the bar.
    if (this.meterValue > -100.0F)
    {
      if (this.meterImage == null)
      {
        this.meterImage = Image.createImage(80, 6);
        g = this.meterImage.getGraphics();
        Display2.drawButton(g, 0, 0, 20, 6, 13631488, 15790080, false);
        Display2.drawButton(g, 20, 0, 20, 6, 15790080, 6472704, false);
        Display2.drawButton(g, 40, 0, 20, 6, 6472704, 15790080, false);
        Display2.drawButton(g, 60, 0, 20, 6, 15790080, 13631488, false);
        this.meterImage = Display2.rotateImage(this.meterImage, GameState.getRotationAngleIfReady());
      }
      // axisLength is the length of the axis the bar runs along, and barStart centres the 80-pixel
      // bar on it; for example, 240 pixels give barStart = 80.
      axisLength = (GameState.getOrientationIfReady() == 0 ? Display2.screenWidth : Display2.screenHeight);

      barStart = (axisLength - 80) / 2;
      graphics.setColor(0);
      if (GameState.getOrientationIfReady() == 0)
      {
        // drawRect covers width + 1 by height + 1 pixels, so this frame is 82 by 8, one pixel
        // outside the 80 by 6 bar on every side.
        graphics.drawRect(barStart - 1, 5, 81, 7);
      }
      else if (GameState.getOrientationIfReady() == 1)
      {
        graphics.drawRect(Display2.screenWidth - 5 - 6 - 2, barStart - 1, 7, 81);
      }
      else if (GameState.getOrientationIfReady() == 3)
      {
        graphics.drawRect(5, Display2.screenHeight - (barStart + 80 + 1), 7, 81);
      }

      if (!(Math.abs(this.meterValue) < 0.001F))
      {
      // The clip exposes the fill from the bar's centre. In orientation 0, -0.5 shows 20 pixels
      // starting at barStart + 40, and a positive value shows the same length ending at barStart +
      // 40.
      if (this.meterValue < 0.0F)
      {
        if (GameState.getOrientationIfReady() == 0)
          graphics.setClip(barStart + 40, 6, (int)(40.0F * -this.meterValue), 6);
        else if (GameState.getOrientationIfReady() == 1)
          graphics.setClip(Display2.screenWidth - 6 - 6, barStart + 40, 6, (int)(40.0F * -this.meterValue));
        else if (GameState.getOrientationIfReady() == 3) {
          graphics.setClip(6, Display2.screenHeight - (barStart + 40 + (int)(40.0F * -this.meterValue)), 6, (int)(40.0F * -this.meterValue));
        }
      }
      else
      {
        // The cast truncates, so 0.02 gives 0 pixels and 0.5 gives 20.
        int fillLength = (int)(40.0F * this.meterValue);
        if (GameState.getOrientationIfReady() == 0)
          graphics.setClip(barStart + 40 - fillLength, 6, fillLength, 6);
        else if (GameState.getOrientationIfReady() == 1)
          graphics.setClip(Display2.screenWidth - 6 - 6, barStart + 40 - fillLength, 6, fillLength);
        else if (GameState.getOrientationIfReady() == 3) {
          graphics.setClip(6, Display2.screenHeight - (barStart + 40), 6, fillLength);
        }
      }

      if (GameState.getOrientationIfReady() == 0)
        graphics.drawImage(this.meterImage, barStart, 6, Graphics.LEFT | Graphics.TOP);
      else if (GameState.getOrientationIfReady() == 1)
        graphics.drawImage(this.meterImage, Display2.screenWidth - 6, barStart, Graphics.RIGHT | Graphics.TOP);
      else if (GameState.getOrientationIfReady() == 3) {
        graphics.drawImage(this.meterImage, 6, Display2.screenHeight - barStart, Graphics.LEFT | Graphics.BOTTOM);
      }
      // Restores a full-screen clip so the buttons and text drawn next are not cut off by the
      // meter's clip.
      graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
      }
    }

    // Touch buttons are drawn only when getTouchControls is true. The highlight is drawn first so
    // the button is painted over it.
    if (GameState.getTouchControls())
    {
      // Positions follow the sizes of the loaded images, and the highlight is offset by half the
      // size difference to centre it on its button: a 40-pixel highlight over a 30-pixel left
      // button is drawn at 8 - (40 - 30) / 2 = 3.
      if (GameState.getOrientationIfReady() == 0)
      {
        if ((this.touchSide == 0) && (GameState.getTiltSteering() == 0)) {
          graphics.drawImage(getTouchedImage(), 8 - (getTouchedImage().getWidth() - getLeftImage().getWidth()) / 2, 10 + (Display2.screenHeight - getTouchedImage().getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }
        else if ((this.touchSide == 1) && (GameState.getTiltSteering() == 0)) {
          graphics.drawImage(getTouchedImage(), Display2.screenWidth - (8 - (getTouchedImage().getWidth() - getLeftImage().getWidth()) / 2), 10 + (Display2.screenHeight - getTouchedImage().getHeight()) / 2, Graphics.RIGHT | Graphics.TOP);
        }
        else if (this.touchSide == 3) {
          graphics.drawImage(getTouchedImage(), Display2.screenWidth - getPauseImage().getWidth() - 10 - (getTouchedImage().getWidth() - getPauseImage().getWidth()) / 2, 10 - (getTouchedImage().getHeight() - getPauseImage().getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }

        // In orientation 0 the left and right buttons appear only while getTiltSteering returns 0;
        // the pause button always appears.
        if (GameState.getTiltSteering() == 0)
          graphics.drawImage(getLeftImage(), 8, 10 + (Display2.screenHeight - getLeftImage().getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        if (GameState.getTiltSteering() == 0)
          graphics.drawImage(getRightImage(), Display2.screenWidth - 8, 10 + (Display2.screenHeight - getRightImage().getHeight()) / 2, Graphics.RIGHT | Graphics.TOP);
        graphics.drawImage(getPauseImage(), Display2.screenWidth - getPauseImage().getWidth() - 10, 10, Graphics.LEFT | Graphics.TOP);
      }
      else
      {
        // Other orientations put left at the top and right at the bottom, centred across the width
        // using each image's height, and draw the touchSide 0 and 1 highlights whatever
        // getTiltSteering returns.
        if (this.touchSide == 0)
          graphics.drawImage(getTouchedImage(), (Display2.screenWidth - getTouchedImage().getHeight()) / 2, 8 - (getTouchedImage().getWidth() - getLeftImage().getWidth()) / 2, Graphics.LEFT | Graphics.TOP);
        else if (this.touchSide == 1)
          graphics.drawImage(getTouchedImage(), (Display2.screenWidth - getTouchedImage().getHeight()) / 2, Display2.screenHeight - (8 - (getTouchedImage().getWidth() - getLeftImage().getWidth()) / 2), Graphics.LEFT | Graphics.BOTTOM);
        else if (this.touchSide == 3) {
          graphics.drawImage(getTouchedImage(), Display2.screenWidth - 6 + (getTouchedImage().getWidth() - getPauseImage().getWidth()) / 2, Display2.screenHeight - 6 + (getTouchedImage().getHeight() - getPauseImage().getHeight()) / 2, Graphics.RIGHT | Graphics.BOTTOM);
        }

        graphics.drawImage(getLeftImage(), (Display2.screenWidth - getLeftImage().getHeight()) / 2, 8, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(getRightImage(), (Display2.screenWidth - getRightImage().getHeight()) / 2, Display2.screenHeight - 8, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawImage(getPauseImage(), Display2.screenWidth - 10, Display2.screenHeight - 10, Graphics.RIGHT | Graphics.BOTTOM);
      }
    }

    // Status and rank are drawn last, so they paint over the meter and buttons.
    drawStatus(graphics);
    drawRank(graphics);
  }

  private Image getTouchedImage()
  {
    if (this.touchedImage == null)
      try {
        this.touchedImage = Display2.rotateImage(Image.createImage(ResourceArchive.open("/images/touched.png")), this.lastAngle);
      } catch (Exception e) {
        e.printStackTrace();
      }
    return this.touchedImage;
  }

  public final void showMessage(String text)
  {
    this.message = (text + " ");
    this.messageWidth = Display2.messageFont.textWidth(this.message);
    Display2.getText(198);
    this.messageTimer = 2.0F;
  }

  /**
   * Leaves every field at its Java default (countdown 0, touchSide 0, meterValue 0.0, message
   * null), unlike the sized constructor, and loads no images.
   */
  public Compression()
  {
  }

  /**
   * Codes each byte and then symbol 256 as an end marker, so decompress needs no length; an empty
   * input codes only the marker. Each symbol narrows a 23-bit interval [low, high] to its share of
   * totalFreq. A bit is written whenever the interval lies wholly in one half, and is deferred
   * through bitsToFollow while the interval straddles the middle. An IOException from the writer
   * yields null.
   */
  public static byte[] compress(byte[] input)
  {
    // Arithmetic encoding with adaptive frequency model
    BitWriter bitWriter = new BitWriter();
    int low = 0;             // lower bound of interval
    // high starts at 0x7FFFFF, so 0x400000 is half this range, 0x200000 a quarter and 0x600000
    // three quarters; these are the thresholds used below.
    int high = Integer.MAX_VALUE >> 8; // upper bound (23-bit precision)
    int bitsToFollow = 0;    // for pending carry bits
    int symbolIndex = 0;

    // Frequency table: 256 byte values + 1 escape symbol (index 256)
    int[] freq = new int[257];
    for (int i = 0; i < 257; i++) {
      freq[i] = 1; // start with frequency 1 for all symbols (Laplace)
    }
    int totalFreq = 257;

    try {
      int pos = 0;
      while (pos < input.length + 1) {
        int cumLow, cumHigh;
        if (pos == input.length) {
          // End-of-data escape symbol (index 256)
          cumLow = totalFreq - 1;
          cumHigh = totalFreq;
        } else {
          // cumLow sums the counts of all smaller byte values, so the symbol owns [cumLow,
          // cumHigh) out of totalFreq.
          int symbol = input[pos] & 0xFF;
          symbolIndex = symbol;
          cumLow = 0;
          for (int i = 0; i < symbol; i++) {
            cumLow += freq[i];
          }
          cumHigh = cumLow + freq[symbol];
        }

        // Narrow the interval
        int range = (high - low + 1) / totalFreq;
        high = low + range * cumHigh - 1;
        low = low + range * cumLow;

        // Renormalize
        while (true) {
          // In that example high is below 0x400000, so a 0 is written first.
          if (high < 0x00400000) {
            // Both in lower half: output 0
            bitWriter.writeBit((byte) 0);
            // Deferred bits are written right after the decided bit, each with the opposite value.
            while (bitsToFollow > 0) {
              bitWriter.writeBit((byte) 1);
              bitsToFollow--;
            }
            low <<= 1;
            high = (high << 1) + 1;
          } else if (low >= 0x00400000) {
            // Both in upper half: output 1
            bitWriter.writeBit((byte) 1);
            while (bitsToFollow > 0) {
              bitWriter.writeBit((byte) 0);
              bitsToFollow--;
            }
            low = (low - 0x00400000) << 1;
            high = ((high - 0x00400000) << 1) + 1;
          } else {
            break;
          }
        }

        // Interval straddles the middle: defer the bit
        while (0x00200000 <= low && high < 0x00600000) {
          // Each step widens the middle half around 0x400000 and counts one bit whose value is
          // only settled when a later step picks a half.
          bitsToFollow++;
          low = (low - 0x00200000) << 1;
          high = ((high - 0x00200000) << 1) + 1;
        }

        // The model changes only after the symbol is coded, as decompress does after decoding, so
        // both sides use the same counts for every symbol.
        freq[symbolIndex]++;
        totalFreq++;
        // The counts are halved before their total reaches 0x200000, the narrowest interval's
        // width, where the range would fall to 0; decompress halves them at the same point.
        if (totalFreq >= 0x00200000) {
          totalFreq = halveCounts(freq);
        }
        pos++;
      }

      // Finalize: output enough bits to uniquely identify the interval
      bitsToFollow++;
      // If low is below a quarter, a 0 is written followed by bitsToFollow ones; otherwise a
      // single 1 is written.
      if (low < 0x00200000) {
        bitWriter.writeBit((byte) 0);
        for (int i = 0; i < bitsToFollow; i++) {
          bitWriter.writeBit((byte) 1);
        }
      } else {
        bitWriter.writeBit((byte) 1);
      }

      // Flush remaining bits
      while (bitWriter.bitCount != 0) {
        // Pads with zero bits until the writer's bitCount returns to 0.
        bitWriter.writeBit((byte) 0);
      }
      bitWriter.buffer.flush();
    } catch (IOException e) {
      return null;
    }

    return bitWriter.toBytes();
  }

  /** Halves the counts, none below 1, and returns their new total. */
  private static int halveCounts(int[] freq)
  {
    int total = 0;
    for (int i = 0; i < 257; i++) {
      // Rounding up keeps every count at least 1: 1 stays 1 and 5 becomes 3, so no symbol, the end
      // marker included, drops out of the model.
      freq[i] = (freq[i] + 1) / 2;
      total += freq[i];
    }
    return total;
  }

  /**
   * Null or empty input returns an empty array. Otherwise decoding replays compress: the first 23
   * bits form value, and each step finds the symbol whose slice contains value, writes it, then
   * narrows, renormalizes and updates counts exactly as the encoder did, reading one input bit
   * wherever the encoder wrote one. Decoding stops at symbol 256, which is not written.
   */
  public static byte[] decompress(byte[] compressed)
  {
    // Arithmetic decoding with adaptive frequency model
    if (compressed == null || compressed.length == 0) {
      return new byte[0];
    }

    ByteArrayOutputStream output = new ByteArrayOutputStream();
    int cumLow = 0;
    int symbol = 0;

    // Frequency table: 256 byte values + 1 escape symbol
    int[] freq = new int[257];
    for (int i = 0; i < 257; i++) {
      freq[i] = 1;
    }
    int totalFreq = 257;

    int low = 0;
    int high = Integer.MAX_VALUE >> 8;
    int value = 0;

    BitReader bitReader = new BitReader(compressed);

    // Fill initial value bits (23 bits)
    for (int i = 0; i < 23; i++) {
      value = (value << 1) + bitReader.readBit();
    }

    while (true) {
      int range = (high - low + 1) / totalFreq;
      // scaledCount is value's position in the interval in units of range; with range 32640 and
      // value - low = 2121600 it is 65, which selects byte 65 as in compress's example.
      int scaledCount = (value - low) / range;

      // Find the symbol
      symbol = 0;
      cumLow = 0;
      // A linear search over at most 256 counts; if scaledCount lies beyond every byte's slice,
      // symbol stops at 256, the end marker.
      while (symbol < 256 && cumLow + freq[symbol] <= scaledCount) {
        cumLow += freq[symbol];
        symbol++;
      }

      if (symbol == 256) {
        // End-of-data escape symbol
        return output.toByteArray();
      }

      output.write(symbol);

      high = low + range * (cumLow + freq[symbol]) - 1;
      low = low + range * cumLow;

      // Renormalize
      while (true) {
        if (high < 0x00400000) {
          low <<= 1;
          high = (high << 1) + 1;
          value = (value << 1) + bitReader.readBit();
        } else if (low >= 0x00400000) {
          low = (low - 0x00400000) << 1;
          high = ((high - 0x00400000) << 1) + 1;
          value = ((value - 0x00400000) << 1) + bitReader.readBit();
        } else {
          break;
        }
      }

      // Mirrors the encoder's deferral steps; value is shifted along with low and high so it stays
      // inside the interval.
      while (0x00200000 <= low && high < 0x00600000) {
        low = (low - 0x00200000) << 1;
        high = ((high - 0x00200000) << 1) + 1;
        value = ((value - 0x00200000) << 1) + bitReader.readBit();
      }

      freq[symbol]++;
      totalFreq++;
      // Halved at the same point as in compress.
      if (totalFreq >= 0x00200000) {
        totalFreq = halveCounts(freq);
      }
    }
  }
}
