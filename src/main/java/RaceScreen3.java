/*
 * Runs a timed single-car race and its results screen. readOptions sets fixed race options;
 * timeLimit, at 120000, drives the renderer clock, getRemainingTime and checkRaceEnd. Each frame,
 * updateRenderer runs the superclass update and then ends the race once car 0's total count
 * reaches the limit. drawScoreDialog draws the setup panel. drawTitle draws the results with three
 * buttons, or rotated stat rows when the orientation is not 0. onPointerReleased hit-tests those
 * same pixel areas for the current state, and taps it does not handle go to the board.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class RaceScreen3 extends InfoDialog {

    protected int counter;

    public RaceScreen3() {
        counter = 0;
        titleId = 93;
        // Both constructors turn off the static turbo flag, so it stays off for every SantaPlayer.
        SantaPlayer.turboEnabled = false;
    }

    public RaceScreen3(MainGameCanvas host) {
        super(host);
        progressMax = 39;
        counter = 0;
        SantaPlayer.turboEnabled = false;
    }

    public void readOptions() throws IOException {
        // Variant 2 picks text id 78 for the score dialog's mode line (76 plus variant).
        variant = 2;
        bonusEnabled = false;
        loaded = 1;
        if (1 > 0) {
            hintsEnabled = true;
        }
        playerIndex = 2;
        hintsEnabled = true;
        timeLimit = 120000;
        opponentCount = 0;
        counter = 0;
        score = 0;
        cash = 0;
        distanceScore = 0;
        turboBonus = 0;
    }

    protected final void createRenderer() {
        // One car is added per getCount(). The countdown starts at 0 and the clock at timeLimit.
        renderer = new OrientedPanel(owner.getWidth(), owner.getHeight());
        renderer.setImage(null);
        for (int i = 0; i < getCount(); i++) {
            renderer.addCar(board.getCar(i));
        }
        renderer.setCountdown((byte) 0);
        renderer.setTime(timeLimit);
    }

    public final void drawScoreDialog(final Graphics graphics, final Image image)
    {
        int height;
        // The panel is at least 115 high. An 80-pixel image gives 99, which is raised to 115; a
        // 120-pixel image gives 139.
        if ((height = 14 + image.getHeight() + 5) < 115) {
            height = 115;
        }
        // The 228-wide panel is centered; with a clip width of 240, left is 6.
        final int left = (graphics.getClipWidth() - 228) / 2;
        int top = (graphics.getClipHeight() - height) / 2;
        // drop shadow, panel body and title bar
        graphics.setColor(0);
        graphics.fillRect(left + 2, top + 2, 228, height);
        graphics.setColor(14540253);
        graphics.fillRect(left, top, 228, height);
        graphics.setColor(4473924);
        graphics.fillRect(left, top, 228, 20);
        top += 3;
        final byte[] title = Display2.getText(titleId);
        // The title is right-aligned 5 pixels inside the panel. The image sits 8 pixels from the
        // right edge, 25 below the title line.
        Display2.font.drawBytes(graphics, title, left + 228 - Display2.font.bytesWidth(title) - 5, top - 1);
        graphics.drawImage(image, left + 228 - image.getWidth() - 3 - 5, top + 25, Graphics.TOP | Graphics.LEFT);
        top += 21;
        final int textX = left + 10;
        final byte[] firstLabel = Display2.getText(58);
        // The width of label 58 sets where the value column starts for every row. Each row then
        // moves down by the font advance plus 5.
        final int width = Display2.font.bytesWidth(firstLabel);
        final int valueWidth = Display2.font.numberWidth(score) + 1;
        Display2.font.drawBytes(graphics, firstLabel, textX, top);
        Display2.font.drawInt(graphics, score, textX + width + 10, top);
        Display2.font.drawBytes(graphics, Display2.getText(59), textX + width + valueWidth + 10, top);
        top += Display2.font.advance() + 5;
        Display2.font.drawBytes(graphics, Display2.getText(57), textX, top);
        Display2.font.drawInt(graphics, loaded, textX + width + 10, top);
        top += Display2.font.advance() + 5;
        Display2.font.drawBytes(graphics, Display2.getText(165), textX, top);
        Display2.font.drawBytes(graphics, Display2.getText(76 + variant), textX + width + 10, top);
        top += Display2.font.advance() + 5;
        Display2.font.drawBytes(graphics, Display2.getText(94), textX, top);
        // The limit is shown in whole seconds, so 120000 prints as 120, followed by text 195.
        final int limitWidth = Display2.font.numberWidth(timeLimit / 1000) + 3;
        Display2.font.drawInt(graphics, timeLimit / 1000, textX + width + 10, top);
        Display2.font.drawBytes(graphics, Display2.getText(195), textX + width + limitWidth + 10, top);
    }

    public final void drawTitle(final Graphics graphics) {
        int margin;
        // A seventh of the free space is used as the row margin, capped at 30. Example: clip
        // height 640 and bottomBarHeight 40 give 360 / 7 = 51, which becomes 30.
        if ((margin = (GameState.getOrientation() == 0 ? graphics.getClipHeight() - 240 - bottomBarHeight : graphics.getClipWidth() - 240) / 7) > 30) {
            margin = 30;
        }
        final int rowStep = margin + 60;
        // The offscreen row is created again only when it is missing or narrower than screenWidth
        // minus 20.
        if (GameState.getOrientation() % 2 == 1 && (rotatedRow == null || rotatedRow.getWidth() < Display2.screenWidth - 20)) {
            rotatedRow = Image.createImage(graphics.getClipWidth() - 20, 60);
        }
        // rowImage is rebuilt whenever its width stops matching clip width minus 20, for example
        // after a rotation.
        if (rowImage == null || rowImage.getWidth() != graphics.getClipWidth() - 20) {
            rowImage = Image.createImage(graphics.getClipWidth() - 20, 60);
            rowImage.getGraphics();
        }
        graphics.setColor(7829367);
        if (GameState.getOrientation() == 0) {
            // Only a total above the stored high score gets the record layout. Otherwise the high
            // score is listed first and every line moves down 30.
            if (totalScore > GameState.highScore) {
                Display2.largeFont.drawString(graphics, "New record!!", 40, 37);
                final int labelWidth = Display2.font.textWidth("Your score:   ");
                Display2.font.drawString(graphics, "Your score:   ", Display2.screenWidth / 2, 20);
                Display2.font.drawInt(graphics, totalScore, Display2.screenWidth / 2 + labelWidth, 20);
                Display2.font.drawString(graphics, "Race time:   ", Display2.screenWidth / 2, 50);
                Display2.font.drawClock(graphics, board.getCar(0).getDistanceCount(), Display2.screenWidth / 2 + labelWidth, 50);
                Display2.font.drawString(graphics, "$1000 points:   ", Display2.screenWidth / 2, 80);
                Display2.font.drawInt(graphics, cash, Display2.screenWidth / 2 + labelWidth, 80);
                Display2.font.drawString(graphics, "Turbo bonus:   ", Display2.screenWidth / 2, 110);
                Display2.font.drawInt(graphics, turboBonus, Display2.screenWidth / 2 + labelWidth, 110);
            }
            else {
                Display2.largeFont.drawString(graphics, "Game over.", 40, 40);
                final int highLabelWidth = Display2.font.textWidth("Your high score:   ");
                Display2.font.drawString(graphics, "Your high score:   ", Display2.screenWidth / 2 - 40, 20);
                Display2.font.drawInt(graphics, GameState.highScore, Display2.screenWidth / 2 + highLabelWidth - 40, 20);
                final int labelWidth = Display2.font.textWidth("Your score:   ");
                Display2.font.drawString(graphics, "Your score:   ", Display2.screenWidth / 2 - 40, 50);
                Display2.font.drawInt(graphics, totalScore, Display2.screenWidth / 2 + labelWidth - 40, 50);
                Display2.font.drawString(graphics, "Race time:   ", Display2.screenWidth / 2 - 40, 80);
                Display2.font.drawClock(graphics, board.getCar(0).getDistanceCount(), Display2.screenWidth / 2 + labelWidth - 40, 80);
                Display2.font.drawString(graphics, "$ bonus:   ", Display2.screenWidth / 2 - 40, 110);
                Display2.font.drawInt(graphics, cash, Display2.screenWidth / 2 + labelWidth - 40, 110);
                Display2.font.drawString(graphics, "Turbo bonus:   ", Display2.screenWidth / 2 - 40, 140);
                Display2.font.drawInt(graphics, turboBonus, Display2.screenWidth / 2 + labelWidth - 40, 140);
            }
            final int submitWidth = Display2.font.textWidth("Submit score") + 40;
            final int submitHeight = Display2.font.advance() + 40;
            graphics.setColor(3684408);
            // The dark rectangle is 5 wider and 4 taller than the button and offset by 2, acting
            // as its shadow; onPointerReleased tests this same area, so both must change together.
            graphics.fillRect(378, 213, submitWidth + 5, submitHeight + 4);
            graphics.setColor(8561339);
            Display2.drawButton(graphics, 380, 215, submitWidth, submitHeight, 15910202, 4866836, true);
            Display2.font.drawString(graphics, "Submit score", 400, 238);
            final int buttonWidth = Display2.font.textWidth("Play again") + 40;
            final int playHeight = Display2.font.advance() + 20;
            graphics.setColor(3684408);
            // Play again and Main menu share the width of the Play again text. onPointerReleased
            // uses that same width for both hit areas.
            graphics.fillRect(44, 177, buttonWidth + 5, playHeight + 4);
            graphics.setColor(8561339);
            Display2.drawButton(graphics, 46, 179, buttonWidth, playHeight, 14479093, 4804434, true);
            Display2.font.drawString(graphics, "Play again", 66, 192);
            final int menuHeight = Display2.font.advance() + 20;
            graphics.setColor(3684408);
            graphics.fillRect(44, 267, buttonWidth + 5, menuHeight + 4);
            graphics.setColor(8561339);
            Display2.drawButton(graphics, 46, 269, buttonWidth, menuHeight, 14479093, 4804434, true);
            Display2.font.drawString(graphics, "Main menu", 69, 282);
        }
        else {
            // rotated layout: each stat is drawn offscreen and blitted rotated
            final Graphics rowGraphics = rotatedRow.getGraphics();
            // Each stat is drawn into rotatedRow and then blitted turned 90 degrees. Row k lands
            // at clip width minus (margin + k·rowStep) minus the row height, centered vertically.
            drawStats(rowGraphics, 0, 94, timeLimit, 0, 0, 30, rowStep);
            graphics.drawRegion(rotatedRow, 0, 0, rotatedRow.getWidth(), rotatedRow.getHeight(), Sprite.TRANS_ROT90, graphics.getClipWidth() - (margin + rowStep) - rotatedRow.getHeight(), (graphics.getClipHeight() - rotatedRow.getWidth()) / 2, Graphics.TOP | Graphics.LEFT);
            drawStats(rowGraphics, 0, 95, this.getBonus(), 0, 0, 30, rowStep);
            graphics.drawRegion(rotatedRow, 0, 0, rotatedRow.getWidth(), rotatedRow.getHeight(), Sprite.TRANS_ROT90, graphics.getClipWidth() - (margin + (rowStep << 1)) - rotatedRow.getHeight(), (graphics.getClipHeight() - rotatedRow.getWidth()) / 2, Graphics.TOP | Graphics.LEFT);
            // The third blit draws rotatedRow again without redrawing it, so it shows what the
            // bonus call left there.
            graphics.drawRegion(rotatedRow, 0, 0, rotatedRow.getWidth(), rotatedRow.getHeight(), Sprite.TRANS_ROT90, graphics.getClipWidth() - (margin + rowStep * 3) - rotatedRow.getHeight(), (graphics.getClipHeight() - rotatedRow.getWidth()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawStats(final Graphics graphics, final int row, final int textId, final int time, final int x, final int top, final int lineHeight, final int rowStep) {
        // A positive timeLeft slides the text left by that many pixels; timeLeft 50 moves it 50
        // pixels.
        final int slide = (int)(-this.timeLeft);
        // The row index times the row step places the stat; with row 0 the label sits at y 3 and
        // the clock 30 pixels lower.
        final int rowY = rowStep * row + 11;
        final byte[] label = Display2.getText(textId);
        graphics.drawImage(rowImage, x, top + rowStep * row, Graphics.TOP | Graphics.LEFT);
        // Both label and clock are right-aligned 6 pixels from the clip's right edge.
        Display2.font.drawBytes(graphics, label, graphics.getClipWidth() - 6 - Display2.font.bytesWidth(label) + slide, rowY - 8);
        Display2.font.drawClock(graphics, time, graphics.getClipWidth() - 6 - Display2.font.clockWidth(time) + slide, rowStep * row + 30 + 11 - 8);
    }

    public final boolean isCleared() {
        // Passes while the bonus is at most timeLimit.
        return this.getBonus() <= timeLimit;
    }

    public final int getCurrentLimit() {
        return 0;
    }

    public final int clampValue(final int score) {
        return 0;
    }

    protected final void onLevelReady() {
        renderer.setTime(timeLimit);
    }

    public final void updateRenderer(final float deltaTime) {
        // The superclass update runs first, so the end check sees this frame's count.
        super.updateRenderer(deltaTime);
        this.checkRaceEnd();
    }

    public final float getRemainingTime() {
        // Example: 120000 minus a count of 45000 leaves 75000.
        return timeLimit - board.getCar(0).getTotalCount();
    }

    protected void checkRaceEnd() {
        if (timeLimit - board.getCar(0).getTotalCount() <= 0) {
            // Clears the static boost, brake and slow timers before finishing car 0 and opening
            // the dialog.
            SantaPlayer.boostTime = 0.0f;
            SantaPlayer.brakeTime = 0.0f;
            SantaPlayer.slowTime = 0.0f;
            board.getCar(0).finish();
            showDialog();
        }
    }

    public final void onPointerReleased(final int x, final int y) {
        // States 22, 18 and 19 are checked first, so any tap there acts as key -203.
        if (state == 22 || state == 18 || state == 19) {
            this.onKey(-203);
            return;
        }
        else if (state >= 26 && touchEnabled) {
            if (GameState.getOrientation() == 0) {
                final int submitWidth = Display2.font.textWidth("Submit score") + 40;
                final int submitHeight = Display2.font.advance() + 40;
                // The tests are strict, so taps exactly on the shadow rectangle's edges miss.
                // Submit calls the owner directly instead of sending a key.
                if (x > 378 && y > 213 && x < submitWidth + 378 + 5 && y < submitHeight + 213 + 4) {
                    this.owner.resetScreenAndMenu();
                    return;
                }
                final int buttonWidth = Display2.font.textWidth("Play again") + 40;
                final int playHeight = Display2.font.advance() + 20;
                if (x > 44 && y > 177 && x < buttonWidth + 44 + 5 && y < playHeight + 177 + 4) {
                    this.onKey(-202);
                    return;
                }
                final int menuHeight = Display2.font.advance() + 20;
                if (x > 44 && y > 267 && x < buttonWidth + 44 + 5 && y < menuHeight + 267 + 4) {
                    this.onKey(-203);
                }
            }
            else {
                // Rotated results use corner zones 150 wide and 100 tall: top-left sends -202 and
                // bottom-left sends -203. Both checks run, since there is no return between them.
                if (y < 100 && x < 150) {
                    this.onKey(-202);
                }
                if (y > Display2.screenHeight - 100 && x < 150) {
                    this.onKey(-203);
                }
            }
            return;
        }
        else if (state != 24) {
            // If the superclass handles the tap, the board never sees it.
            if (super.handlePointer(x, y)) {
                return;
            }
        }
        else if (GameState.getOrientationIfReady() == 0) {
            // In state 24, the top-right 80-pixel square sends -202 in orientation 0. Other
            // orientations use the bottom-right 70-pixel square.
            if (x > Display2.screenWidth - 80 && y < 80) {
                this.onKey(-202);
                return;
            }
        }
        else if (x > Display2.screenWidth - 70 && y > Display2.screenHeight - 70) {
            this.onKey(-202);
            return;
        }
        // Taps no branch handled reach the board, if one exists.
        if (this.board != null) {
            this.board.onPointerReleased(x, y);
        }
    }

    public final boolean usesParallelProjection() {
        // Parallel only up to state 21 and only while no quit is pending.
        return state <= 21 && !this.quitRequested;
    }
}
