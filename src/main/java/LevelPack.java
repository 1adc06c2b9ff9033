/**
 * Extra levels beyond the built-in ones. No level pack comes with the game, so the pack is
 * empty: it names no level and offers no difficulty or stage.
 */
public final class LevelPack {
	public LevelPack() {
	}

	/**
	 * Null for every id, so callers must handle a missing name.
	 */
	public final String getLevelName(int id) {
		return null;
	}

	public final void reload() {
	}

	public final void browse() {
	}

	public final boolean hasDifficulty(int id, int difficulty) {
		return false;
	}

	public final int getStageCount(int id) {
		return 0;
	}
}
