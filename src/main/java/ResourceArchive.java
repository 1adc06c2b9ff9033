import java.io.IOException;
import java.io.InputStream;

// Locates entries in the packed resource archive, whose data is split
// across numbered block files, and opens them as streams.
public final class ResourceArchive {
	// Archive chunk size
	private int blockSize = 0;
	private static ResourceArchive instance = null;
	// Archive filename
	private String path = null;
	// String array containing entry names
	private String[] entryNames = null;
	// Int array containing entry offsets
	private int[] entryOffsets = null;
	// Stream of the last opened entry
	private InputStream currentStream = null;

	public ResourceArchive() {
		super();
	}

	/**
	 * Reads the index: a short entry count, the block size, then one name and absolute offset per
	 * entry. On an IO error the index stays null and later lookups fail.
	 */
	private ResourceArchive(String fileArchive) {
		super();
		path = fileArchive;

		try {
			InputStream streamReader;
			streamReader = getClass().getResourceAsStream(fileArchive);
			short t = StreamReader.readShort(streamReader);
			blockSize = StreamReader.readInt(streamReader);
			entryNames = new String[t];
			entryOffsets = new int[t];
			for (int i = 0; i < t; i++) {
				entryNames[i] = StreamReader.readString(streamReader);
				entryOffsets[i] = StreamReader.readInt(streamReader);
			}
			streamReader.close();
		} catch (IOException ex) {
			return;
		}
	}

	private InputStream openEntry(String fileName) {
		for (int i = 0; i < entryNames.length; i++) {
			// Requested names carry a leading slash that stored entry names lack.
			if (fileName.compareTo("/" + entryNames[i]) != 0)
				continue;
			// An absolute offset maps to block file "path.N" and a position inside it; with a
			// block size of 1000, offset 2500 opens block 2 and skips 500 bytes.
			int tX = entryOffsets[i] / blockSize;
			int fSeek = entryOffsets[i] - blockSize * tX;
			try {
				currentStream = getClass().getResourceAsStream(
						path + "." + tX);
				// skip may stop short of the count, so it is repeated until the entry is reached.
				while (fSeek > 0) {
					long skipped = currentStream.skip(fSeek);
					if (skipped <= 0)
						break;
					fSeek -= skipped;
				}
				return currentStream;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public static InputStream open(String fileName) {
		if (instance == null)
			instance = new ResourceArchive("data");
		// Level files are read straight from the resources and are not looked up in the archive.
		if (fileName.indexOf(".lvl") >= 0)
			return instance.getClass().getResourceAsStream(fileName.trim());
		else
			return instance.openEntry(fileName.trim());
	}
}
