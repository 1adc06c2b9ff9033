import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the game's data files, which are plain text with one value per line. Numbers are read as
 * whitespace-separated tokens, strings as whole lines. Bytes are read one at a time, so the stream
 * is left just past the value and callers can mix these readers on the same stream. An IO error
 * counts as the end of the stream; a missing number throws NumberFormatException.
 */
public final class StreamReader {

	private StreamReader() {
	}

	private static int next(InputStream in) {
		try {
			// Reads one byte at a time with no buffering, so the stream position stays exact.
			return in.read();
		} catch (IOException ex) {
			return -1;
		}
	}

	private static String readToken(InputStream in) {
		StringBuffer token = new StringBuffer();
		int c = next(in);
		// Leading whitespace, including blank lines, is skipped.
		while (c == ' ' || c == '\t' || c == '\r' || c == '\n')
			c = next(in);
		// The whitespace that ends a token is consumed with it.
		while (c != -1 && c != ' ' && c != '\t' && c != '\r' && c != '\n') {
			token.append((char) c);
			c = next(in);
		}
		// A token ended by '\r' also takes its '\n', so a following readLine starts on the next line.
		if (c == '\r')
			next(in);
		return token.toString();
	}

	public static int readInt(InputStream in) {
		// At end of stream the token is empty, and parseInt throws NumberFormatException.
		return Integer.parseInt(readToken(in));
	}

	public static short readShort(InputStream in) {
		// The value is truncated: 70000 becomes 4464.
		return (short) readInt(in);
	}

	public static byte readByte(InputStream in) {
		return (byte) readInt(in);
	}

	public static float readFloat(InputStream in) {
		return Float.parseFloat(readToken(in));
	}

	/**
	 * Reads up to the next '\n' and returns the line without it, a trailing '\r' or surrounding
	 * spaces.
	 */
	public static String readLine(InputStream in) {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// A last line without '\n' is returned as it is. At end of stream the result is "".
		while ((c = next(in)) != -1 && c != '\n')
			line.write(c);
		// The bytes are decoded with the platform's default encoding.
		return new String(line.toByteArray()).trim();
	}

	public static String readString(InputStream in) {
		return readLine(in);
	}

	public static void skipEntry(InputStream in) {
		// Skips one whole line.
		readLine(in);
	}
}
