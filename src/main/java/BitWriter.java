/*
 * Packs bits written one at a time into bytes, first bit highest, and keeps each finished byte in
 * memory for toBytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class BitWriter {

	/**
	 * Init
	 */
	BitWriter() {
		buffer = new ByteArrayOutputStream();
		current = new byte[1];
		current[0] = 0;
		bitCount = 0;
	}

	/**
	 * Write Bit
	 */
	final void writeBit(byte bit) throws IOException {
		current[0] = (byte) (current[0] << 1);
		current[0] += bit;
		bitCount++;
		// Bits 1,0,1,1,0,0,0,1 flush as 0xB1; a partial byte never reaches toBytes.
		if(bitCount == 8) {
			buffer.write(current);
			current[0] = 0;
			bitCount = 0;
		}
	}

	/**
	 * Convert to Byte Array
	 */
	final byte[] toBytes() {
		try {
			buffer.flush();
			return buffer.toByteArray();
		} catch(IOException ex) {
			return null;
		}
	}

	/**
	 * Output
	 */
	ByteArrayOutputStream buffer;

	/**
	 * Current Byte
	 */
	private byte[] current;

	/**
	 * Bit Count
	 */
	byte bitCount;

}
