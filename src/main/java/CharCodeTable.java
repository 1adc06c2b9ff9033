import java.io.IOException;
import java.io.InputStream;

// Maps characters to byte indices and back, using a table loaded from a resource.
public final class CharCodeTable
{
	// Sorted list of character codes.
	private short[] m_keys   = null;

	// One value per entry of m_keys; defaults to the entry's index.
	private byte[] m_values = null;

	public CharCodeTable(String fileName) throws IOException
	{
		loadTable(fileName);
	}

	private void loadTable(String filename)
		throws IOException
	{
		InputStream input = ResourceArchive.open(filename);

		// A first byte above zero means each key is followed by a value byte.
		int format = input.read();
		boolean hasValue = (format > 0);

		// Read the number of keys and values.
		int keyCount = input.read();
		m_keys   = new short[keyCount];
		m_values = new byte [keyCount];

		// Default each value to its own index.
		for (int i = 0; i < m_values.length; i++)
		{
			m_values[i] = (byte)i;
		}

		// Read the keys and values.
		for (int i = 0; i < keyCount; i++)
		{
			// Keys are stored as two bytes, low byte first: bytes 0x41, 0x01 give 0x41 + 0x01*256
			// = 0x0141.
			int key    = input.read() + input.read() * 256;
			m_keys[i] = (short)key;

			if (hasValue == true)
			{
				m_values[i] = (byte)input.read();
			}
		}
		input.close();
	}

	/**
	 * This needs m_keys sorted ascending as signed shorts. An unknown character returns 0, the
	 * same as the first entry.
	 */
	public final byte indexOf(char key)
	{
		short code = (short)key;

		int low = 0;
		int high = m_keys.length - 1;

		// Use a binary search.
		while (low <= high)
		{
			int midpoint = (low + high)/2;
			if (code < m_keys[midpoint])
			{
				high = midpoint - 1;
			}
			else if (code > m_keys[midpoint])
			{
				low = midpoint + 1;
			}
			else
			{
				return m_values[midpoint];
			}
		}

		return 0;
	}

	public final char charAt(byte index)
	{
		// The index is read as unsigned, so byte -1 means entry 255.
		if ((index & 0xff) >= m_keys.length)
		{
			return 0;
		}
		return (char)m_keys[index & 0xff];
	}
}
