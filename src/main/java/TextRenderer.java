import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font renderer: glyphs are cut from one sheet image by clipping, and all drawing shares
 * static scratch state, so calls are not reentrant and instances must not draw at the same time.
 */
public final class TextRenderer
{
	private byte[] glyphWidths = null;
	private CharCodeTable font = null;
	private byte lineHeight = 0;
	private Image sheet = null;
	private int spacing = 0;
	private int[] xOffsets = null;
	private int[] yOffsets = null;
	/**
	 * Shared scratch buffer; number and time formatters write backwards so their last character
	 * lands at index 32, and drawString writes from index 0, so strings over 255 chars are cut.
	 */
	private static byte[] buffer;
	private static int intPart;
	private static int written;
	private static int digits;
	private static int digit;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int penX;
	private static byte currentChar;
	private static int charIndex;
	private static int glyphClipX;
	private static int glyphClipY;
	private static int glyphClipWidth;
	private static int glyphClipHeight;
	private int lastAngle = 0;
	private int spare = 0;
	private int slant = 0;
	private boolean slanted = false;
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
	
	private void updateRotation() {
		try {
			// Rotates by the difference from the last applied angle, +360 keeping the modulus
			// non-negative; e.g. last 270, now 90 gives (90-270+360)%360 = 180.
			sheet = Display2.rotateImage(sheet, (GameState.getRotationAngleIfReady() - lastAngle + 360) % 360);
			lastAngle = GameState.getRotationAngleIfReady();
		} catch (Exception ex) {}
	}
	
	/**
	 * Font file layout: a count byte n, then n glyph widths, then the line height; the sheet is
	 * the same name with ".png" appended.
	 */
	private void loadFont(final String s, final CharCodeTable font, final int spacing) {
		try {
			final InputStream open;
			final int n = (open = ResourceArchive.open(s)).read();
			this.glyphWidths = new byte[n];
			this.font = font;
			for (int i = 0; i < n; ++i) {
				this.glyphWidths[i] = (byte)open.read();
			}
			this.lineHeight = (byte)open.read();
			this.spacing = spacing;
			final InputStream sheetStream = ResourceArchive.open(new StringBuffer().append(s).append(".png").toString());
			this.sheet = Image.createImage(sheetStream);
			sheetStream.close();
			this.xOffsets = new int[n];
			this.yOffsets = new int[n];
			short n2 = 0;
			short n3 = 0;
			// Lays glyphs left to right, wrapping to a new row of lineHeight when the next glyph
			// would pass the sheet width; offsets must match the sheet's packing.
			for (int j = 0; j < n; ++j) {
				if (n2 + this.glyphWidths[j] > this.sheet.getWidth()) {
					n2 = 0;
					++n3;
				}
				this.xOffsets[j] = n2;
				this.yOffsets[j] = n3 * this.lineHeight;
				n2 += this.glyphWidths[j];
			}
			open.close();
			// Brings a freshly loaded sheet to the current rotation, since lastAngle starts at 0.
			this.updateRotation();
		}
		catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	public final void widenSpace() {
		// Also marks the space code so drawGlyph skips drawing it; the width grows by 3 each time
		// this is called.
		this.spaceCode = this.encodeChar(' ');
		final byte[] glyphWidths = this.glyphWidths;
		final int spaceCode = this.spaceCode;
		++glyphWidths[spaceCode];
		++glyphWidths[spaceCode];
		++glyphWidths[spaceCode];
	}
	
	public TextRenderer(final String s, final CharCodeTable charCodeTable, final int n, final int slant) {
		this.loadFont(s, charCodeTable, n);
		this.slant = slant;
	}
	
	private int charWidth(final byte b) {
		// Codes are masked to unsigned for the range check, but the array index uses the signed
		// byte, so codes must stay under 128.
		if ((b & 0xFF) >= this.glyphWidths.length) {
			return 0;
		}
		return this.glyphWidths[b];
	}
	
	private int charX(final byte b) {
		if ((b & 0xFF) >= this.xOffsets.length) {
			return 0;
		}
		return this.xOffsets[b];
	}
	
	private int charY(final byte b) {
		if ((b & 0xFF) >= this.yOffsets.length) {
			return 0;
		}
		return this.yOffsets[b];
	}
	
	public final int textWidth(final String s) {
		if (s == null || s.length() == 0) {
			return 0;
		}
		int n = 0;
		for (int i = 0; i < s.length(); ++i) {
			n += this.charWidth(this.encodeChar(s.charAt(i))) + this.spacing;
		}
		// Spacing only goes between glyphs, so the trailing one is removed.
		return n - this.spacing;
	}
	
	public final int numberWidth(int x) {
		// Zero and negatives measure as a single '0', matching writeInt.
		if (x <= 0) {
			return this.charWidth(this.encodeChar('0'));
		}
		int n = 0;
		while (x > 0) {
			n += this.charWidth(this.encodeChar((char)(x % 10 + 48))) + this.spacing;
			x /= 10;
		}
		return n - this.spacing;
	}
	
	public final int bytesWidth(final byte[] array) {
		return this.rangeWidth(array, 0, array.length);
	}
	
	private int rangeWidth(final byte[] array, final int n, final int n2) {
		if (array == null || array.length == 0) {
			return 0;
		}
		int n3 = 0;
		for (int i = 0; i < n2; ++i) {
			final int n4 = i + n;
			if (n4 >= array.length) {
				break;
			}
			// Codes above Display2.spaceLimit are measured as a space, as drawRange draws them.
			if ((array[n4] & 0xFF) > Display2.spaceLimit) {
				n3 += this.charWidth(this.encodeChar(' ')) + this.spacing;
			}
			else {
				n3 += this.charWidth(array[n4]) + this.spacing;
			}
		}
		return n3 - this.spacing;
	}
	
	public final int charWidth(final char c) {
		return this.charWidth(this.encodeChar(c));
	}
	
	public final int codeAdvance(final byte b) {
		return this.charWidth(b) + this.spacing;
	}
	
	public final String bytesToString(final byte[] array) {
		String s = "";
		int n = 0;
		for (int i = 0; i < array.length; ++i) {
			final int n2 = i + n;
			if (n2 >= array.length) {
				break;
			}
			// Code 0 and codes above spaceLimit are dropped from the string.
			if ((array[n2] & 0xFF) > 0 && (array[n2] & 0xFF) <= Display2.spaceLimit) {
				s = new StringBuffer().append(s).append(this.font.charAt(array[n2])).toString();
			}
		}
		return s;
	}
	
	public final byte[] encode(final String s) {
		final byte[] array = new byte[s.length()];
		this.encodeInto(s, array);
		return array;
	}
	
	private int encodeInto(final String s, final byte[] array) {
		if (s == null) {
			return 0;
		}
		// Stops at the shorter of the string and array, but returns the full string length, which
		// can exceed what was written.
		for (int n = 0; n < s.length() && n < array.length; ++n) {
			array[n] = this.encodeChar(s.charAt(n));
		}
		return s.length();
	}
	
	// Writes the decimal digits of n backwards into the buffer, the last digit at position n2.
	private int writeInt(int n, final int n2) {
		// Zero and negatives both write a single '0', so drawInt shows no minus sign.
		if (n <= 0) {
			TextRenderer.digits = 1;
			TextRenderer.buffer[n2] = this.encodeChar('0');
			return TextRenderer.digits;
		}
		TextRenderer.digits = 0;
		while (n > 0) {
			TextRenderer.digit = n % 10;
			n /= 10;
			TextRenderer.buffer[n2 - TextRenderer.digits] = this.encodeChar((char)(48 + TextRenderer.digit));
			TextRenderer.digits++;
		}
		return TextRenderer.digits;
	}
	
	public final void drawInt(final Graphics graphics, final int n, final int n2, final int n3) {
		final int writeInt = this.writeInt(n, 32);
		// Digits end at index 32, so they start at 32 - count + 1; e.g. 507 fills 30..32.
		this.drawRange(graphics, TextRenderer.buffer, 32 - writeInt + 1, writeInt, n2, n3, 10);
	}
	
	public final void drawFloat(final Graphics graphics, final float n, final int n2, final int n3) {
		TextRenderer.intPart = (int)n;
		// Fraction is scaled to five digits without zero padding; e.g. 3.05 gives 5000, shown as
		// ".5000", and negative values show as 0.
		TextRenderer.written = this.writeInt((int)((n - TextRenderer.intPart) * 100000.0f), 32);
		TextRenderer.buffer[32 - TextRenderer.written] = this.encodeChar('.');
		// Counts the dot, then writes the integer part before it.
		TextRenderer.written = ++TextRenderer.written + this.writeInt(TextRenderer.intPart, 32 - TextRenderer.written);
		this.drawRange(graphics, TextRenderer.buffer, 32 - TextRenderer.written + 1, TextRenderer.written, n2, n3, 10);
	}
	
	public final void drawString(final Graphics graphics, final String s, final int n, final int n2) {
		this.drawRange(graphics, TextRenderer.buffer, 0, this.encodeInto(s, TextRenderer.buffer), n, n2, 10);
	}
	
	public final void drawBytes(final Graphics graphics, final byte[] array, final int n, final int n2) {
		if (array == null) {
			return;
		}
		this.drawRange(graphics, array, 0, array.length, n, n2, 10);
	}
	
	/**
	 * n is the start index and n2 the count; the clip is saved first and restored at the end
	 * because drawGlyph narrows it per glyph.
	 */
	public final void drawRange(final Graphics graphics, final byte[] array, final int n, final int n2, final int n3, final int n4, final int n5) {
		graphics.getClipX();
		graphics.getClipWidth();
		graphics.getClipY();
		graphics.getClipHeight();
		if (array != null) {
			TextRenderer.clipX = graphics.getClipX();
			TextRenderer.clipY = graphics.getClipY();
			TextRenderer.clipWidth = graphics.getClipWidth();
			TextRenderer.clipHeight = graphics.getClipHeight();
			TextRenderer.penX = 0;
			TextRenderer.intPart = 0;
			TextRenderer.currentChar = 0;
			for (TextRenderer.charIndex = 0; TextRenderer.charIndex < n2 && n + TextRenderer.charIndex < array.length; ++TextRenderer.charIndex) {
				TextRenderer.intPart = n + TextRenderer.charIndex;
				if ((TextRenderer.currentChar = array[TextRenderer.intPart]) == 0) {
					// A zero code (encodeChar('/')) pushes the pen to 320, so the rest of the text
					// falls outside the clip.
					TextRenderer.penX = 320;
				}
				else if ((TextRenderer.currentChar & 0xFF) > Display2.spaceLimit) {
					TextRenderer.penX += this.drawGlyph(this.encodeChar(' '), n3, n4, graphics, TextRenderer.clipX, TextRenderer.clipY, TextRenderer.clipWidth, TextRenderer.clipHeight, TextRenderer.penX);
				}
				else if (TextRenderer.intPart >= array.length || TextRenderer.currentChar < 0) {
					continue;
				}
				else {
					TextRenderer.penX += this.drawGlyph(TextRenderer.currentChar, n3, n4, graphics, TextRenderer.clipX, TextRenderer.clipY, TextRenderer.clipWidth, TextRenderer.clipHeight, TextRenderer.penX);
				}
			}
			graphics.setClip(TextRenderer.clipX, TextRenderer.clipY, TextRenderer.clipWidth, TextRenderer.clipHeight);
		}
	}
	
	/**
	 * Returns the pen advance; orientation 3 returns a negative advance because the text runs the
	 * other way on screen.
	 */
	private int drawGlyph(final byte b, int n, int n2, final Graphics graphics, final int n3, final int n4, final int n5, final int n6, final int n7) {
		++n;
		// Codes under 86 are drawn one pixel lower.
		if (b < 86) {
			++n2;
		}
		if (this.slanted) {
			n2 += this.slant / 2;
		}
		// Picks up rotation changes lazily, once per glyph.
		if (this.lastAngle != GameState.getRotationAngleIfReady()) {
			this.updateRotation();
		}
		TextRenderer.glyphClipX = n + n7;
		TextRenderer.glyphClipWidth = this.charWidth(b);
		TextRenderer.glyphClipY = n2;
		TextRenderer.glyphClipHeight = this.lineHeight;
		// Odd orientations draw the text rotated, so the clip rectangle swaps its axes.
		if (GameState.getOrientationIfReady() % 2 == 1) {
			if (GameState.getOrientationIfReady() == 1) {
				TextRenderer.glyphClipY = n - TextRenderer.glyphClipHeight;
				TextRenderer.glyphClipX = n2 + n7;
			}
			else {
				TextRenderer.glyphClipY = n;
				TextRenderer.glyphClipX = n2 + n7 - TextRenderer.glyphClipWidth;
			}
			if (TextRenderer.glyphClipX < n4) {
				TextRenderer.glyphClipWidth -= n4 - TextRenderer.glyphClipX;
				TextRenderer.glyphClipX = n4;
				if (TextRenderer.glyphClipWidth < 0) {
					TextRenderer.glyphClipWidth = 0;
				}
			}
			if (TextRenderer.glyphClipY < n3) {
				TextRenderer.glyphClipHeight -= n3 - TextRenderer.glyphClipY;
				TextRenderer.glyphClipY = n3;
				if (TextRenderer.glyphClipHeight < 0) {
					TextRenderer.glyphClipHeight = 0;
				}
			}
			if (TextRenderer.glyphClipY + TextRenderer.glyphClipHeight > n3 + n5) {
				TextRenderer.glyphClipHeight = -TextRenderer.glyphClipY + n3 + n5;
			}
			if (TextRenderer.glyphClipX + TextRenderer.glyphClipWidth > n4 + n6) {
				TextRenderer.glyphClipWidth = -TextRenderer.glyphClipX + n4 + n6;
			}
		}
		if (GameState.getOrientationIfReady() == 1) {
			graphics.setClip(TextRenderer.glyphClipY, TextRenderer.glyphClipX, TextRenderer.glyphClipHeight, TextRenderer.glyphClipWidth);
			if (b != this.spaceCode) {
				// The sheet is drawn so only this glyph's cell shows through the clip; (256 + x) %
				// 256 keeps the offset in 0..255.
				graphics.drawImage(this.sheet, n + this.charY(b), n2 - (256 + this.charX(b)) % 256 + n7, 24);
			}
			return this.charWidth(b) + this.spacing;
		}
		if (GameState.getOrientationIfReady() == 3) {
			graphics.setClip(TextRenderer.glyphClipY, TextRenderer.glyphClipX, TextRenderer.glyphClipHeight, TextRenderer.glyphClipWidth);
			if (b != this.spaceCode) {
				graphics.drawImage(this.sheet, n - this.charY(b), n2 + (256 + this.charX(b)) % 256 + n7, 36);
			}
			return -(this.charWidth(b) + this.spacing);
		}
		// Cuts the glyph clip to the caller's clip so restoring it later is exact and nothing
		// draws outside it.
		if (TextRenderer.glyphClipX < n3) {
			TextRenderer.glyphClipWidth -= n3 - TextRenderer.glyphClipX;
			TextRenderer.glyphClipX = n3;
			if (TextRenderer.glyphClipWidth < 0) {
				TextRenderer.glyphClipWidth = 0;
			}
		}
		if (TextRenderer.glyphClipY < n4) {
			TextRenderer.glyphClipHeight -= n4 - TextRenderer.glyphClipY;
			TextRenderer.glyphClipY = n4;
			if (TextRenderer.glyphClipHeight < 0) {
				TextRenderer.glyphClipHeight = 0;
			}
		}
		if (TextRenderer.glyphClipX + TextRenderer.glyphClipWidth > n3 + n5) {
			TextRenderer.glyphClipWidth = -TextRenderer.glyphClipX + n3 + n5;
		}
		if (TextRenderer.glyphClipY + TextRenderer.glyphClipHeight > n4 + n6) {
			TextRenderer.glyphClipHeight = -TextRenderer.glyphClipY + n4 + n6;
		}
		graphics.setClip(TextRenderer.glyphClipX, TextRenderer.glyphClipY, TextRenderer.glyphClipWidth, TextRenderer.glyphClipHeight);
		if (b != this.spaceCode) {
			graphics.drawImage(this.sheet, n - (256 + this.charX(b)) % 256 + n7, n2 - this.charY(b), 20);
		}
		return this.charWidth(b) + this.spacing;
	}
	
	public final byte advance() {
		return this.advanceFor(this.slanted);
	}
	
	public final byte advanceFor(final boolean b) {
		int lineHeight = this.lineHeight;
		if (b) {
			lineHeight += this.slant;
		}
		return (byte)lineHeight;
	}
	
	public final byte encodeChar(final char c) {
		// '/' becomes code 0, a line stop in drawRange, while '^' maps to the font's real '/'
		// glyph.
		if (c == '/') {
			return 0;
		}
		if (c == '^') {
			return this.font.indexOf('/');
		}
		return this.font.indexOf(c);
	}
	
	/**
	 * n is in seconds; seconds are dropped, and under a minute it shows "<1" before the suffix.
	 * Text is built backwards from 32: minute suffix, minutes, then hours and days with their
	 * labels.
	 */
	public final void drawDuration(final Graphics graphics, int n, final int n2, final int n3) {
		final int n4 = (n /= 60) % 60;
		final int n5 = (n /= 60) % 24;
		final int n6 = n / 24;
		final byte[] labelBytes = Display2.getText(170);
		TextRenderer.written = 0;
		TextRenderer.buffer[32 - TextRenderer.written++] = labelBytes[2];
		if (n4 <= 0 && n5 <= 0 && n6 <= 0) {
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('1');
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('<');
		}
		else {
			final int minuteDigits = this.writeInt(n4, 32 - TextRenderer.written);
			TextRenderer.written += minuteDigits;
			// writeInt always returns at least 1, so this pads one leading zero; the inner branch
			// never runs.
			if (minuteDigits < 2) {
				if (minuteDigits <= 0) {
					TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
				}
				TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
			}
		}
		if (n5 > 0 || n6 > 0) {
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar(' ');
			TextRenderer.buffer[32 - TextRenderer.written++] = labelBytes[1];
			TextRenderer.written += this.writeInt(n5, 32 - TextRenderer.written);
		}
		if (n6 > 0) {
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar(' ');
			TextRenderer.buffer[32 - TextRenderer.written++] = labelBytes[0];
			TextRenderer.written += this.writeInt(n6, 32 - TextRenderer.written);
		}
		this.drawRange(graphics, TextRenderer.buffer, 32 - TextRenderer.written + 1, TextRenderer.written, n2, n3, 10);
	}
	
	/**
	 * n is in milliseconds; shown as minutes:seconds.hundredths, e.g. 83450 gives "1:23.45".
	 */
	public final void drawClock(final Graphics graphics, final long n, final int n2, final int n3) {
		final int n4 = (int)(n / 10L % 100L);
		final int n5 = (int)(n / 1000L / 60L);
		final int n6 = (int)(n / 1000L % 60L);
		if ((TextRenderer.written = this.writeInt(n4, 32)) < 2) {
			if (TextRenderer.written <= 0) {
				TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
			}
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
		}
		TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('.');
		final int secondDigits = this.writeInt(n6, 32 - TextRenderer.written);
		TextRenderer.written += secondDigits;
		if (secondDigits < 2) {
			if (secondDigits <= 0) {
				TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
			}
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
		}
		TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar(':');
		final int minuteDigits = this.writeInt(n5, 32 - TextRenderer.written);
		TextRenderer.written += minuteDigits;
		if (minuteDigits < 2) {
			if (minuteDigits <= 0) {
				TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
			}
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
		}
		this.drawRange(graphics, TextRenderer.buffer, 32 - TextRenderer.written + 1, TextRenderer.written, n2, n3, 10);
	}
	
	/**
	 * Must build exactly the same characters as drawDuration so the measured width matches the
	 * drawn text.
	 */
	public final int durationWidth(int n) {
		final int n2 = (n /= 60) % 60;
		final int n3 = (n /= 60) % 24;
		final int n4 = n / 24;
		final byte[] labelBytes = Display2.getText(170);
		TextRenderer.written = 0;
		TextRenderer.buffer[32 - TextRenderer.written++] = labelBytes[2];
		if (n2 <= 0 && n3 <= 0 && n4 <= 0) {
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('1');
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('<');
		}
		else {
			final int minuteDigits = this.writeInt(n2, 32 - TextRenderer.written);
			TextRenderer.written += minuteDigits;
			if (minuteDigits < 2) {
				if (minuteDigits <= 0) {
					TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
				}
				TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
			}
		}
		if (n3 > 0 || n4 > 0) {
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar(' ');
			TextRenderer.buffer[32 - TextRenderer.written++] = labelBytes[1];
			TextRenderer.written += this.writeInt(n3, 32 - TextRenderer.written);
		}
		if (n4 > 0) {
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar(' ');
			TextRenderer.buffer[32 - TextRenderer.written++] = labelBytes[0];
			TextRenderer.written += this.writeInt(n4, 32 - TextRenderer.written);
		}
		return this.rangeWidth(TextRenderer.buffer, 32 - TextRenderer.written + 1, TextRenderer.written);
	}
	
	/**
	 * Mirrors drawClock's layout for measuring.
	 */
	public final int clockWidth(final long n) {
		final int n2 = (int)(n / 10L % 100L);
		final int n3 = (int)(n / 1000L / 60L);
		final int n4 = (int)(n / 1000L % 60L);
		if ((TextRenderer.written = this.writeInt(n2, 32)) < 2) {
			if (TextRenderer.written <= 0) {
				TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
			}
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
		}
		TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('.');
		final int secondDigits = this.writeInt(n4, 32 - TextRenderer.written);
		TextRenderer.written += secondDigits;
		if (secondDigits < 2) {
			if (secondDigits <= 0) {
				TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
			}
			TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar('0');
		}
		TextRenderer.buffer[32 - TextRenderer.written++] = this.encodeChar(':');
		final int minuteDigits = this.writeInt(n3, 32 - TextRenderer.written);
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
