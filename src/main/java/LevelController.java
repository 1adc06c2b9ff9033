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
		(stream = ResourceArchive.open(levelFile)).skip(headerSize);
		variant = StreamReader.readInt(stream);
		bonusEnabled = StreamReader.readInt(stream) > 0;
		// -10 means no difficulty was set yet, so the file value is used; otherwise that value is
		// read and discarded.
		if(playerIndex == -10) {
			playerIndex = StreamReader.readInt(stream);
		} else {
			StreamReader.readInt(stream);
		}
		LevelController.mode = StreamReader.readInt(stream);
		opponents = new int[opponentCount = StreamReader.readInt(stream)];
		// Pick a random value for each row that differs from the difficulty and from earlier rows
		for(int i = 0; i < opponentCount; i++) {
			boolean keepGoing = true;
			do {
				keepGoing = true;
				int skip;
				// Category 3 shifts the range by one more. Values 2 to 5 are remapped (3 to 2, 4
				// to 3, 5 to 4, 2 to 5), so the range stays the same but the mapping changes.
				if((skip = LevelController.mode) == 3) {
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
				opponents[i] = newVal;
				// Draws again on a clash. This never ends if fewer distinct values are available
				// than opponentCount plus the difficulty.
				if(opponents[i] == playerIndex) {
					keepGoing = false;
				} else {
					for(int j = 0; j < i; j++) {
						if(opponents[i] == opponents[j]) {
							keepGoing = false;
						}
					}
				}
			} while(!keepGoing);
		}
		counts = new int[loaded = opponentCount];
		for(int i = 0; i < loaded; i++) {
			counts[i] = 0;
		}
		// One turn per row plus one.
		turnsLeft = opponentCount + 1;
		stream.close();
	}

	/**
	 * Update Renderer
	 */
	public final void updateRenderer(float deltaTime) {
		super.updateRenderer(deltaTime);
		int slot;
		for(int i = 0; i < count; i++) {
			if(board.getCar(i).getLane() >= 0) {
				counts[board.getCar(i).getLane()]++;
				// A slot fires once its count reaches opponentCount minus the slot index, so higher
				// slots need fewer submissions.
				if(counts[board.getCar(i).getLane()] == opponentCount - board.getCar(i).getLane()) {
					for(int itemIndex = 0; itemIndex < count; itemIndex++) {
						if(!board.getCar(itemIndex).isFinished() && board.getCar(itemIndex).getRank() <= board.getCar(i).getLane()) {
							if(itemIndex != getPlayerSlot()) {
								renderer.showMessage(labels[itemIndex]);
							}
							board.getCar(itemIndex).finish();
							slot = opponentCount - board.getCar(i).getLane();
							// Swaps the item into position slot, moving whatever was there to the
							// item's old position.
							for(int j = 0; j < count; j++) {
								if(order[j] == itemIndex) {
									order[j] = order[slot];
								}
							}
							order[slot] = itemIndex;
							turnsLeft--;
							renderer.setItemTotal(turnsLeft);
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
		// Once cleared, a positive score is capped at getCurrentLimit() when that is positive; a
		// non-positive score becomes getCurrentLimit().
		if(scoreValue > 0 && (getCurrentLimit() <= 0 || getCurrentLimit() >= scoreValue)) {
			return scoreValue;
		}
		return getCurrentLimit();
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
