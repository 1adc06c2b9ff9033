/*
 * Text-entry widget with two input paths: keypad multi-tap, where a digit key cycles through the
 * letters of its row in multiTapChars, and an on-screen QWERTY keyboard painted while active and
 * hit-tested from pointer coordinates. handleKey, insertChar, deleteChar, setText and the
 * LEFT/RIGHT moves keep text, cursorPos (character index), cursorX (cursor pixel offset inside the
 * field) and scrollX (pixel shift of the drawn text) in step, each advancing by character width
 * minus 2. paint draws a full-screen editor while active and only the field otherwise. Keyboard
 * taps and hover are handled only on landscape screens, while canFocus allows focus only on
 * portrait ones.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TouchInput extends Widget2 {
	
	
	/**
	 * insertChar refuses once the length exceeds 50, so the text can reach 51 characters: at
	 * length 50 one more is still inserted.
	 */
	private String text = "";
	/**
	 * Time of the last key that was actually processed; it drives the 500 ms repeat filter in
	 * handleKey.
	 */
	private long lastKeyTime = 0;
	/**
	 * Reset only when the incoming key code differs from the previous one. It therefore measures
	 * how long one code keeps arriving, which drives the 1000 ms clear and the 700 ms multi-tap
	 * commit.
	 */
	private long keyDownTime = 0;
	/**
	 * While true, multiTapKey holds a KEY_NUM code and multiTapIndex selects the pending candidate
	 * in that digit's row; both are set together in handleKey.
	 */
	private boolean multiTapActive = false;
	private int multiTapKey = 0;
	private int multiTapIndex = 0;
	private int lastKeyCode = 0;
	
	private	Image okIcon = null;
	private	Image errorIcon = null;
	
	/**
	 * Indexed by digitValue of the key, so row n belongs to KEY_NUMn. Each row ends with or
	 * contains its own digit, and rows 0 and 1 differ only in that digit.
	 */
	private char multiTapChars[][] =
	{
		{' ','.','@','0','-','_','+'},{' ','.','@','1','-','_','+'},{'A','B','C','2'},{'D','E','F','3'},
		{'G','H','I','4'},{'J','K','L','5'},{'M','N','O','6'},{'P','Q','R','S','7'},
		{'T','U','V','8'},{'W','X','Y','Z','9'}
	};
	
	/**
	 * Five rows drawn from the bottom of the screen upward. The ' ' cells of the last row are
	 * painted as one wide bar, but taps test each cell on its own, so any of them inserts a space.
	 */
	private char keyboardRows[][] = {{'1','2','3','4','5','6','7','8','9','0'}, {'Q','W','E','R','T','Y','U','I','O','P'},
								{'A','S','D','F','G','H','J','K','L'}, {'Z','X','C','V','B','N','M','.'},
								{'-',' ',' ',' ',' ',' ','+'}};
	
	private int cursorPos = 0;
	private int cursorX = 0;
	/**
	 * Pixel shift added to the text's x when drawing; insertion past the right edge of the field
	 * makes it negative.
	 */
	private int scrollX = 0;
	
	private static boolean initialized = false;
	
	private int repeatDelay = 250;
	/**
	 * '`' appears in no keyboard row, so it means no key is highlighted.
	 */
	private char selectedKey = '`';
	/**
	 * Height in pixels of each keyboard row; paint, handleKeyboardTap and updateHover all derive
	 * row positions from it.
	 */
	private int rowHeight = 55;
	private int titleIndex = -1;

	public TouchInput(Widget2 parent, int x, int y, int width, int height, int titleIndex) {
		super(parent, 0, 0, width, 30);
		
		this.titleIndex = titleIndex;
		
		// Field width is what remains after the title text plus 20 px and a further 215 px. For
		// example, a 640 px screen and a 100 px title give 640 − 120 − 215 = 305.
		this.width = Display2.screenWidth - (Display2.mainFont.bytesWidth(Display2.getText(this.titleIndex))+20) - 215;
		// A failed load is swallowed and leaves the icon null.
		try {
			this.okIcon = Image.createImage(ResourceArchive.open("/images/ok.png"));
			this.errorIcon = Image.createImage(ResourceArchive.open("/images/er.png"));
		} catch (IOException e) {
		}
		this.setVisible(true);
	}
	
	
	public static void registerPress() {
		if (!initialized) {
			initialized = true;
		}
	}

	
	/**
	 * Active: grey full-screen editor with title box, field, OK and cancel buttons and keyboard.
	 * Inactive: only the field, and only when the parent, which must be a MenuContainer, has index
	 * 0 selected.
	 */
	public final void paint( Graphics g, int x, int y ) {
		
		if(this.isActive())
		{
			g.setColor(0x888888);
			g.fillRect(0,0,Display2.screenWidth,Display2.screenHeight);
			
			// Title
			int titleHeight = Display2.mainFont.advanceFor(true) - 12;
			g.setColor(0x666666);
			g.fillRect(78, 5, g.getClipWidth() - 190 + 4, 60 + 1);
			g.setColor(0xBBBBBB);
			g.fillRect(79, 6, g.getClipWidth() - 190 + 2, 60 - 1);
			
			// With the screen width unchanged since construction, this x works out to titleWidth +
			// 108, so the field starts 13 px after the title drawn at x 95.
			drawText(g, (Display2.screenWidth - width) - 6 + 89 - 210, 17);
			Display2.mainFont.drawBytes(g, Display2.getText(this.titleIndex), 95, 9 + (titleHeight-Display2.mainFont.advance()) /2 + 5);

			// ok
			Display2.drawButton(g,
	                5,
	                5,
	                64,
	                60,
	                0xC4FF45,
	                0x495F1B, true);
			g.setColor(0x666666);
			g.drawRect(5,5,64,60);
			g.drawImage(this.okIcon, 15, 20, Graphics.TOP | Graphics.LEFT);
			// cancel
			Display2.drawButton(g,
	                Display2.screenWidth - 5 - 94,
	                5,
	                94,
	                60,
	                0xFFFFFF,
	                0xAAAAAA, true);
			g.setColor(0x666666);
			g.drawRect(Display2.screenWidth - 5 - 94,5,94,60);
			g.drawImage(this.errorIcon, (Display2.screenWidth - 5 - 94) + 21, 21, Graphics.TOP | Graphics.LEFT);
			
			for(int i = 0; i < this.keyboardRows.length; i++)
			{
				// Key width divides the clip width minus 6 among the row's keys, with the last row
				// losing another 130 px. On a 640 px clip, row 0 gives 634/10 = 63 with leftX (640
				// − 630)/2 = 5, and row 4 gives 504/7 = 72 with leftX 68.
				int kw = (g.getClipWidth()-6 - (i == 4 ? 65+65 : 0)) / this.keyboardRows[i].length;
				int leftX = (g.getClipWidth() - kw*this.keyboardRows[i].length) / 2;
				for(int j=0;j<this.keyboardRows[i].length;j++)
				{
					// Each space cell redraws the same bar at column 1, five keys wide, so the
					// five spaces render as one space bar.
					if(this.keyboardRows[i][j] == ' ')
					{
						// Row i's top is clipHeight − (5 − i)·rowHeight − 10, so row 4 ends 10 px
						// above the bottom edge.
						if(this.selectedKey != this.keyboardRows[i][j]) Display2.drawButton(g,
				                leftX+kw,
				                g.getClipHeight() - (5-i)*this.rowHeight - 10,
				                kw*5,
				                this.rowHeight,
				                0xFFFFFF,
				                0xAAAAAA, true);
						else Display2.drawButton(g,
				                leftX+kw,
				                g.getClipHeight() - (5-i)*this.rowHeight - 10,
				                kw*5,
				                this.rowHeight,
				                0x73FF45,
				                0x2E8A0F, true);
						g.setColor(0x777777);
						g.drawRect(leftX + kw,g.getClipHeight() - (5-i)*this.rowHeight - 10,kw*5,this.rowHeight);
					}
					else
					{
						if(this.selectedKey != this.keyboardRows[i][j]) Display2.drawButton(g,
				                leftX + j*kw,
				                g.getClipHeight() - (5-i)*this.rowHeight - 10,
				                kw,
				                this.rowHeight,
				                0xFFFFFF,
				                0xAAAAAA, true);
						else Display2.drawButton(g,
				                leftX + j*kw,
				                g.getClipHeight() - (5-i)*this.rowHeight - 10,
				                kw,
				                this.rowHeight,
				                0x73FF45,
				                0x2E8A0F, true);
						g.setColor(0x777777);
						g.drawRect(leftX + j*kw,g.getClipHeight() - (5-i)*this.rowHeight - 10,kw,this.rowHeight);
						
						// The glyph is centred in its cell horizontally from charWidth and
						// vertically from the font advance.
						Display2.font.drawString(g,this.keyboardRows[i][j]+"",leftX + j*kw + (kw-Display2.font.charWidth(this.keyboardRows[i][j]))/2,
								g.getClipHeight() - (5-i)*this.rowHeight - 10 + (this.rowHeight - Display2.font.advance())/2);
					}
				}
			}
		}
		else if(((MenuContainer)parent).getSelectedIndex() == 0)
		{
			// The inactive field is centred horizontally on the screen.
			this.drawText(g, (Display2.screenWidth - width)/2, this.posY + y);
			if (this.multiTapActive) {
				this.drawMultiTapChar(g, this.posX + x, this.posY + y);
			}
		}
	}

	
	/**
	 * True only in portrait. On a square screen neither this nor the landscape-only hover and tap
	 * handlers apply.
	 */
	public final boolean canFocus() {
		if (Display2.screenWidth < Display2.screenHeight) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Sets height to 35 and paints a black box. It then clips to the box's inner area so text
	 * scrolled past either edge is hidden, and restores the caller's clip before returning.
	 */
	private void drawText(Graphics g, int x, int y)
	{
		try
		{
			this.height = 2 * 17 + 1;
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
	        
			g.setColor(0x000000);
			g.fillRect(x + 4 - 5, y + 2 - 2, this.width - 7 + 10 + 5, this.height - 2 + 4);
	
			g.setClip(x + 4, y + 2, this.width - 7 + 5, this.height - 2);
			
			Display2.mainFont.textWidth(this.text.substring(0, this.cursorPos));
			Display2.mainFont.drawString(g, this.text, x + 4 + scrollX, y + (this.height - Display2.mainFont.advance()) / 2 + 4);
			
			// Blinking cursor
			if (this.isActive() && System.currentTimeMillis() % 500 <= 250) {
				// Drawn only while active, and only when the time modulo 500 is 0–250, so the
				// cursor shows for about half of each 500 ms period.
				g.setColor(0xAAAAAA);
				g.drawLine(x + 5 + cursorX, y + (this.height - Display2.mainFont.advance()) / 2, x + 5 + cursorX, y + (this.height + Display2.mainFont.advance() - 1) / 2);
			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Shows every character of the pending key's row in a 30 px popup at the field's right end.
	 * The candidate at multiTapIndex is painted on a black block, neighbours before it get a 2 px
	 * gap, and the frame is one pixel narrower when the last character is selected.
	 */
	private void drawMultiTapChar(Graphics g, int x, int y) {
		int key = digitValue(this.multiTapKey);
		String allChars = "";

		for (int i = 0; i < this.multiTapChars[key].length; i++) 
		{
			allChars += this.multiTapChars[key][i];
		}
		
		int widthBefore = Display2.mainFont.textWidth(allChars.substring(0, this.multiTapIndex));
		if(widthBefore > 0) widthBefore+=2;

		int wSelectedAndRest = widthBefore + Display2.mainFont.charWidth(this.multiTapChars[key][this.multiTapIndex]) + Display2.mainFont.textWidth(allChars.substring(this.multiTapIndex + 1));

		int frameWidth = 8 + wSelectedAndRest;

		if (this.multiTapIndex + 1 == allChars.length())
			frameWidth--;

		x += this.width - (frameWidth + 5);

		g.setColor(0xDDDDDD);
		g.fillRect(x,y,frameWidth,30);
		g.setColor(0x999999);
		g.drawRect(x,y,frameWidth,30);
		
		Display2.mainFont.drawString(g, allChars.substring(0, this.multiTapIndex), x+4, y + (30 - Display2.mainFont.advance()) / 2);
		Display2.mainFont.drawString(g, allChars.substring(this.multiTapIndex + 1), x+4 + widthBefore + Display2.mainFont.charWidth(this.multiTapChars[key][this.multiTapIndex]), y + (30 - Display2.mainFont.advance()) / 2);
		
		g.setColor(0x000000);
		g.fillRect(x+4+widthBefore,y+2,Display2.mainFont.charWidth(this.multiTapChars[key][this.multiTapIndex]),27);
		Display2.mainFont.drawString(g, this.multiTapChars[key][this.multiTapIndex]+"", x+4+widthBefore,y + (30 - Display2.mainFont.advance()) / 2);
	}
	
	
	private static byte digitValue (int key) 
	{
		// Maps KEY_NUM0..KEY_NUM9 to 0..9 (for example KEY_NUM7 gives 7) and any other code to −1.
		return (byte)((key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) ? (key - Canvas.KEY_NUM0) : -1);
	}
	
	
	/**
	 * Inserts the pending candidate but leaves multiTapActive set; every caller clears it
	 * afterwards. Returns false when nothing is pending or the text is full.
	 */
	private boolean commitMultiTap()
	{
		if (!this.multiTapActive) return false;

		int key = digitValue(this.multiTapKey);
		return insertChar(this.multiTapChars[key][this.multiTapIndex]);
	}
	
	
	private boolean insertChar(char c)
	{
		// At length 50 one more character is still accepted, so the limit is 51 characters.
		if(this.text.length() > 50) return false;
		
		this.text = this.text.substring(0, this.cursorPos) + c
				+ this.text.substring(this.cursorPos);
		int w = Display2.mainFont.charWidth(c) - 2;
		
		// The cursor stops at width − 8 and the text scrolls instead. With width 300 and cursorX
		// 290, a 6 px step gives 296, so scrollX falls by 4 and cursorX becomes 292.
		if(this.cursorX + w < this.width - 8) cursorX += w;
		else
		{
			this.scrollX -= this.cursorX + w - (this.width - 8);
			this.cursorX = this.width - 8;
		}
		this.cursorPos ++;
		
		return true;
	}
	
	
	/**
	 * Removes the character left of the cursor position.
	 */
	public final void deleteChar()
	{
		if(this.cursorPos > 0)
		{
			int w = Display2.mainFont.charWidth(this.text.charAt(this.cursorPos-1)) - 2;
			this.text = this.text.substring(0, this.cursorPos-1) + this.text.substring(this.cursorPos);
			
			// While the text is still scrolled by more than w, only the scroll eases back.
			// Otherwise the cursor moves left by w + scrollX and the scroll resets; for scrollX −3
			// and w 5, cursorX drops by 2.
			if(this.scrollX + w < 0) this.scrollX += w;
			else
			{
				this.cursorX -= w + this.scrollX;
				this.scrollX = 0;
			}
			
			this.cursorPos--;
		}
	}
	
	
	/**
	 * Returns true at once when inactive. Otherwise it returns the isInvalid flag, which most
	 * branches that change the text or multi-tap state set; after an exception it returns true.
	 */
	public final boolean handleKey( int key ) {
		
		boolean isInvalid = false;
		try
		{
			if(!this.isActive()) return true;
			
			// HudOverlay is set up lazily the first time backKey is found null.
			if(HudOverlay.backKey == null) HudOverlay.init();

			HudOverlay.getInstance().setLeftItem(HudOverlay.leftSoftKey,-6);
			// The right soft key depends on getText, so text made only of spaces counts as empty
			// here.
			if(this.getText().length() > 0) HudOverlay.getInstance().setRightItem(HudOverlay.fireKey,-7);
			else HudOverlay.getInstance().setRightItem(HudOverlay.rightSoftKey,-7);
	        
			
			boolean isKeyChanged = key != this.lastKeyCode;
			if (isKeyChanged) keyDownTime = System.currentTimeMillis();
			// Integer.MAX_VALUE skips all key handling but still updates lastKeyCode and runs the
			// 700 ms multi-tap commit below.
			if (key != Integer.MAX_VALUE) {
				// The same key repeated within 500 ms is ignored
				if (key == this.lastKeyCode && System.currentTimeMillis() - this.lastKeyTime < 500) {
					isInvalid = false;
				} else {
					// Digit codes reach the multi-tap branch only when Display2.isSpecialKey reports
					// them.
					if (key >= 32 && !Display2.isSpecialKey(key)) {
						// Printable codes are inserted directly in upper case; 'a' (97) becomes
						// 'A'. A full text leaves the flag true all the same.
						String sKey = ((char) key + "").toUpperCase();
						isInvalid = true;
						insertChar(sKey.charAt(0));
					} else {

						byte keyVal = digitValue(key);
						if (keyVal != -1) { //NUMBER
							// A digit acts only when its code differs from lastKeyCode. Cycling
							// the same digit therefore needs another code, such as
							// Integer.MAX_VALUE, in between: pressing 2, then MAX_VALUE, then 2
							// moves the candidate from 'A' to 'B', wrapping after '2'.
							if (this.lastKeyCode != key) {
								if (this.multiTapActive && key == this.multiTapKey) {
									this.multiTapIndex = (this.multiTapIndex + 1)
											% this.multiTapChars[digitValue(this.multiTapKey)].length;
								} else {
									// A different digit commits the pending candidate before
									// starting a new one at index 0.
									isInvalid = commitMultiTap();
									this.multiTapActive = digitValue(key) != -1;
									this.multiTapKey = key;
									this.multiTapIndex = 0;
								}

								isInvalid = true;
							}
						} else if (key == Canvas.KEY_STAR || Display2.keyAction(key) == -7
								|| Display2.keyAction(key) == -8) { //star or clear
							if (this.lastKeyCode == key) { // holding the same key for a second clears the text
								// Timed from keyDownTime, so holding the same clear code for at
								// least 1000 ms empties text and resets cursor and scroll
								// together.
								if (System.currentTimeMillis() - keyDownTime >= 1000) {
									this.text = "";
									this.cursorPos = 0;
									this.cursorX = 0;
									this.scrollX = 0;

									isInvalid = true;
								} else {
									// A clear first discards a pending candidate without inserting
									// it; only with nothing pending does it delete the character
									// left of the cursor.
									if (this.multiTapActive) {
										this.multiTapActive = false;
									} else {
										if(this.text.length() > 0) isInvalid = true;
										deleteChar();
									}
								}
							} else {
								if (this.multiTapActive) {
									this.multiTapActive = false;
								} else {
									if(this.text.length() > 0) isInvalid = true;
									deleteChar();
								}
							}
						} else if (Display2.keyAction(key) == -6
								|| key == Canvas.KEY_POUND) {
							
							// Key action −6 or the pound key confirms a pending candidate.
							if(this.multiTapActive)
							{
								this.commitMultiTap();
								this.multiTapActive = false;
							}
							
							
							isInvalid = true;
						}
					} 

					// Updated only for processed keys, so repeats dropped by the 500 ms filter do
					// not extend the window.
					this.lastKeyTime = System.currentTimeMillis();
				}
			}

			this.lastKeyCode = key;

			// Because keyDownTime resets whenever the code changes, this commits only after the
			// same code has kept arriving for over 700 ms.
			if (this.multiTapActive
					&& System.currentTimeMillis() - this.keyDownTime > 700) {
				isInvalid = this.commitMultiTap();
				this.multiTapActive = false;
			}
			
			if(key < 0)
			{
				// UP or DOWN commits any candidate, drops focus and returns true, ending editing
				// by keys.
				if(Display2.gameAction(key) == Canvas.UP || Display2.gameAction(key) == Canvas.DOWN)
				{
					isInvalid = this.commitMultiTap();
					this.multiTapActive = false;
					
					super.setFocused(false);
					
					return true;
				}
				else if(Display2.gameAction(key) == Canvas.LEFT)
				{
					if(this.cursorPos > 0)
					{
						int w = Display2.mainFont.charWidth(this.text.charAt(this.cursorPos-1)) - 2;
						// Moving left within the field shifts the cursor; at the left edge the
						// text scrolls right by w − cursorX and the cursor pins to 0.
						if(this.cursorX - w > 0) this.cursorX -= w;
						else
						{
							this.scrollX += w - this.cursorX;
							this.cursorX = 0;
						}
						this.cursorPos--;
					}
				}
				else if(Display2.gameAction(key) == Canvas.RIGHT)
				{
					if(this.cursorPos < this.text.length())
					{
						int w = Display2.mainFont.charWidth(this.text.charAt(this.cursorPos)) - 2;
						// Moving right uses the same width − 8 limit and scrolling as insertChar.
						if(this.cursorX + w < this.width - 8) this.cursorX += w;
						else
						{
							this.scrollX -= this.cursorX + w - (this.width - 8);
							this.cursorX = this.width - 8;
						}
						this.cursorPos++;
					}
				}
			}
			
			return isInvalid;
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return true;
	}
	
	
	public final int getCursorPosition() {
		return this.cursorPos;
	}
	
	/**
	 * Moves the cursor from the start to the end of the new text, scrolling as insertChar does.
	 */
	public final void setText(String text) {
		this.text = text;
		this.cursorPos = 0;
		this.cursorX = 0;
		this.scrollX = 0;
		// Walks each character with insertChar's width rule so the cursor and scroll end as if the
		// text had been typed; the 51-character limit is not applied here.
		while(this.cursorPos < this.text.length())
		{
			int w = Display2.mainFont.charWidth(this.text.charAt(this.cursorPos)) - 2;
			if(this.cursorX + w < this.width - 8) this.cursorX += w;
			else
			{
				this.scrollX -= this.cursorX + w - (this.width - 8);
				this.cursorX = this.width - 8;
			}
			this.cursorPos++;
		}
		
	}
	
	
    /**
     * Only leading spaces are removed and trailing ones stay: "  AB " gives "AB ".
     */
    public final String getText() { //aktuális szöveg lekérdezése, elülről onnan vágva le minden space karaktert
    	
    	int i = 0;
    	while(i < this.text.length() && this.text.charAt(i) == ' ') i++;
    	
    	return this.text.substring(i);
    }
    
    
    public final int getType( ) {
        return 40;
    }
    
    
    /**
     * Uses paint's key geometry with screen size in place of clip size. Borders are excluded by
     * the strict comparisons. A hit clears the highlight, calls DR.buzz and inserts the key's
     * character, and a full text still returns true.
     */
    private boolean handleKeyboardTap(int x, int y) {
    	
		for(int i = 0; i < this.keyboardRows.length; i++)
		{
			int kw = (Display2.screenWidth-6 - (i == 4 ? 65+65 : 0)) / this.keyboardRows[i].length;
			int leftX = (Display2.screenWidth - kw*this.keyboardRows[i].length) / 2;
			for(int j=0;j<this.keyboardRows[i].length;j++)
			{
				if(x > leftX + j*kw && x < leftX+j*kw+kw &&
						y > Display2.screenHeight - (5-i)*this.rowHeight - 10 && y < Display2.screenHeight - (5-i)*this.rowHeight - 10 + this.rowHeight)
				{
					this.selectedKey = '`';
					DR.buzz();
					this.insertChar(this.keyboardRows[i][j]);
					
					return true;
				}
			}
		}
		
		return false;
    }
    
    
    public final boolean containsPoint(int x, int y) {
    	if(this.isActive())
    	{
    		// While active, a tap on a key is consumed here, with y shifted by the parent's y,
    		// before the widget's own bounds test.
    		if(this.handleKeyboardTap(x, y + this.parent.getY())) return true;
    	}
        
        return super.containsPoint(x, y);
    }

    
    /**
     * On landscape screens a release inserts the key under the point, using x and y as given
     * without the parent offset.
     */
    public final void clearHover(int x, int y) {
        if (Display2.screenWidth > Display2.screenHeight) {
        	if(!this.isActive()) return;
        	
            this.handleKeyboardTap(x, y);
        }
    }
    
    
    /**
     * Shifts the point by the parent's position and highlights the key under it, or none. While
     * active in landscape it returns true even when no key is hit.
     */
    public final boolean updateHover(int x, int y) {
        if (Display2.screenWidth > Display2.screenHeight) {
        	
        	if(!this.isActive()) return false;
        	
        	x = x + this.parent.getX();
            y = y + this.parent.getY();
            
            this.selectedKey = '`';
            for(int i = 0; i < this.keyboardRows.length; i++)
			{
				int kw = (Display2.screenWidth-6 - (i == 4 ? 65+65 : 0)) / this.keyboardRows[i].length;
				int leftX = (Display2.screenWidth - kw*this.keyboardRows[i].length) / 2;
				for(int j=0;j<this.keyboardRows[i].length;j++)
				{
					if(x > leftX + j*kw && x < leftX+j*kw+kw &&
							y > Display2.screenHeight - (5-i)*this.rowHeight - 10 && y < Display2.screenHeight - (5-i)*this.rowHeight - 10 + this.rowHeight)
					{
						this.selectedKey = this.keyboardRows[i][j];
						
						return true;
					}
				}
			}
            
            return true;
        }
        return false;
    }
   
    
    public final void setFocused(boolean value) {
    	super.setFocused(value);
    }

}
