import java.io.InputStream;

/**
 * The car and level tables, read from "/levels/table" when the class is first used: the car
 * count and one car file name per line (opened as "/cars/" + name), then the level count and
 * for each level its value count and values. If the file cannot be read, the tables stay empty.
 */
public final class LevelTable {
	public static String[] names = new String[0];
	public static Object[] entries = new Object[0];

	static {
		try {
			InputStream in = ResourceArchive.open("/levels/table");
			// Counts are read as tokens and names as whole lines.
			String[] carNames = new String[StreamReader.readInt(in)];
			for (int i = 0; i < carNames.length; i++)
				carNames[i] = StreamReader.readString(in);
			Object[] levels = new Object[StreamReader.readInt(in)];
			for (int i = 0; i < levels.length; i++) {
				// Each level is an int[] stored as an Object, so callers must cast it.
				int[] values = new int[StreamReader.readInt(in)];
				for (int j = 0; j < values.length; j++)
					values[j] = StreamReader.readInt(in);
				levels[i] = values;
			}
			in.close();
			// Assigned only after the whole file is read, so a failed read never leaves
			// half-filled tables.
			names = carNames;
			entries = levels;
		} catch (Exception ex) {
		}
	}

	private LevelTable() {
	}
}
