/*
 * Draws and measures text with a bitmap font: a width file gives each glyph's width and the line
 * height, and a PNG sheet of the same name holds the glyphs packed in rows. Text becomes byte
 * codes through encodeChar and a CharCodeTable; drawRange walks the codes, and drawGlyph clips the
 * screen to one glyph cell and draws the whole sheet offset so only that cell shows, returning the
 * pen step. Number, duration and clock text is built backwards into a static buffer ending at
 * index 32, then drawn or measured from there. That buffer and the other static scratch fields are
 * shared by every instance, and the sheet is re-rotated whenever the game's rotation angle
 * changes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
	/**
	 * Width in pixels of each glyph, indexed by its code.
	 */
	private byte[] glyphWidths = null;
	private CharCodeTable codeTable = null;
	private byte lineHeight = 0;
	/**
	 * Glyph sheet, replaced by a rotated copy when the rotation angle changes.
	 */
	private Image sheet = null;
	private int spacing = 0;
	/**
	 * Top-left corner of each glyph's cell in the sheet, indexed by code.
	 */
	private int[] xOffsets = null;
	private int[] yOffsets = null;
	/**
	 * Shared scratch for all instances: number and duration text is written backwards to end at
	 * index 32, and drawString encodes from index 0, so each call overwrites what the last one
	 * left.
	 */
	private static byte[] buffer;
	private static int intPart;
	private static int written;
	private static int digits;
	private static int digit;
	/**
	 * The caller's clip, saved by drawRange so it can be restored after each glyph has narrowed
	 * it.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	/**
	 * Pen offset from the start x, moved on by each drawn glyph.
	 */
	private static int penX;
	private static byte currentChar;
	private static int charIndex;
	private static int glyphClipX;
	private static int glyphClipY;
	private static int glyphClipWidth;
	private static int glyphClipHeight;
	/**
	 * Angle the sheet is currently rotated to.
	 */
	private int lastAngle = 0;
	private int spare = 0;
	private int slant = 0;
	private boolean slanted = false;
	/**
	 * Code of the space glyph once widenSpace has run; until then it matches no byte, so spaces
	 * are drawn from the sheet like any glyph.
	 */
	private int spaceCode = -1000;
	
	static {
		TextRenderer.buffer = new byte[255];
		TextRenderer.intPart = 0;
		TextRenderer.written = 0;
		TextRenderer.digits = 0;
		TextRenderer.digit = 0;
		TextRenderer.clipX = 0;
		TextRenderer.clipY = 0;
		TextRenderer.clipWidth = 0;
		TextRenderer.clipHeight = 0;
		TextRenderer.penX = 0;
		TextRenderer.currentChar = 0;
		TextRenderer.charIndex = 0;
	}
	
	public TextRenderer() {
	}
	
	public final void enableSlant() {
		slanted = true;
	}
	
	public final void disableSlant() {
		slanted = false;
	}
	
	/**
	 * Rotates by the difference between the current angle and lastAngle, kept in 0..359; going
	 * from 90 back to 0 turns by 270. If rotating throws, lastAngle stays unchanged, so the next
	 * glyph tries again.
	 */
	private void updateRotation() {
		try {
			sheet = Display2.rotateImage(sheet, (GameState.getRotationAngleIfReady() - lastAngle + 360) % 360);
			lastAngle = GameState.getRotationAngleIfReady();
		} catch (Exception ex) {}
	}
	
	/**
	 * The width file holds a glyph count byte, then one width byte per glyph, then the line
	 * height.
	 */
	private void loadFont(final String fileName, final CharCodeTable codeTable, final int spacing) {
		try {
			final InputStream input;
			final int glyphCount = (input = ResourceArchive.open(fileName)).read();
			this.glyphWidths = new byte[glyphCount];
			this.codeTable = codeTable;
			for (int i = 0; i < glyphCount; ++i) {
				this.glyphWidths[i] = (byte)input.read();
			}
			this.lineHeight = (byte)input.read();
			this.spacing = spacing;
			final InputStream sheetStream = ResourceArchive.open(new StringBuffer().append(fileName).append(".png").toString());
			this.sheet = Image.createImage(sheetStream);
			sheetStream.close();
			this.xOffsets = new int[glyphCount];
			this.yOffsets = new int[glyphCount];
			short sheetX = 0;
			short row = 0;
			// Packs glyphs left to right, starting a new row one lineHeight down when the next
			// glyph would pass the sheet's width; with sheet width 10 and widths 4, 4, 4 the cells
			// start at (0,0), (4,0) and (0,lineHeight).
			for (int j = 0; j < glyphCount; ++j) {
				if (sheetX + this.glyphWidths[j] > this.sheet.getWidth()) {
					sheetX = 0;
					++row;
				}
				this.xOffsets[j] = sheetX;
				this.yOffsets[j] = row * this.lineHeight;
				sheetX += this.glyphWidths[j];
			}
			input.close();
			// Brings the new sheet to the current angle, since lastAngle starts at 0.
			this.updateRotation();
		}
		catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Marks the space code so drawGlyph stops drawing it, and widens it by 3 pixels; each call
	 * adds another 3.
	 */
	public final void widenSpace() {
		this.spaceCode = this.encodeChar(' ');
		++this.glyphWidths[this.spaceCode];
		++this.glyphWidths[this.spaceCode];
		++this.glyphWidths[this.spaceCode];
	}
	
	/**
	 * The slant is stored here but only applies to drawing after enableSlant.
	 */
	public TextRenderer(final String fileName, final CharCodeTable charCodeTable, final int spacing, final int slant) {
		this.loadFont(fileName, charCodeTable, spacing);
		this.slant = slant;
	}
	
	private int charWidth(final byte code) {
		// Codes at or past the glyph count, read unsigned, measure 0.
		if ((code & 0xFF) >= this.glyphWidths.length) {
			return 0;
		}
		return this.glyphWidths[code];
	}
	
	private int charX(final byte code) {
		if ((code & 0xFF) >= this.xOffsets.length) {
			return 0;
		}
		return this.xOffsets[code];
	}
	
	private int charY(final byte code) {
		if ((code & 0xFF) >= this.yOffsets.length) {
			return 0;
		}
		return this.yOffsets[code];
	}
	
	/**
	 * Each character adds its width plus the spacing, and the trailing spacing is taken off;
	 * widths 4 and 5 with spacing 1 give 10.
	 */
	public final int textWidth(final String text) {
		if (text == null || text.length() == 0) {
			return 0;
		}
		int width = 0;
		for (int i = 0; i < text.length(); ++i) {
			width += this.charWidth(this.encodeChar(text.charAt(i))) + this.spacing;
		}
		return width - this.spacing;
	}
	
	/**
	 * Zero and negative values measure as a single '0'; digits are summed from the lowest, which
	 * does not change a width.
	 */
	public final int numberWidth(int value) {
		if (value <= 0) {
			return this.charWidth(this.encodeChar('0'));
		}
		int width = 0;
		while (value > 0) {
			width += this.charWidth(this.encodeChar((char)(value % 10 + 48))) + this.spacing;
			value /= 10;
		}
		return width - this.spacing;
	}
	
	public final int bytesWidth(final byte[] array) {
		return this.rangeWidth(array, 0, array.length);
	}
	
	/**
	 * Codes above Display2.spaceLimit measure as a space, matching how drawRange draws them;
	 * counting stops at the array's end, and a null or empty array gives 0.
	 */
	private int rangeWidth(final byte[] array, final int start, final int count) {
		if (array == null || array.length == 0) {
			return 0;
		}
		int width = 0;
		for (int i = 0; i < count; ++i) {
			final int index = i + start;
			if (index >= array.length) {
				break;
			}
			if ((array[index] & 0xFF) > Display2.spaceLimit) {
				width += this.charWidth(this.encodeChar(' ')) + this.spacing;
			}
			else {
				width += this.charWidth(array[index]) + this.spacing;
			}
		}
		return width - this.spacing;
	}
	
	public final int charWidth(final char c) {
		return this.charWidth(this.encodeChar(c));
	}
	
	/**
	 * The pen step for one code, the unit TextBlock sums when wrapping.
	 */
	public final int codeAdvance(final byte code) {
		return this.charWidth(code) + this.spacing;
	}
	
	/**
	 * Keeps only codes from 1 to Display2.spaceLimit, read unsigned, dropping code 0 and higher
	 * codes.
	 */
	public final String bytesToString(final byte[] array) {
		String text = "";
		int offset = 0;
		for (int i = 0; i < array.length; ++i) {
			final int index = i + offset;
			if (index >= array.length) {
				break;
			}
			if ((array[index] & 0xFF) > 0 && (array[index] & 0xFF) <= Display2.spaceLimit) {
				text = new StringBuffer().append(text).append(this.codeTable.charAt(array[index])).toString();
			}
		}
		return text;
	}
	
	public final byte[] encode(final String text) {
		final byte[] array = new byte[text.length()];
		this.encodeInto(text, array);
		return array;
	}
	
	/**
	 * Returns the text's length even when the array is shorter, and 0 for null text.
	 */
	private int encodeInto(final String text, final byte[] array) {
		if (text == null) {
			return 0;
		}
		for (int i = 0; i < text.length() && i < array.length; ++i) {
			array[i] = this.encodeChar(text.charAt(i));
		}
		return text.length();
	}
	
	// Writes the decimal digits of value backwards into the buffer, the last digit at position end.
	private int writeInt(int value, final int end) {
		// Zero and negatives write one '0'. Example: 407 with end 32 puts 7, 0 and 4 at 32, 31 and
		// 30 and returns 3.
		if (value <= 0) {
			TextRenderer.digits = 1;
			TextRenderer.buffer[end] = this.encodeChar('0');
			return TextRenderer.digits;
		}
		TextRenderer.digits = 0;
		while (value > 0) {
			TextRenderer.digit = value % 10;
			value /= 10;
			TextRenderer.buffer[end - TextRenderer.digits] = this.encodeChar((char)(48 + TextRenderer.digit));
			TextRenderer.digits++;
		}
		return TextRenderer.digits;
	}
	
	public final void drawInt(final Graphics graphics, final int value, final int x, final int y) {
		// The last digit sits at 32, so n digits start at 33 - n.
		final int digitCount = this.writeInt(value, 32);
		this.drawRange(graphics, TextRenderer.buffer, 32 - digitCount + 1, digitCount, x, y, 10);
	}
	
	public final void drawFloat(final Graphics graphics, final float value, final int x, final int y) {
		// The fraction is written as five digits: 3.25 writes 25000 ending at 32, '.' at 27 and 3
		// at 26, so "3.25000" is drawn from 26 with count 7.
		TextRenderer.intPart = (int)value;
		TextRenderer.written = this.writeInt((int)((value - TextRenderer.intPart) * 100000.0f), 32);
		TextRenderer.buffer[32 - TextRenderer.written] = this.encodeChar('.');
		// The left-hand ++ runs first, so the integer part ends just left of the '.'.
		TextRenderer.written = ++TextRenderer.written + this.writeInt(TextRenderer.intPart, 32 - TextRenderer.written);
		this.drawRange(graphics, TextRenderer.buffer, 32 - TextRenderer.written + 1, TextRenderer.written, x, y, 10);
	}
	
	public final void drawString(final Graphics graphics, final String text, final int x, final int y) {
		// Null text gives a count of 0 and draws nothing.
		this.drawRange(graphics, TextRenderer.buffer, 0, this.encodeInto(text, TextRenderer.buffer), x, y, 10);
	}
	
	public final void drawBytes(final Graphics graphics, final byte[] array, final int x, final int y) {
		if (array == null) {
			return;
		}
		this.drawRange(graphics, array, 0, array.length, x, y, 10);
	}
	
	/**
	 * The clip is saved first and restored at the end because drawGlyph narrows it per glyph.
	 */
	public final void drawRange(final Graphics graphics, final byte[] array, final int start, final int count, final int x, final int y, final int anchor) {
		if (array != null) {
			TextRenderer.clipX = graphics.getClipX();
			TextRenderer.clipY = graphics.getClipY();
			TextRenderer.clipWidth = graphics.getClipWidth();
			TextRenderer.clipHeight = graphics.getClipHeight();
			TextRenderer.penX = 0;
			TextRenderer.intPart = 0;
			TextRenderer.currentChar = 0;
			// Stops at count or at the array's end, whichever comes first.
			for (TextRenderer.charIndex = 0; TextRenderer.charIndex < count && start + TextRenderer.charIndex < array.length; ++TextRenderer.charIndex) {
				TextRenderer.intPart = start + TextRenderer.charIndex;
				// Code 0 draws nothing and sets the pen offset to 320 for the glyphs after it.
				if ((TextRenderer.currentChar = array[TextRenderer.intPart]) == 0) {
					TextRenderer.penX = 320;
				}
				else if ((TextRenderer.currentChar & 0xFF) > Display2.spaceLimit) {
					TextRenderer.penX += this.drawGlyph(this.encodeChar(' '), x, y, graphics, TextRenderer.clipX, TextRenderer.clipY, TextRenderer.clipWidth, TextRenderer.clipHeight, TextRenderer.penX);
				}
				else if (TextRenderer.intPart >= array.length || TextRenderer.currentChar < 0) {
					continue;
				}
				else {
					TextRenderer.penX += this.drawGlyph(TextRenderer.currentChar, x, y, graphics, TextRenderer.clipX, TextRenderer.clipY, TextRenderer.clipWidth, TextRenderer.clipHeight, TextRenderer.penX);
				}
			}
			graphics.setClip(TextRenderer.clipX, TextRenderer.clipY, TextRenderer.clipWidth, TextRenderer.clipHeight);
		}
	}
	
	private int drawGlyph(final byte code, int x, int y, final Graphics graphics, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final int penX) {
		// The glyph origin moves one pixel right, and one down for codes below 86.
		++x;
		if (code < 86) {
			++y;
		}
		// Slanted text is lowered by half the slant; advanceFor adds the full slant to the line
		// height.
		if (this.slanted) {
			y += this.slant / 2;
		}
		// The angle is checked for each glyph, so a rotation in the middle of a string takes
		// effect at once.
		if (this.lastAngle != GameState.getRotationAngleIfReady()) {
			this.updateRotation();
		}
		// Unrotated cell: starts at the pen position, charWidth wide and lineHeight tall.
		TextRenderer.glyphClipX = x + penX;
		TextRenderer.glyphClipWidth = this.charWidth(code);
		TextRenderer.glyphClipY = y;
		TextRenderer.glyphClipHeight = this.lineHeight;
		// Odd orientations draw the text rotated, so the clip rectangle swaps its axes.
		if (GameState.getOrientationIfReady() % 2 == 1) {
			// Here glyphClipX and glyphClipWidth run along the screen's y axis and glyphClipY and
			// glyphClipHeight along x, which is why they are checked against clipY and clipX below
			// and handed to setClip swapped.
			if (GameState.getOrientationIfReady() == 1) {
				TextRenderer.glyphClipY = x - TextRenderer.glyphClipHeight;
				TextRenderer.glyphClipX = y + penX;
			}
			else {
				TextRenderer.glyphClipY = x;
				TextRenderer.glyphClipX = y + penX - TextRenderer.glyphClipWidth;
			}
			// Trims the cell to the saved clip on each swapped axis, never letting the near side's
			// size go below 0.
			if (TextRenderer.glyphClipX < clipY) {
				TextRenderer.glyphClipWidth -= clipY - TextRenderer.glyphClipX;
				TextRenderer.glyphClipX = clipY;
				if (TextRenderer.glyphClipWidth < 0) {
					TextRenderer.glyphClipWidth = 0;
				}
			}
			if (TextRenderer.glyphClipY < clipX) {
				TextRenderer.glyphClipHeight -= clipX - TextRenderer.glyphClipY;
				TextRenderer.glyphClipY = clipX;
				if (TextRenderer.glyphClipHeight < 0) {
					TextRenderer.glyphClipHeight = 0;
				}
			}
			if (TextRenderer.glyphClipY + TextRenderer.glyphClipHeight > clipX + clipWidth) {
				TextRenderer.glyphClipHeight = -TextRenderer.glyphClipY + clipX + clipWidth;
			}
			if (TextRenderer.glyphClipX + TextRenderer.glyphClipWidth > clipY + clipHeight) {
				TextRenderer.glyphClipWidth = -TextRenderer.glyphClipX + clipY + clipHeight;
			}
		}
		if (GameState.getOrientationIfReady() == 1) {
			graphics.setClip(TextRenderer.glyphClipY, TextRenderer.glyphClipX, TextRenderer.glyphClipHeight, TextRenderer.glyphClipWidth);
			if (code != this.spaceCode) {
				// The sheet is drawn so only this glyph's cell shows through the clip; (256 + charX)
				// % 256 keeps the offset in 0..255.
				graphics.drawImage(this.sheet, x + this.charY(code), y - (256 + this.charX(code)) % 256 + penX, Graphics.TOP | Graphics.RIGHT);
			}
			// Orientation 1 keeps a positive pen step.
			return this.charWidth(code) + this.spacing;
		}
		if (GameState.getOrientationIfReady() == 3) {
			graphics.setClip(TextRenderer.glyphClipY, TextRenderer.glyphClipX, TextRenderer.glyphClipHeight, TextRenderer.glyphClipWidth);
			if (code != this.spaceCode) {
				graphics.drawImage(this.sheet, x - this.charY(code), y + (256 + this.charX(code)) % 256 + penX, Graphics.BOTTOM | Graphics.LEFT);
			}
			// Orientation 3 returns a negative step, so the pen moves backwards along its axis.
			return -(this.charWidth(code) + this.spacing);
		}
		// Upright case: trims the cell to the saved clip; a cell at x 5 and width 6 against a clip
		// starting at 8 becomes x 8, width 3.
		if (TextRenderer.glyphClipX < clipX) {
			TextRenderer.glyphClipWidth -= clipX - TextRenderer.glyphClipX;
			TextRenderer.glyphClipX = clipX;
			if (TextRenderer.glyphClipWidth < 0) {
				TextRenderer.glyphClipWidth = 0;
			}
		}
		if (TextRenderer.glyphClipY < clipY) {
			TextRenderer.glyphClipHeight -= clipY - TextRenderer.glyphClipY;
			TextRenderer.glyphClipY = clipY;
			if (TextRenderer.glyphClipHeight < 0) {
				TextRenderer.glyphClipHeight = 0;
			}
		}
		if (TextRenderer.glyphClipX + TextRenderer.glyphClipWidth > clipX + clipWidth) {
			TextRenderer.glyphClipWidth = -TextRenderer.glyphClipX + clipX + clipWidth;
		}
		if (TextRenderer.glyphClipY + TextRenderer.glyphClipHeight > clipY + clipHeight) {
			TextRenderer.glyphClipHeight = -TextRenderer.glyphClipY + clipY + clipHeight;
		}
		graphics.setClip(TextRenderer.glyphClipX, TextRenderer.glyphClipY, TextRenderer.glyphClipWidth, TextRenderer.glyphClipHeight);
		// The sheet is shifted by the cell's position so that cell lands under the clip.
		if (code != this.spaceCode) {
			graphics.drawImage(this.sheet, x - (256 + this.charX(code)) % 256 + penX, y - this.charY(code), Graphics.TOP | Graphics.LEFT);
		}
		return this.charWidth(code) + this.spacing;
	}
	
	public final byte advance() {
		return this.advanceFor(this.slanted);
	}
	
	/**
	 * Line step in pixels, plus the slant when asked for; height 12 with slant 4 gives 16.
	 */
	public final byte advanceFor(final boolean withSlant) {
		int lineHeight = this.lineHeight;
		if (withSlant) {
			lineHeight += this.slant;
		}
		return (byte)lineHeight;
	}
	
	/**
	 * '/' maps to code 0, which drawRange treats as a pen jump, and '^' takes the glyph the code
	 * table gives '/'.
	 */
	public final byte encodeChar(final char c) {
		if (c == '/') {
			return 0;
		}
		if (c == '^') {
			return this.codeTable.indexOf('/');
		}
		return this.codeTable.indexOf(c);
	}
	
	/**
	 * The duration is in seconds; seconds are dropped, and under a minute it shows "<1" before the suffix.
	 * Text is built backwards from 32: minute suffix, minutes, then hours and days with their
	 * labels.
	 */
	public final void drawDuration(final Graphics graphics, int seconds, final int x, final int y) {
		// Trace for 3725 seconds: 62 whole minutes give minutes 2 and hours 1, days 0. Read left
		// to right from index 27 the buffer holds "1", the hour label, a space, "02" and the
		// minute label, drawn with count 6.
		final int minutes = (seconds /= 60) % 60;
		final int hours = (seconds /= 60) % 24;
		final int days = seconds / 24;
		// Labels are used by position: byte 0 follows days, byte 1 hours and byte 2 minutes.
		final byte[] labelBytes = Display2.getText(170);
		TextRenderer.written = 0;
		TextRenderer.buffer[32 - TextRenderer.written++] = labelBytes[2];
		if (minutes <= 0 && hours <= 0 && days <= 0) {
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('1');
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('<');
		}
		else {
			final int minuteDigits = this.writeInt(minutes, 32 - TextRenderer.written);
			TextRenderer.written += minuteDigits;
			// Minutes are padded to two digits; hours and days are not.
			if (minuteDigits < 2) {
				if (minuteDigits <= 0) {
					TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
				}
				TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
			}
		}
		if (hours > 0 || days > 0) {
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar(' ');
			TextRenderer.buffer[32 - TextRenderer.written++] = labelBytes[1];
			TextRenderer.written += this.writeInt(hours, 32 - TextRenderer.written);
		}
		if (days > 0) {
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar(' ');
			TextRenderer.buffer[32 - TextRenderer.written++] = labelBytes[0];
			TextRenderer.written += this.writeInt(days, 32 - TextRenderer.written);
		}
		this.drawRange(graphics, TextRenderer.buffer, 32 - TextRenderer.written + 1, TextRenderer.written, x, y, 10);
	}
	
	/**
	 * The time is in milliseconds; shown as minutes:seconds.hundredths, e.g. 83450 gives "1:23.45".
	 */
	public final void drawClock(final Graphics graphics, final long millis, final int x, final int y) {
		// Minutes are not wrapped at an hour and, like seconds and hundredths, are padded to two
		// digits, so 5000 ms gives "00:05.00".
		final int hundredths = (int)(millis / 10L % 100L);
		final int minutes = (int)(millis / 1000L / 60L);
		final int seconds = (int)(millis / 1000L % 60L);
		if ((TextRenderer.written = this.writeInt(hundredths, 32)) < 2) {
			if (TextRenderer.written <= 0) {
				TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
			}
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
		}
		TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('.');
		final int secondDigits = this.writeInt(seconds, 32 - TextRenderer.written);
		TextRenderer.written += secondDigits;
		if (secondDigits < 2) {
			if (secondDigits <= 0) {
				TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
			}
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
		}
		TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar(':');
		final int minuteDigits = this.writeInt(minutes, 32 - TextRenderer.written);
		TextRenderer.written += minuteDigits;
		if (minuteDigits < 2) {
			if (minuteDigits <= 0) {
				TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
			}
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
		}
		this.drawRange(graphics, TextRenderer.buffer, 32 - TextRenderer.written + 1, TextRenderer.written, x, y, 10);
	}
	
	/**
	 * Builds the same text as drawDuration in the shared buffer and measures it instead of
	 * drawing, so the two must change together.
	 */
	public final int durationWidth(int seconds) {
		final int minutes = (seconds /= 60) % 60;
		final int hours = (seconds /= 60) % 24;
		final int days = seconds / 24;
		final byte[] labelBytes = Display2.getText(170);
		TextRenderer.written = 0;
		TextRenderer.buffer[32 - TextRenderer.written++] = labelBytes[2];
		if (minutes <= 0 && hours <= 0 && days <= 0) {
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('1');
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('<');
		}
		else {
			final int minuteDigits = this.writeInt(minutes, 32 - TextRenderer.written);
			TextRenderer.written += minuteDigits;
			if (minuteDigits < 2) {
				if (minuteDigits <= 0) {
					TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
				}
				TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
			}
		}
		if (hours > 0 || days > 0) {
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar(' ');
			TextRenderer.buffer[32 - TextRenderer.written++] = labelBytes[1];
			TextRenderer.written += this.writeInt(hours, 32 - TextRenderer.written);
		}
		if (days > 0) {
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar(' ');
			TextRenderer.buffer[32 - TextRenderer.written++] = labelBytes[0];
			TextRenderer.written += this.writeInt(days, 32 - TextRenderer.written);
		}
		return this.rangeWidth(TextRenderer.buffer, 32 - TextRenderer.written + 1, TextRenderer.written);
	}
	
	/**
	 * Builds the same text as drawClock in the shared buffer and measures it, so the two must
	 * change together.
	 */
	public final int clockWidth(final long millis) {
		final int hundredths = (int)(millis / 10L % 100L);
		final int minutes = (int)(millis / 1000L / 60L);
		final int seconds = (int)(millis / 1000L % 60L);
		if ((TextRenderer.written = this.writeInt(hundredths, 32)) < 2) {
			if (TextRenderer.written <= 0) {
				TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
			}
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
		}
		TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('.');
		final int secondDigits = this.writeInt(seconds, 32 - TextRenderer.written);
		TextRenderer.written += secondDigits;
		if (secondDigits < 2) {
			if (secondDigits <= 0) {
				TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
			}
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
		}
		TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar(':');
		final int minuteDigits = this.writeInt(minutes, 32 - TextRenderer.written);
		TextRenderer.written += minuteDigits;
		if (minuteDigits < 2) {
			if (minuteDigits <= 0) {
				TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
			}
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
		}
		return this.rangeWidth(TextRenderer.buffer, 32 - TextRenderer.written + 1, TextRenderer.written);
	}
	
	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
