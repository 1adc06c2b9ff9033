/*
 * Runs a two-player race over a link, with a BluetoothLink built in onReset and closed in onHide,
 * while writeState and readState exchange packets whose content depends on the shared state field.
 * In state 18 the first player sends the segment tables, both sides send their player index and
 * name, and the reader stores the peer's and moves to 19, where update rebuilds the menu and calls
 * the base onReset. From state 17 a side sends an acknowledge tag and waits in 16 until the peer's
 * matching tag arrives, after which update starts the race in 24. During the race each packet
 * carries car 0's status, which the peer applies to its car 1 before resyncing the renderer clock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Two-player network variant of the race screen.
// Each step both sides exchange a small length-prefixed packet with the race state.

public final class RaceScreen2 extends InfoDialog
{
  /**
   * Set by markSendPending; the next writeState sends only tag -51 and clears it, and the peer
   * answers by entering state 13.
   */
  private boolean sendPending = false;
  private BluetoothLink netHelper = null;
  /**
   * Decides who sends the segment tables in the handshake, whether onEnter swaps slots, and the
   * number in the default name.
   */
  private boolean firstPlayer = true;
  private int statusKey = 0;
  private boolean showWin = false;
  /**
   * Set by readState in state 16 when tag -52 arrives; update consumes and clears it when moving
   * from 16 to 24.
   */
  private boolean ackReceived = false;
  /**
   * Static, so it is shared by every instance; the constructor and requestQuit reset it, tag -50
   * sets it and any other race packet clears it.
   */
  private static boolean showExit = false;
  /**
   * While false and state is below 19, update, render3D and usesParallelProjection work with the
   * menu screen instead of the race.
   */
  private boolean resultShown = false;
  private boolean showLose = false;

  private volatile boolean syncing = false;

  public RaceScreen2(MainGameCanvas gameController, boolean firstPlayer)
  {
    super(gameController);
    started = true;
    this.firstPlayer = firstPlayer;
    // One remote opponent: its index from the handshake lands in opponents[0].
    opponentCount = 1;
    opponents = new int[1];
    bonusEnabled = false;
    showWin = false;
    showExit = false;
    showLose = false;
  }

  public final void readOptions()
  {
    bonusEnabled = false;
    hintsEnabled = false;
  }

  public final void markSendPending()
  {
    sendPending = true;
  }

  /**
   * State 19 makes the next update rebuild the menu and run the base onReset; the banners are
   * cleared so none carries into the next race.
   */
  public final void requestQuit()
  {
    super.onHide();
    state = 19;
    showWin = false;
    showExit = false;
    showLose = false;
  }

  public final void onEnter()
  {
    super.onEnter();
    resultShown = false;
    // Only the second player swaps entries 0 and 1 of order and visited, so the two devices hold
    // the two slots in opposite order.
    if (!firstPlayer)
    {
      order[0] = 1;
      visited[0] = 1;
      order[1] = 0;
      visited[1] = 0;
    }
  }

  public final void onReset()
  {
    // A new link is built on each reset, and state 18 makes the next read and write perform the
    // handshake.
    netHelper = new BluetoothLink(this, firstPlayer);
    state = 18;
  }

  public final void writeState(OutputStream stream) throws IOException
  {
    // In state 14 no branch below writes, so the packet stays empty and the length check skips
    // sending it.
    if (((state == 18) || (state == 17) || (state == 14) || (state == 13)) || (sendPending) || (state >= 24))
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Checked before the state, so a pending -51 replaces this call's regular packet.
      if (sendPending)
      {
        out.writeByte(-51);
        sendPending = false;
      }
      else if (state == 18)
      {
        if (firstPlayer)
        {
          // Each segment is three ints, 12 bytes, which is the size readState checks the count
          // against.
          initLevelTables();
          out.writeInt(boardSize);
          // The header and the loop both use boardSize.
          // The reader trusts the header, so the two must hold the same value.
          for (int i = 0; i < boardSize; ++i)
          {
            out.writeInt(kinds[i]);
            out.writeInt(variants[i]);
            out.writeInt(weights[i]);
          }

          out.writeByte(playerIndex);
        }
        else
        {
          out.writeByte(playerIndex);
        }

        // Both sides end the handshake with their own name; the peer stores it as names[1].
        out.writeUTF(names[0]);
      }
      else if (state == 17)
      {
        // After -52 this side waits in 16; update moves on to 24 only once the peer's -52 has
        // arrived.
        out.writeByte(-52);
        state = 16;
      }
      else if (state == 13)
      {
        // The peer handles -47 with the same three steps, so both sides restart together.
        resultShown = true;
        hintsEnabled = false;
        out.writeByte(-47);
        owner.restartLevel();
      }
      else if (state == 25)
      {
        // State 25 is entered from onKey when the pause menu opens; the peer shows its exit banner
        // while -50 keeps arriving.
        out.writeByte(-50);
        board.getCar(0).writeState(out);
      }
      else if (state >= 24)
      {
        // Tag -55 carries the countdown before the start, -53 the distance count once car 0 has
        // finished, and -54 neither.
        if (!board.isStarted())
        {
          out.writeByte(-55);
          out.writeFloat(board.getCountdown());
        }
        else if (board.getCar(0).isFinished())
        {
          out.writeByte(-53);
          out.writeInt(board.getCar(0).getDistanceCount());
        }
        else
        {
          out.writeByte(-54);
        }

        board.getCar(0).writeState(out);
        out.writeInt(noValue);
        // Reset after sending so each value goes out once; later packets carry -1.
        noValue = -1;
      }

      // The packet is prefixed with its length as two bytes, low byte first.
      byte[] packet;
      if ((((packet = bytes.toByteArray()) != null) && (packet.length > 0)))
      {
        // Two bytes cover lengths up to 65535; a 520-byte packet goes out as 8 (520 % 256) then 2
        // (520 / 256).
        stream.write(packet.length % 256);
        stream.write((packet.length / 256) % 256);
        stream.write(packet);
        stream.flush();
      }
    }
  }

  public final int getNextState()
  {
    return 1;
  }

  public final void readState(InputStream stream) throws IOException
  {
    // State 17 only writes, and its reply is read after it has moved to 16.
    if ((state == 18) || (state == 16) || (state >= 24))
    {
      int low = stream.read();
      int high = stream.read();
      if ((low < 0) || (high < 0))
      {
        throw new EOFException();
      }

      int length;
      // Length is the first byte plus 256 times the second, so 0x2C 0x01 gives 44 + 256 = 300
      // bytes. Both reads are checked for -1 so a closed link ends as EOFException instead of a
      // negative size. A packet may arrive in several chunks, so the whole length is read.
      byte[] packet = new byte[length = (low + (256 * high))];
      new DataInputStream(stream).readFully(packet);
      ByteArrayInputStream bytes = new ByteArrayInputStream(packet, 0, length);
      DataInputStream in = new DataInputStream(bytes);
      if (state == 18)
      {
        if (!firstPlayer)
        {
          int count = in.readInt();
          // Rejects a negative count or one larger than the remaining bytes can hold before any
          // array is made; 400 remaining bytes allow at most 33 segments.
          if ((count < 0) || (count > (bytes.available() / 12)))
          {
            throw new IOException("Bad segment count: " + count);
          }

          kinds = new int[boardSize = count];
          variants = new int[boardSize];
          weights = new int[boardSize];
          for (int j = 0; j < boardSize; ++j)
          {
            kinds[j] = in.readInt();
            variants[j] = in.readInt();
            weights[j] = in.readInt();
          }
        }

        // Both players read the peer's index and name here, whether or not tables came first.
        opponents[0] = in.readByte();
        names[1] = in.readUTF();
        state = 19;
      }
      else if (state == 16)
      {
        byte tag;
        // In state 16 only -52 counts; any other tag is read and ignored.
        if ((tag = in.readByte()) == -52)
        {
          ackReceived = true;
        }
      }
      else
      {
        byte tag;
        if ((tag = in.readByte()) == -49)
        {
          showLose = true;
        }
        else if (tag == -51)
        {
          // Entering 13 makes the next writeState send -47, which restarts both sides.
          state = 13;
        }
        else if (tag == -47)
        {
          resultShown = true;
          hintsEnabled = false;
          owner.restartLevel();
        }
        else if (tag == -50)
        {
          showExit = true;
          board.getCar(1).readState(in);
          syncClock();
        }
        else
        {
          showExit = false;
          if (state >= 24)
          {
            if (tag == -55)
            {
              board.setCountdown(in.readFloat() + 0.3F);
              board.getCar(1).readState(in);
              board.sceneState.apply(in.readInt());
              syncClock();
            }
            else if (tag == -54)
            {
              if (!board.isStarted())
              {
                // A -54 arrives only once the peer's board has started, so a board still counting
                // down here is set to 3.0.
                board.setCountdown(3.0F);
              }

              // After showRoundEnd sets showWin, car 1's motion is no longer applied, though a -53
              // finish count still is.
              if (!showWin)
              {
                board.getCar(1).readState(in);
                board.sceneState.apply(in.readInt());
                syncClock();
              }
            }
            else if (tag == -53)
            {
              board.getCar(1).setDistanceCount(in.readInt());
              // finish is called only the first time, so repeated -53 packets just refresh the
              // count.
              if (!board.getCar(1).isFinished())
              {
                board.getCar(1).finish();
              }

              if (!showWin)
              {
                board.getCar(1).readState(in);
                board.sceneState.apply(in.readInt());
                syncClock();
              }
            }
          }
        }
      }

      bytes.close();
    }
  }

  /**
   * Converts the gap between scale and car 0's Y position into an int for the renderer; with a
   * tileSpan of 30 the factor is 0.1, so a gap of 47 gives 4.
   */
  private void syncClock()
  {
    float gapScale = 3.0F / TrackTile.tileSpan;
    int gap = (int)((scale - board.getCar(0).getBodyPosition().getY()) * gapScale);
    renderer.setTimeDelta(gap);
  }

  protected final void startGame()
  {
    super.startGame();
    resultShown = false;
  }

  public final void update(float dt)
  {
    int current = state;
    // The HUD is hidden while waiting for the handshake, the acknowledge, or the move to 19.
    if ((current == 19) || (current == 18) || (current == 16))
    {
      HudOverlay.active = false;
    }
    else
    {
      HudOverlay.active = true;
    }

    // Until the race is loaded, the menu screen keeps running underneath.
    if ((!(state >= 19)) && (!resultShown))
    {
      owner.getMenuScreen().update(dt);
    }

    super.update(dt);
    // Reached from the handshake or from requestQuit.
    if (state == 19)
    {
      owner.rebuildMenuScreen();
      // As GameView leaves 19: marked, so onReset goes on to loading (20), not back to 18.
      GameState.markResultsShown();
      super.onReset();
    }
    else if ((state == 16) && (ackReceived))
    {
      state = 24;
      ackReceived = false;
    }
  }

  /**
   * In state 22 any key moves to 17, which sends -52; in the race -6 or -7 pauses into 25; in 26 a
   * first -7 moves to 27 and a second one reloads the level.
   */
  public final void onKey(int key)
  {
    if (state == 22)
    {
      state = 17;
      return;
    }
    if (state == 18)
    {
      if (Display2.keyAction(key) == -6)
      {
        owner.resumeMenuScreen();
        return;
      }
    }
    else if (state == 16)
    {
      if (Display2.keyAction(key) == -6)
      {
        owner.reloadLevel();
        return;
      }
    }
    else if (state == 24)
    {
      if ((Display2.keyAction(key) == -6) || (Display2.keyAction(key) == -7))
      {
        state = 25;
        owner.showPauseMenu();
        return;
      }

      board.onKey(key);
      return;
    }
    else if ((state == 26) || (state == 27))
    {
      if (Display2.keyAction(key) == -6)
      {
        owner.resetAndRestart();
        return;
      }

      if (Display2.keyAction(key) == -7)
      {
        if (state == 26)
        {
          state = 27;
          return;
        }

        if (state == 27)
        {
          owner.reloadLevel();
          return;
        }
      }
    }
  }

  /**
   * Shows the win banner and stops readState applying the peer's car motion.
   */
  public final void showRoundEnd()
  {
    showWin = true;
  }

  public final void render3D()
  {
    if ((!(state >= 19)) && (!resultShown))
    {
      owner.getMenuScreen().render3D();
      return;
    }

    super.render3D();
  }

  public final void paint(Graphics graphics)
  {
    // A black strip 25 pixels high is cleared at the bottom before the HUD bar is drawn over it.
    if (((!resultShown) && ((state == 18) || (state == 16))))
    {
      graphics.setColor(0);
      graphics.fillRect(0, Display2.screenHeight - 25, Display2.screenWidth, 25);
    }

    super.paint(graphics);
    if ((state == 18) || (state == 16))
    {
      HudOverlay.getInstance().setLeftItem(HudOverlay.backKey, -6);
      HudOverlay.getInstance().setRightItem(null, -7);
      HudOverlay.paintBar(graphics, 0, graphics.getClipHeight() - 28);
    }

    // Name and label are centred as one run: with a width of 480, a name of 100 and a label of
    // 200, the name starts at 90 and the label at 190; the win line sits 20 pixels above the lose
    // line's mirror.
    if (showWin)
    {
      int nameWidth = Display2.largeFont.textWidth((names[1]) + " ");
      int labelWidth = Display2.largeFont.bytesWidth(Display2.getText(118));
      Display2.largeFont.drawString(graphics, (names[1]) + " ", (Display2.screenWidth - nameWidth - labelWidth) / 2, ((Display2.screenHeight / 2) - 8) - 20);
      Display2.largeFont.drawBytes(graphics, Display2.getText(118), (Display2.screenWidth + nameWidth - labelWidth) / 2, ((Display2.screenHeight / 2) - 8) - 20);
    }
    else if (showLose)
    {
      int nameWidth = Display2.largeFont.textWidth((names[1]) + " ");
      int labelWidth = Display2.largeFont.bytesWidth(Display2.getText(140));
      Display2.largeFont.drawString(graphics, (names[1]) + " ", (Display2.screenWidth - nameWidth - labelWidth) / 2, ((Display2.screenHeight / 2) - 8) + 20);
      Display2.largeFont.drawBytes(graphics, Display2.getText(140), (Display2.screenWidth + nameWidth - labelWidth) / 2, ((Display2.screenHeight / 2) - 8) + 20);
    }
    else if (showExit)
    {
      int nameWidth = Display2.largeFont.textWidth((names[1]) + " ");
      int labelWidth = Display2.largeFont.bytesWidth(Display2.getText(124));
      Display2.largeFont.drawString(graphics, (names[1]) + " ", (Display2.screenWidth - nameWidth - labelWidth) / 2, (Display2.screenHeight / 2) - 8);
      Display2.largeFont.drawBytes(graphics, Display2.getText(124), (Display2.screenWidth + nameWidth - labelWidth) / 2, (Display2.screenHeight / 2) - 8);
    }
  }

  public final void setStatusKey(int key)
  {
    statusKey = key;
  }

  /**
   * States 21, 22, 16 and above 24 use fixed keys; all others return the value from setStatusKey.
   */
  public final int getMenuKey()
  {
    if (state == 21)
    {
      return 55;
    }
    if (state == 22)
    {
      return 62;
    }
    if (state == 16)
    {
      return 114;
    }
    if (state > 24)
    {
      return 63;
    }
    return statusKey;
  }

  public final void onHide()
  {
    HudOverlay.active = true;
    // The link built in onReset is closed when the screen is hidden.
    netHelper.close();
    System.gc();
    super.onHide();
  }

  protected final void applyPlayerName()
  {
    if (GameState.playerId.length() > 0)
    {
      names[0] = GameState.playerId;
      return;
    }
    // A second player with no id becomes "PLAYER2".
    names[0] = ("PLAYER") + (firstPlayer ? 1 : 2);
  }

  protected final void createTrack()
  {
    track = new TileGrid(Assets.textures, null, bonusEnabled);
  }

  /**
   * Nothing is read from file: the first player builds the tables with initLevelTables and the
   * second receives them in the handshake.
   */
  protected final void loadLevelFile()
  {
  }

  public final boolean usesParallelProjection()
  {
    return ((!(state >= 19)) && (!resultShown));
  }

  /**
   * margin is a seventh of the free space capped at 30, so a space of 280 gives 30 and a step of
   * 90.
   */
  public final void drawTitle(Graphics graphics)
  {
    int space;
    if (GameState.getOrientation() == 0)
    {
      space = ((graphics.getClipHeight() - 240) - bottomBarHeight);
    }
    else
    {
      space = (graphics.getClipWidth() - 240);
    }

    int margin;
    if ((margin = (space / 7)) > 30)
    {
      margin = 30;
    }

    int step = (margin + 60);
    if ((((GameState.getOrientation() % 2) == 1) && ((rotatedRow == null) || (!(rotatedRow.getWidth() >= Display2.screenWidth - 20)))))
    {
      rotatedRow = Image.createImage(graphics.getClipWidth() - 20, 60);
    }

    if ((rowImage == null) || (rowImage.getWidth() != (graphics.getClipWidth() - 20)))
    {
      rowImage = Image.createImage(graphics.getClipWidth() - 20, 60);
      rowImage.getGraphics();
    }

    graphics.setColor(7829367);
    if (GameState.getOrientation() == 0)
    {
      // The lower distance count wins, so car 0 wins only with a smaller count than car 1.
      if (board.getCar(0).getDistanceCount() < board.getCar(1).getDistanceCount())
      {
        Display2.largeFont.drawString(graphics, "YOU WON!!", 40, 37);
      }
      else
      {
        Display2.largeFont.drawString(graphics, "YOU LOST!!", 40, 37);
      }

      int yourTimeWidth;
      int labelWidth = Math.max(yourTimeWidth = (Display2.smallFont.textWidth("YOUR TIME:   ")), Display2.smallFont.textWidth((names[1]) + " TIME:   "));
      Display2.smallFont.drawString(graphics, "YOUR TIME:   ", Display2.screenWidth / 2, 20);
      Display2.smallFont.drawClock(graphics, board.getCar(0).getDistanceCount(), (Display2.screenWidth / 2) + labelWidth, 20);
      Display2.smallFont.drawString(graphics, (names[1]) + " TIME:   ", Display2.screenWidth / 2, 50);
      Display2.smallFont.drawClock(graphics, board.getCar(1).getDistanceCount(), (Display2.screenWidth / 2) + labelWidth, 50);
      int buttonWidth = Display2.font.textWidth("Play again") + 40;
      int buttonHeight = Display2.font.advance() + 40;
      graphics.setColor(136484);
      // These button rectangles match the hit boxes onPointerReleased tests for orientation 0.
      graphics.fillRect(44, 213, buttonWidth + 5, buttonHeight + 4);
      graphics.setColor(8561339);
      Display2.drawButton(graphics, 46, 215, buttonWidth, buttonHeight, 15910202, 4866836, true);
      Display2.font.drawString(graphics, "Play again", 66, 238);
      buttonHeight = Display2.font.advance() + 40;
      graphics.setColor(136484);
      graphics.fillRect(378, 213, buttonWidth + 5, buttonHeight + 4);
      graphics.setColor(8561339);
      Display2.drawButton(graphics, 380, 215, buttonWidth, buttonHeight, 15910202, 4866836, true);
      Display2.font.drawString(graphics, "Main menu", 403, 238);
      return;
    }

    rotatedRow.getGraphics();
    // Each copy is rotated 90 degrees and placed one step further left: margin + step, margin + 2
    // steps and margin + 3 steps from the right edge.
    graphics.drawRegion(rotatedRow, 0, 0, rotatedRow.getWidth(), rotatedRow.getHeight(), Sprite.TRANS_ROT90, (graphics.getClipWidth() - (margin + step)) - rotatedRow.getHeight(), (graphics.getClipHeight() - rotatedRow.getWidth()) / 2, Graphics.TOP | Graphics.LEFT);
    graphics.drawRegion(rotatedRow, 0, 0, rotatedRow.getWidth(), rotatedRow.getHeight(), Sprite.TRANS_ROT90, (graphics.getClipWidth() - (margin + (step << 1))) - rotatedRow.getHeight(), (graphics.getClipHeight() - rotatedRow.getWidth()) / 2, Graphics.TOP | Graphics.LEFT);
    graphics.drawRegion(rotatedRow, 0, 0, rotatedRow.getWidth(), rotatedRow.getHeight(), Sprite.TRANS_ROT90, (graphics.getClipWidth() - (margin + (3 * step))) - rotatedRow.getHeight(), (graphics.getClipHeight() - rotatedRow.getWidth()) / 2, Graphics.TOP | Graphics.LEFT);
  }

  public final void onPointerReleased(int x, int y)
  {
    // With the HUD hidden during the handshake states, touches go to the base handling.
    if (!HudOverlay.active)
    {
      super.onPointerReleased(x, y);
      return;
    }

    if (state == 22)
    {
      onKey(-203);
      return;
    }

    // In orientation 0 the taps hit the two drawn buttons; otherwise the 150 by 100 corners at the
    // top and bottom left stand for the same two keys.
    if ((state >= 26) && (touchEnabled))
    {
      if (GameState.getOrientation() == 0)
      {
        int buttonWidth = Display2.font.textWidth("Main menu") + 40;
        int buttonHeight = Display2.font.advance() + 40;
        if (((x > 378) && (y > 213)) && (x < (378 + buttonWidth + 5)) && (y < (213 + buttonHeight + 4)))
        {
          onKey(-203);
          return;
        }

        buttonWidth = Display2.font.textWidth("Play again") + 40;
        buttonHeight = Display2.font.advance() + 40;
        if (((x > 44) && (y > 213)) && (x < (44 + buttonWidth + 5)) && (y < (213 + buttonHeight + 4)))
        {
          onKey(-202);
          return;
        }

        return;
      }

      if (y < 100 && x < 150)
      {
        onKey(-202);
      }

      if (y > Display2.screenHeight - 100 && x < 150)
      {
        onKey(-203);
      }

      return;
    }

    if (state == 24)
    {
      // The pause corner is 80 pixels at the top right unrotated and 70 pixels at the bottom right
      // when rotated; other touches go to the board.
      if (GameState.getRotationAngle() == 0)
      {
        if (x > Display2.screenWidth - 80 && y < 80)
        {
          onKey(-202);
          return;
        }
      }
      else if (x > Display2.screenWidth - 70 && y > Display2.screenHeight - 70)
      {
        onKey(-202);
        return;
      }

      if (board != null)
      {
        board.onPointerReleased(x, y);
      }
      return;
    }

    if (!super.handlePointer(x, y))
    {
      if (board != null)
      {
        board.onPointerReleased(x, y);
      }
    }
  }
}
