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
	private ResourceArchive(String archivePath) {
		super();
		path = archivePath;

		try {
			InputStream in;
			in = getClass().getResourceAsStream(archivePath);
			short entryCount = StreamReader.readShort(in);
			blockSize = StreamReader.readInt(in);
			entryNames = new String[entryCount];
			entryOffsets = new int[entryCount];
			for (int i = 0; i < entryCount; i++) {
				entryNames[i] = StreamReader.readString(in);
				entryOffsets[i] = StreamReader.readInt(in);
			}
			in.close();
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
			int block = entryOffsets[i] / blockSize;
			int skip = entryOffsets[i] - blockSize * block;
			try {
				currentStream = getClass().getResourceAsStream(
						path + "." + block);
				// skip may stop short of the count, so it is repeated until the entry is reached.
				while (skip > 0) {
					long skipped = currentStream.skip(skip);
					if (skipped <= 0)
						break;
					skip -= skipped;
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
