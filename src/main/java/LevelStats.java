import java.io.InputStream;

/**
 * The four star ratings (0 to 5) of each car in LevelTable.names, read from "/cars/stats": four
 * values per car, in the order of the car table. A car without a line rates 0 everywhere.
 */
public final class LevelStats {
	private int[][] ratings;

	public LevelStats() {
		// Sized from the car table, which is empty if the table could not be read.
		ratings = new int[LevelTable.names.length][4];
		// A read error or short file stops the reading. Values already read stay, and the rest
		// stay 0.
		try {
			InputStream in = ResourceArchive.open("/cars/stats");
			for (int i = 0; i < ratings.length; i++)
				for (int k = 0; k < 4; k++)
					ratings[i][k] = StreamReader.readInt(in);
			in.close();
		} catch (Exception ex) {
		}
	}

	public final int getFirstRating(int car) {
		return ratings[car][0];
	}

	public final int getSecondRating(int car) {
		return ratings[car][1];
	}

	public final int getThirdRating(int car) {
		return ratings[car][2];
	}

	public final int getFourthRating(int car) {
		return ratings[car][3];
	}

	public final String getName(int car) {
		return LevelTable.names[car];
	}

	public final int getStat(int car, int stat) {
		// Stats 0 to 3 match getFirstRating to getFourthRating.
		return ratings[car][stat];
	}

	/** The car's model, as its car file names it, turned to the given heading. */
	public final Model getModel(int car, float angle) {
		InputStream in = ResourceArchive.open("/cars/" + LevelTable.names[car]);
		// A car file holds the model name on its first line, an unused second line, then the
		// texture name.
		String model = StreamReader.readString(in);
		StreamReader.readString(in);
		Model mesh = Assets.meshLoader.loadModel("/models/" + model, "/tex/" + StreamReader.readString(in), false);
		mesh.rotate(angle, 0.0F, 0.0F, 1.0F);
		return mesh;
	}

	public final void release() {
		// After release, every rating getter throws a NullPointerException.
		ratings = null;
	}
}
