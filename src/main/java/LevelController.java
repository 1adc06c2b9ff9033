import java.io.IOException;
import java.io.InputStream;

public final class LevelController extends InfoDialog {

	/**
	 * Init
	 */
	public LevelController() {
		titleId = 61;
		SantaPlayer.turboEnabled = false;
	}

	public LevelController(MainGameCanvas gameCanvas) {
		super(gameCanvas);
		SantaPlayer.turboEnabled = false;
	}

	/**
	 * Read Options
	 */
	public final void readOptions() throws IOException {
		InputStream stream;
		(stream = ResourceArchive.open(resourcePath)).skip(skipBytes);
		rowIndex = StreamReader.readInt(stream);
		bonusEnabled = StreamReader.readInt(stream) > 0;
		// -10 means no difficulty was set yet, so the file value is used; otherwise that value is
		// read and discarded.
		if(difficulty == -10) {
			difficulty = StreamReader.readInt(stream);
		} else {
			StreamReader.readInt(stream);
		}
		LevelController.category = StreamReader.readInt(stream);
		sequence = new int[rowCount = StreamReader.readInt(stream)];
		// Pick a random value for each row that differs from the difficulty and from earlier rows
		for(int i = 0; i < rowCount; i++) {
			boolean keepGoing = true;
			do {
				keepGoing = true;
				int skip;
				// Category 3 shifts the range by one more. Values 2 to 5 are remapped (3 to 2, 4
				// to 3, 5 to 4, 2 to 5), so the range stays the same but the mapping changes.
				if((skip = LevelController.category) == 3) {
					skip = 4;
				}
				int newVal;
				if((newVal = DR.rand.nextInt(4) + skip - 1) == 3) {
					newVal = 2;
				} else if(newVal == 4) {
					newVal = 3;
				} else if(newVal == 5) {
					newVal = 4;
				} else if(newVal == 2) {
					newVal = 5;
				}
				sequence[i] = newVal;
				// Draws again on a clash. This never ends if fewer distinct values are available
				// than rowCount plus the difficulty.
				if(sequence[i] == difficulty) {
					keepGoing = false;
				} else {
					for(int j = 0; j < i; j++) {
						if(sequence[i] == sequence[j]) {
							keepGoing = false;
						}
					}
				}
			} while(!keepGoing);
		}
		counts = new int[rowValue = rowCount];
		for(int i = 0; i < rowValue; i++) {
			counts[i] = 0;
		}
		// One turn per row plus one.
		turnsLeft = rowCount + 1;
		stream.close();
	}

	/**
	 * Update Renderer
	 */
	public final void updateRenderer(float f) {
		super.updateRenderer(f);
		int slot;
		for(int i = 0; i < levelCount; i++) {
			if(items.getItem(i).getSlot() >= 0) {
				counts[items.getItem(i).getSlot()]++;
				// A slot fires once its count reaches rowCount minus the slot index, so higher
				// slots need fewer submissions.
				if(counts[items.getItem(i).getSlot()] == rowCount - items.getItem(i).getSlot()) {
					for(int itemIndex = 0; itemIndex < levelCount; itemIndex++) {
						if(!items.getItem(itemIndex).isDone() && items.getItem(itemIndex).getRank() <= items.getItem(i).getSlot()) {
							if(itemIndex != currentIndex()) {
								sound.playSound(soundIds[itemIndex]);
							}
							items.getItem(itemIndex).finish();
							slot = rowCount - items.getItem(i).getSlot();
							int item = itemIndex;
							LevelController self = this;
							// Swaps the item into position slot, moving whatever was there to the
							// item's old position.
							for(int j = 0; j < self.levelCount; j++) {
								if(self.order[j] == item) {
									self.order[j] = self.order[slot];
								}
							}
							self.order[slot] = item;
							turnsLeft--;
							sound.setTurnsLeft(turnsLeft);
						}
					}
				}
			}
		}
	}

	/**
	 * Is Cleared
	 */
	public final boolean isCleared() {
		// Cleared means item 0 holds the first place in order.
		if(order[0] == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clamp Score
	 */
	public final int clampValue(int scoreValue) {
		if(!isCleared()) {
			return scoreValue;
		}
		// Once cleared, a positive score is capped at getLimit() when that is positive; a
		// non-positive score becomes getLimit().
		if(scoreValue > 0 && (getLimit() <= 0 || getLimit() >= scoreValue)) {
			return scoreValue;
		}
		return getLimit();
	}

	/**
	 * Get Minimum Score
	 */
	public final int getPenalty(int scoreValue) {
		if(scoreValue > 0 && (getBonus() <= 0 || getBonus() >= scoreValue)) {
			return scoreValue;
		}
		return getBonus();
	}

	/**
	 * Turns Left
	 */
	private static int turnsLeft = 0;

	/**
	 * Row Submissions
	 */
	private static int[] counts = null;

}
