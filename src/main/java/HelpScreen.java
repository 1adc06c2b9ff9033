/*
 * Runs a scored game mode on top of GameView. Each update after state 21 grows a streak while the
 * player's body moves fast with spin past its best height readout. It banks the amount above 0.1
 * after 1.5 idle seconds or when state reaches 26, and drops the streak on a crash. Banked points
 * and the best streak, each times 1000, feed the renderer in drawBoard, the three title rows and
 * the isCleared check against targetScore. onEnter reads level options once through readOptions
 * and takes targetScore from the chapter-scaled timeLimit.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class HelpScreen extends GameView {

	/**
	 * Running streak; 1000 times it gives points.
	 */
	private float streak = 0;
	/**
	 * Seconds since the last frame that grew the streak.
	 */
	private float idleTime = 0;
	private boolean streakActive = true;
	/**
	 * Sum of banked streaks, each less 0.1; getCurrentLimit reports it times 1000.
	 */
	private float bankedTotal = 0;
	
	/**
	 * Highest height readout reached so far; the streak grows only past it.
	 */
	private float bestProgress = 0;
	/**
	 * Counts down the 0.6-second hold of heldStreak after a crash; at zero it clears heldStreak
	 * and resets multiplier.
	 */
	private float heldTimer = 0;
	private int heldStreak = 0;
	
    private float multiplier = 1.0f;
    private float bestStreak = 0.0f;
    /**
     * Replaced by timeLimit in onEnter; also passed to the renderer in createRenderer.
     */
    private int targetScore = 5000;

	/**
	 * With loadedFlag false, the first onEnter reads the level options.
	 */
	public HelpScreen(MainGameCanvas mainGameCanvas) {
		owner = mainGameCanvas;
        loadedFlag = false;
        SantaPlayer.turboEnabled = false;
	}
    
	public HelpScreen() {
	    titleId = 66;
        // Both constructors clear the static SantaPlayer.turboEnabled flag.
        SantaPlayer.turboEnabled = false;
		elapsed = 4;
	}

	public final void update(float deltaTime) {
        super.update(deltaTime);
        // Nothing is scored until state passes 21.
        if (GameView.state <= 21)
            return;
        SantaPlayer player;
        player = board.getCar(getPlayerSlot());
        
        if(heldTimer > 0)
        {
        	heldTimer -= deltaTime;
        	if(heldTimer < 0)
        	{
        		heldTimer = 0;
        		heldStreak = 0;
        		multiplier = 1.0f;
        	}
        }
        
        // When board.isPlayerCrashed() holds, the running streak is dropped without banking; its value is
        // held in heldStreak for 0.6 seconds if larger than the one held.
        if(streakActive && board.isPlayerCrashed())
        {
        	streakActive = false;
        	if(heldStreak < (int)(streak * 1000f))
        	{
        		heldStreak = (int)(streak * 1000f);
        		heldTimer = 0.6f;
        	}
        	streak = 0.0f;
        	multiplier = 1.0f;
        }
        
        // A frame counts only while state is below 26, speed exceeds 0.3, spin exceeds 0.2 in
        // either direction, and the readout beats every earlier frame's.
        if(GameView.state<26 && player.getBody().getSpeed() > 0.3f && Math.abs(player.getBody().getSpin()) > 0.2f && player.getHeightReadout() > bestProgress)
        {
        	streakActive = true;
        	idleTime = 0.0f;
        	
        	multiplier += deltaTime/10f;
        	// The streak grows with speed, steering and a multiplier rising 0.1 per second; e.g.
        	// deltaTime=0.1, speed 0.5, steer 0.4, multiplier 1.01 adds about 0.0202.
        	streak += deltaTime*player.getBody().getSpeed()*Math.abs(player.getBody().getSpin())*multiplier;
        }
        else if(streakActive)
        {
        	idleTime += deltaTime;
        	// The streak ends after 1.5 idle seconds or once state reaches 26.
        	if(idleTime > 1.5 || GameView.state >= 26)
        	{
        		// Only the part above 0.1 counts: a streak of 0.35 banks 0.25, which is 250
        		// points.
        		if(streak > 0.1f)
        		{
        			if(streak - 0.1f > bestStreak)
        			{
        				bestStreak = streak - 0.1f;
        			}
        			bankedTotal += streak - 0.1f;
        		}
        		streakActive = false;
        		streak = 0.0f;
        		multiplier = 1.0f;
        	}
        }

        // Updated only after the streak check above so that check compares against the best
        // reading of earlier frames; moved earlier, "readout > bestProgress" could never hold.
        if(player.getHeightReadout() > bestProgress)
        	bestProgress = player.getHeightReadout();

    }

	public final void drawScoreDialog(Graphics g, Image thumbnail) {
		// The dialog is 228 wide and at least 120 tall: an 80-pixel thumbnail gives 98, which is
		// raised to 120.
		int dialogH = 14 + thumbnail.getHeight() + 4;
		if (dialogH < 120) {
			dialogH = 120;
		}

		int x = (g.getClipWidth() - 228) / 2;
		int y = (g.getClipHeight() - dialogH) / 2;

		// Shadow
		g.setColor(0x000000);
		g.fillRect(x + 2, y + 2, 228, dialogH);

		// Background
		g.setColor(0xDDDDDD);
		g.fillRect(x, y, 228, dialogH);

		// Header bar
		g.setColor(0x444444);
		g.fillRect(x, y, 228, 20);

		y += 3;

		// Title (right aligned)
		byte[] title = Display2.getText(titleId);
		// Title right-aligned 5 pixels from the dialog edge inside the 20-pixel header; the
		// thumbnail sits at the right below it.
		Display2.font.drawBytes(g, title, x + 228 - Display2.font.bytesWidth(title) - 5, y - 1);

		g.drawImage(thumbnail, x + 228 - thumbnail.getWidth() - 3 - 5, y + 25, Graphics.TOP | Graphics.LEFT);
		y += 21;
		x += 10;

		byte[] firstLabel = Display2.getText(58);

		// Every value column starts 10 pixels after the width of text 58, so all rows line up.
		int labelW = Display2.font.bytesWidth(firstLabel);
		int scoreW = Display2.font.numberWidth(score) + 1;

		Display2.font.drawBytes(g, firstLabel, x, y);
		Display2.font.drawInt(g, score, x + labelW + 10, y);
		Display2.font.drawBytes(g, Display2.getText(59), x + labelW + scoreW + 10, y);

		y += Display2.font.advance() + 5;

		Display2.font.drawBytes(g, Display2.getText(57), x, y);
		Display2.font.drawInt(g, loaded, x + labelW + 10, y);

		y += Display2.font.advance() + 5;

		Display2.font.drawBytes(g, Display2.getText(165), x, y);
		// The text id is picked by variant, counted from 76.
		Display2.font.drawBytes(g, Display2.getText(76 + variant), x + labelW + 10, y);

		y += Display2.font.advance() + 5;

		Display2.font.drawBytes(g, Display2.getText(90), x, y);
		Display2.font.drawInt(g, timeLimit, x + labelW + 10, y);
	}
	
	protected void createRenderer() {
		renderer = new DirectionArrow(owner.getWidth(), owner.getHeight());
		// The renderer gets the target score and each car on the board, no image, and countdown 0.
		renderer.setTime(targetScore);
		for (int i = 0; i < getCount(); i++) {
			renderer.addCar(board.getCar(i));
		}

		renderer.setImage(null);
		renderer.setCountdown((byte) 0);
	}
	
	protected final void drawBoard(Graphics g) {
		SantaPlayer player = board.getCar(getPlayerSlot());
		board.getCurrentView();
        // Speed as a percentage of the handling's maximum: 15 of 30 gives 50.
        int speed = (int) ((player.getBody().getSpeed() / player.getHandling().getMaxSpeed()) * 100f);
        renderer.setLevel(speed);
        // The banked streak is shown as points.
        renderer.setSeconds((int)(bankedTotal * 1000));
        renderer.render(g);
	}

	
    public void drawTitle(Graphics g) {
    	int spacing;
    	if ((GameState.getOrientation() == 0) == true) {
    		// A seventh of the space left beyond 240 pixels, capped at 20; e.g. clip height 400
    		// with a 40-pixel bottom bar gives 17.
    		spacing = ((g.getClipHeight() - 240 - bottomBarHeight) / 7);
    	} else {
    		spacing = ((g.getClipWidth() - 240) / 7);
    	}
    	
    	if (spacing > 20) {
    		spacing = 20;
    	}
    	
    	int rowHeight = spacing + 60;
    	
    	// Odd orientations need the rotated scratch row, rebuilt when it is missing or narrower
    	// than screenWidth - 20.
    	if ((((GameState.getOrientation() % 2) == 1) == true) && (rotatedRow == null || rotatedRow.getWidth() < Display2.screenWidth - 20)) {
    		rotatedRow = Image.createImage(g.getClipWidth() - 20, 60);
    	}
    	
    	// The row background is cached and rebuilt only when the clip width changes: a button with
    	// its lower 30-pixel half filled and a border.
    	if ((rowImage == null || rowImage.getWidth() != g.getClipWidth() - 20) == true) {
    		rowImage = Image.createImage(g.getClipWidth() - 20, 60);
    		Graphics rowImageGraphics = rowImage.getGraphics();
    		
    		Display2.drawButton(rowImageGraphics, 0, 0, g.getClipWidth() - 20, 60, 0x555555, 0x999999, true);
    		
    		rowImageGraphics.setColor(0x999999);
    		rowImageGraphics.fillRect(0, 30, g.getClipWidth() - 20 - 1, 30);
    		rowImageGraphics.setColor(0x777777);
    		rowImageGraphics.drawRect(0, 0, g.getClipWidth() - 20 - 1, 59);
    	}
    	
        int currentLimit = getCurrentLimit();
        int bestBonus = getBonus();
        
        g.setColor(0x777777);
        drawWinOrLose(g);
        if ((GameState.getOrientation() == 0) == true) {
            // Orientation 0 draws rows 1 to 3 directly, with spacing as the top offset.
            drawRow(g, 1, 69, targetScore, 10, spacing, 30, rowHeight);
            drawRow(g, 2, 67, currentLimit, 10, spacing, 30, rowHeight);
            drawRow(g, 3, 68, bestBonus, 10, spacing, 30, rowHeight);
        } else {
        	// Each row is drawn into rotatedRow and blitted with transform 5, a 90-degree rotation,
        	// anchor 20 being top-left; each blit sits one rowHeight further from the right edge.
        	Graphics rotatedGraphics = rotatedRow.getGraphics();
            drawRow(rotatedGraphics, 0, 69, targetScore, 0, 0, 30, rowHeight);
            g.drawRegion(rotatedRow, 0, 0, rotatedRow.getWidth(), rotatedRow.getHeight(), Sprite.TRANS_ROT90, g.getClipWidth() - (spacing + rowHeight) - rotatedRow.getHeight(), (g.getClipHeight() - rotatedRow.getWidth()) / 2, Graphics.TOP | Graphics.LEFT);
            drawRow(rotatedGraphics, 0, 67, currentLimit, 0, 0, 30, rowHeight);
            g.drawRegion(rotatedRow, 0, 0, rotatedRow.getWidth(), rotatedRow.getHeight(), Sprite.TRANS_ROT90, g.getClipWidth() - (spacing + (rowHeight << 1)) - rotatedRow.getHeight(), (g.getClipHeight() - rotatedRow.getWidth()) / 2, Graphics.TOP | Graphics.LEFT);
            drawRow(rotatedGraphics, 0, 68, bestBonus, 0, 0, 30, rowHeight);
            g.drawRegion(rotatedRow, 0, 0, rotatedRow.getWidth(), rotatedRow.getHeight(), Sprite.TRANS_ROT90, g.getClipWidth() - (spacing + rowHeight * 3) - rotatedRow.getHeight(), (g.getClipHeight() - rotatedRow.getWidth()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }
	
	protected final void drawRow(Graphics g, int row, int textKey, int value, int x, int top, int lineHeight, int rowHeight) {
		int rowY = top + rowHeight * row;
        // alternate rows slide in from opposite sides
        int offset = (int) (row % 2 == 0 ? -timeLeft : timeLeft);
        g.drawImage(rowImage, x, rowY, Graphics.TOP | Graphics.LEFT);
        // The label sits in the upper lineHeight band and the value in the band below; e.g. row 1,
        // rowHeight 77, top 17, lineHeight 30 gives labelY 105, drawn at 97.
        int labelY = row * rowHeight + top + ((lineHeight - 7) / 2);
        byte label[] = Display2.getText(textKey);
        // Both texts are right-aligned 6 pixels from the clip edge less x, then shifted by offset.
        Display2.smallFont.drawBytes(g, label, g.getClipWidth() - x - 6 - Display2.smallFont.bytesWidth(label) + offset, labelY - 8);
        int valueY = row * rowHeight + top + lineHeight + ((lineHeight - 7) / 2);
        Display2.smallFont.drawInt(g, value, g.getClipWidth() - x - 6 - Display2.smallFont.numberWidth(value) + offset, valueY - 8);
	}
	
    public final boolean isCleared() {
    	boolean cleared = false;
        // Cleared once banked points reach targetScore.
        if ((getCurrentLimit() >= targetScore) == true) {
        	cleared = true;
        }
        return cleared;
    }
    
    public final int getCurrentLimit() {
        return (int) (bankedTotal*1000);
    }
    
    public final int getBonus() {
        return (int) (bestStreak*1000);
    }

    /**
     * Keeps the larger of score and the current banked score; a non-positive score counts as
     * unset, so the current score wins.
     */
    public final int clampValue(int score) {
        if ((score > 0 && getCurrentLimit() <= score) == true) {
            return score;
        } else {
            return getCurrentLimit();
        }
    }
    
    public final int getPenalty(int score) {
        // Same rule as clampValue, applied to the best streak: score 0 with a bonus of 300 gives
        // 300.
        if ((score > 0 && getBonus() <= score) == true) {
            return score;
        } else {
            return getBonus();
        }
    }
	
    public final void onEnter() {
        dataReady = true;
        // Options are read only on the first entry; a read failure leaves the earlier values.
        if (!loadedFlag) {
			try {
				readOptions();
			} catch (IOException e) {
				// keep the defaults when the level data can't be read
			}

			loadedFlag = true;
        }

        levelName = currentLevel;

        // The level's time limit becomes the target the banked points must reach.
        targetScore = timeLimit;
        super.level = loaded;
        
        count = 1;
        labels = new String[count];
        // Indices from 50 up get no label, leaving labels[0] null.
        if(playerIndex < 50)
            labels[0] = LevelTable.names[playerIndex];
        order = new int[count];
        visited = new int[count];
        // A single entry, in identity order.
        for(int i = 0; i < count; i++)
        {
            order[i] = i;
            visited[i] = i;

        }
        progressMax = 45;

    }
	
	public void readOptions() throws IOException {
		InputStream stream = ResourceArchive.open(levelFile);
		// Field order after the header: variant, bonus flag, loaded, player index, then one float.
		stream.skip(headerSize);
		variant = StreamReader.readInt(stream);
		bonusEnabled = StreamReader.readInt(stream) > 0;
		loaded = StreamReader.readInt(stream);
		
		// The index is taken only while playerIndex is -10; otherwise it is read and dropped so
		// the float stays aligned.
		if ((playerIndex == -10) == true) {
            playerIndex = StreamReader.readInt(stream);
		} else {
			StreamReader.readInt(stream);
		}
		
		float divider = 1.0f;
		// For indices 50 and up, the float is scaled by chapter (0.5 in chapter 0, 0.3 in chapter
		// 2, else 1); results over 100000 become 120000, 80000 or 50000 by the same chapters.
		if ((playerIndex >= 50) == true) {
			if ((GameState.getChapterIndex() == 0) == true) {
				divider = 0.5f;
			}
			if ((GameState.getChapterIndex() == 2) == true) {
				divider = 0.3f;
			}
			timeLimit = (int)(StreamReader.readFloat(stream) * divider);
			if ((timeLimit > 100000) == true) {
				timeLimit = 120000;
				if ((GameState.getChapterIndex() == 0) == true) {
					timeLimit = 80000;
				}
				if ((GameState.getChapterIndex() == 2) == true) {
					timeLimit = 50000;
				}
			}
		} else {
			if ((GameState.getChapterIndex() == 0) == true) {
				divider = 0.7f;
			}
			if ((GameState.getChapterIndex() == 2) == true) {
				divider = 0.5f;
			}
			// Otherwise it is scaled by 0.7 or 0.5 and truncated to whole thousands: 45500 in
			// chapter 0 gives 31850, then 31000.
			timeLimit = (int)(StreamReader.readFloat(stream)  * divider / 1000) * 1000;
		}
		
		opponentCount = 0;
		stream.close();
	}

	public final void updateRenderer(float deltaTime) {
	}

}
