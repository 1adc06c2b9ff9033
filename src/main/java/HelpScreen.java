import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelpScreen extends GameView {

	private float penalty = 0;
	private float penaltyTime = 0;
	private boolean flag = true;
	private float penaltyComplete = 0;
	
	private float bestSpeed = 0;
	private float penaltyTimer = 0;
	private int penaltyValue = 0;
	
    private float bonus = 1.0f;
    private float bestPenalty = 0.0f;
    private int level = 5000;

	public HelpScreen(MainGameCanvas mainGameCanvas) {
		owner = mainGameCanvas;
        loadedFlag = false;
        SantaPlayer.turboEnabled = false;
	}
    
	public HelpScreen() {
	    titleId = 66;
        SantaPlayer.turboEnabled = false;
		elapsed = 4;
	}

	public final void update(float f) {
        super.update(f);
        // Scoring runs only once state is past 21.
        if (GameView.state <= 21)
            return;
        SantaPlayer santaplayer;
        santaplayer = board.getCar(getMinLevel());
        
        // Counts down the held value of the last dropped streak; at zero it and the multiplier
        // reset.
        if(penaltyTimer > 0)
        {
        	penaltyTimer -= f;
        	if(penaltyTimer < 0)
        	{
        		penaltyTimer = 0;
        		penaltyValue = 0;
        		bonus = 1.0f;
        	}
        }
        
        // When board.isPlayerFinished() holds, the running streak is dropped without banking; its value is
        // held in penaltyValue for 0.6 seconds if larger than the one held.
        if(flag && board.isPlayerFinished())
        {
        	flag = false;
        	if(penaltyValue < (int)(penalty * 1000f))
        	{
        		penaltyValue = (int)(penalty * 1000f);
        		penaltyTimer = 0.6f;
        	}
        	penalty = 0.0f;
        	bonus = 1.0f;
        }
        
        if(GameView.state<26 && santaplayer.getBody().getSpeed() > 0.3f && Math.abs(santaplayer.getBody().getSpin()) > 0.2f && santaplayer.getHeightReadout() > bestSpeed)
        {
        	flag = true;
        	penaltyTime = 0.0f;
        	
        	bonus += f/10f;
        	// The streak grows with speed, steering and a multiplier rising 0.1 per second; e.g.
        	// f=0.1, speed 0.5, steer 0.4, bonus 1.01 adds about 0.0202.
        	penalty += f*santaplayer.getBody().getSpeed()*Math.abs(santaplayer.getBody().getSpin())*bonus;
        }
        else if(flag)
        {
        	penaltyTime += f;
        	// A streak ends after 1.5 seconds without qualifying input, or at once when state
        	// reaches 26; only the part above 0.1 is banked, so 0.35 adds 0.25, shown as 250.
        	if(penaltyTime > 1.5 || GameView.state >= 26)
        	{
        		if(penalty > 0.1f)
        		{
        			if(penalty - 0.1f > bestPenalty)
        			{
        				bestPenalty = penalty - 0.1f;
        			}
        			penaltyComplete += penalty - 0.1f;
        		}
        		flag = false;
        		penalty = 0.0f;
        		bonus = 1.0f;
        	}
        }

        // Updated only after the streak check above so that check compares against the best
        // reading of earlier frames; moved earlier, "readout > bestSpeed" could never hold.
        if(santaplayer.getHeightReadout() > bestSpeed)
        	bestSpeed = santaplayer.getHeightReadout();

    }

	public final void drawScoreDialog(Graphics g, Image sparkIcon) {
		// Height fits the icon plus margins but is never under 120; width is always 228, centred
		// in the clip.
		int dialogH = 14 + sparkIcon.getHeight() + 4;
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
		Display2.font.drawBytes(g, title, x + 228 - Display2.font.bytesWidth(title) - 5, y - 1);

		g.drawImage(sparkIcon, x + 228 - sparkIcon.getWidth() - 3 - 5, y + 25, 20);
		y += 21;
		x += 10;

		byte[] label58 = Display2.getText(58);

		// Label 58's width sets the value column for every row below.
		int labelW = Display2.font.bytesWidth(label58);
		int scoreW = Display2.font.numberWidth(score) + 1;

		Display2.font.drawBytes(g, label58, x, y);
		Display2.font.drawInt(g, score, x + labelW + 10, y);
		Display2.font.drawBytes(g, Display2.getText(59), x + labelW + scoreW + 10, y);

		y += Display2.font.advance() + 5;

		Display2.font.drawBytes(g, Display2.getText(57), x, y);
		Display2.font.drawInt(g, loaded, x + labelW + 10, y);

		y += Display2.font.advance() + 5;

		Display2.font.drawBytes(g, Display2.getText(165), x, y);
		Display2.font.drawBytes(g, Display2.getText(76 + variant), x + labelW + 10, y);

		y += Display2.font.advance() + 5;

		Display2.font.drawBytes(g, Display2.getText(90), x, y);
		Display2.font.drawInt(g, timeLimit, x + labelW + 10, y);
	}
	
	protected void createBoard() {
		renderer = new DirectionArrow(owner.getWidth(), owner.getHeight());
		renderer.setTime((long) level);
		for (int i = 0; i < getCount(); i++) {
			SantaPlayer player = board.getCar(i);
			renderer.addCar(player);
		}

		renderer.setImage((Image) null);
		renderer.setCountdown((byte) 0);
	}
	
	protected final void drawBoard(Graphics g) {
		int minLevel = getMinLevel();
		SantaPlayer player = board.getCar(minLevel);
		board.getCurrentView();
        // Speed as a percentage of top speed: 12 of 40 gives 30.
        int speed = (int) ((player.getBody().getSpeed() / player.getHandling().getMaxSpeed()) * 100f);
        renderer.setLevel(speed);
        renderer.setSeconds((int)(penaltyComplete * 1000));
        renderer.render(g);
	}

	
    public void drawTitle(Graphics g) {
    	int spacing;
    	if ((GameState.getOrientation() == 0) == true) {
    		// Leftover height (width when rotated) is split over 7 gaps, capped at 20.
    		spacing = ((g.getClipHeight() - 240 - bottomBarHeight) / 7);
    	} else {
    		spacing = ((g.getClipWidth() - 240) / 7);
    	}
    	
    	if (spacing > 20) {
    		spacing = 20;
    	}
    	
    	int rowHeight = spacing + 60;
    	
    	// Odd orientations draw rows into this offscreen image; it is rebuilt when missing or
    	// narrower than the display less 20.
    	if ((((GameState.getOrientation() % 2) == 1) == true) && (icon == null || icon.getWidth() < Display2.screenWidth - 20)) {
    		icon = Image.createImage(g.getClipWidth() - 20, 60);
    	}
    	
    	// The row background is rebuilt only when the clip width changes.
    	if ((logo == null || logo.getWidth() != g.getClipWidth() - 20) == true) {
    		logo = Image.createImage(g.getClipWidth() - 20, 60);
    		Graphics logoG = logo.getGraphics();
    		
    		Display2.drawButton(logoG, 0, 0, g.getClipWidth() - 20, 60, 0x555555, 0x999999, true);
    		
    		logoG.setColor(0x999999);
    		logoG.fillRect(0, 30, g.getClipWidth() - 20 - 1, 30);
    		logoG.setColor(0x777777);
    		logoG.drawRect(0, 0, g.getClipWidth() - 20 - 1, 59);
    	}
    	
        int currentLimit = getCurrentLimit();
        int bestBonus = getBonus();
        
        g.setColor(0x777777);
        drawButtons(g);
        if ((GameState.getOrientation() == 0) == true) {
            drawRow(g, 1, 69, level, 10, spacing, 30, rowHeight);
            drawRow(g, 2, 67, currentLimit, 10, spacing, 30, rowHeight);
            drawRow(g, 3, 68, bestBonus, 10, spacing, 30, rowHeight);
        } else {
        	// Each row is drawn into icon and blitted with transform 5, a 90-degree rotation,
        	// anchor 20 being top-left; each blit sits one rowHeight further from the right edge.
        	Graphics logoG = icon.getGraphics();
            drawRow(logoG, 0, 69, level, 0, 0, 30, rowHeight);
            g.drawRegion(icon, 0, 0, icon.getWidth(), icon.getHeight(), 5, g.getClipWidth() - (spacing + rowHeight) - icon.getHeight(), (g.getClipHeight() - icon.getWidth()) / 2, 20);
            drawRow(logoG, 0, 67, currentLimit, 0, 0, 30, rowHeight);
            g.drawRegion(icon, 0, 0, icon.getWidth(), icon.getHeight(), 5, g.getClipWidth() - (spacing + (rowHeight << 1)) - icon.getHeight(), (g.getClipHeight() - icon.getWidth()) / 2, 20);
            drawRow(logoG, 0, 68, bestBonus, 0, 0, 30, rowHeight);
            g.drawRegion(icon, 0, 0, icon.getWidth(), icon.getHeight(), 5, g.getClipWidth() - (spacing + rowHeight * 3) - icon.getHeight(), (g.getClipHeight() - icon.getWidth()) / 2, 20);
        }
    }
	
	protected final void drawRow(Graphics g, int row, int textKey, int value, int x, int top, int lineHeight, int rowHeight) {
		int rowY = top + rowHeight * row;
        // alternate rows slide in from opposite sides
        int offset = (int) (row % 2 == 0 ? -timeLeft : timeLeft);
        g.drawImage(logo, x, rowY, 20);
        int labelY = row * rowHeight + top + ((lineHeight - 7) / 2);
        byte label[] = Display2.getText(textKey);
        Display2.smallFont.drawBytes(g, label, g.getClipWidth() - x - 6 - Display2.smallFont.bytesWidth(label) + offset, labelY - 8);
        int valueY = row * rowHeight + top + lineHeight + ((lineHeight - 7) / 2);
        Display2.smallFont.drawInt(g, value, g.getClipWidth() - x - 6 - Display2.smallFont.numberWidth(value) + offset, valueY - 8);
	}
	
    public final boolean isCleared() {
    	boolean cleared = false;
        // Cleared once the banked total, in thousandths, reaches the level target.
        if ((getCurrentLimit() >= level) == true) {
        	cleared = true;
        }
        return cleared;
    }
    
    public final int getCurrentLimit() {
        return (int) (penaltyComplete*1000);
    }
    
    public final int getBonus() {
        return (int) (bestPenalty*1000);
    }

    /**
     * Keeps the larger of i and the current banked score; a non-positive i counts as unset, so the
     * current score wins.
     */
    public final int clampValue(int i) {
        if ((i > 0 && getCurrentLimit() <= i) == true) {
            return i;
        } else {
            return getCurrentLimit();
        }
    }
    
    public final int getPenalty(int i) {
        if ((i > 0 && getBonus() <= i) == true) {
            return i;
        } else {
            return getBonus();
        }
    }
	
    public final void onEnter() {
        dataReady = true;
        // Level data is read once; on IOException the current fields stay and loading is not
        // retried.
        if (!loadedFlag) {
			try {
				readOptions();
			} catch (IOException e) {
				// keep the defaults when the level data can't be read
			}

			loadedFlag = true;
        }

        levelName = currentLevel;

        // The target read from the level data is the score isCleared compares against.
        level = timeLimit;
        super.level = loaded;
        
        // A single entry; its label is set only for player indices below 50.
        count = 1;
        labels = new String[count];
        if(playerIndex < 50)
            labels[0] = LevelTable.names[playerIndex];
        order = new int[count];
        visited = new int[count];
        for(int i = 0; i < count; i++)
        {
            order[i] = i;
            visited[i] = i;

        }
        defaultStyle = 45;

    }
	
	public void readOptions() throws IOException {
		InputStream stream = ResourceArchive.open(levelFile);
		// After the header the fields come in fixed order: variant, bonus flag, loaded, player
		// index, float target.
		stream.skip((long) headerSize);
		variant = StreamReader.readInt(stream);
		bonusEnabled = StreamReader.readInt(stream) > 0;
		loaded = StreamReader.readInt(stream);
		
		// -10 means take the index from the file; otherwise the int is still read so the following
		// fields stay aligned.
		if ((playerIndex == -10) == true) {
            playerIndex = StreamReader.readInt(stream);
		} else {
			StreamReader.readInt(stream);
		}
		
		float divider = 1.0f;
		if ((playerIndex >= 50) == true) {
			if ((GameState.getChapterIndex() == 0) == true) {
				divider = 0.5f;
			}
			if ((GameState.getChapterIndex() == 2) == true) {
				divider = 0.3f;
			}
			// Targets over 100000 are replaced by a fixed per-chapter value instead of the scaled
			// one.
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
			// Rounds down to whole thousands after scaling: 23456 * 0.7 = 16419 becomes 16000.
			timeLimit = (int)(StreamReader.readFloat(stream)  * divider / 1000) * 1000;
		}
		
		optionCount = 0;
		stream.close();
	}

	public final void updateRenderer(float tpf) {
	}

}
