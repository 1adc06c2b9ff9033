/**
 * One placed track piece in the level grid: it pairs a TrackTile with a world position, a
 * quarter-turn rotation and a height offset, and owns the collectibles spawned on it. Height and
 * normal queries turn the point into the piece's unrotated frame before asking the TrackTile. Each
 * frame the caller marks players with addPlayer, then render draws the piece, its collectibles and
 * those players, clearing the marks as it goes.
 */
public final class Tile {
	private TrackTile track = null;
	private int index = 0;
	public int rotation = 0;
	private float worldX = 0.0f;
	private float worldY = 0.0f;
	private int value = 0;
	private byte[] slotStates = null;
	private Vec2 anchorPoint = new Vec2(-1000, -1000);
	private int ownerId = -1;
	private int ownerIndex = -1;
	private boolean[] playersOnTile = { false, false, false, false, false };
	private TileLayout layout = null;
	private TileShape shape = null;
	private float heightOffset = 0.0f;
	private Collectible[] slots = null;
	private int level = 0;

	public Tile(LevelMap map, int idx, int direction, int px, int py) {
		slotStates = new byte[4];

		track = map.getTile(idx);
		track.rescale();
		index = idx;
		rotation = 2;

		worldX = px * TrackTile.tileSpan;
		worldY = py * TrackTile.tileSpan;
		// The grid row doubles as the level that gates collectibles in spawnSlots and sets
		// collectSlot's recorded number.
		level = py;

		for (int i = 0; i < 4; i++) {
			slotStates[i] = 0;
		}

		anchorPoint.set(0.0f, 0.0f);
	}

	public final void spawnSlots() {
		if (GameView.started) {
			slots = new Collectible[2];
			// Below level 6 this branch still makes two empty slots, while the other branch leaves
			// slots null.
			if (level >= 6) {
				float weight = GameView.getWeight(level);
				for (int i = 0; i < slots.length; i++) {
					int variant = GameView.getVariant(level);
					if (variant < 0) {
						continue;
					}

					// Slots sit symmetrically across the tile: with weight 0.5, slot 0 is at -0.5
					// and slot 1 at +0.5, times tileScale. A negative variant leaves that slot
					// null.
					slots[i] = new Collectible(variant, this, i,
							(-weight + (weight * 2.0f) * i)
									* TrackTile.tileScale);
				}
			}
		} else if (level >= 6) {
			slots = track.createEffects(this);
		}
	}

	public final int getSlotCount() {
		if (slots == null) {
			return 0;
		}

		return slots.length;
	}

	/**
	 * Needs slots to exist; check getSlotCount first.
	 */
	public final boolean isSlotEmpty(int index) {
		if (slots[index] == null) {
			return true;
		}

		return false;
	}

	public final float getWorldY() {
		return worldY;
	}

	public final void render(Renderer3D m3g, SantaPlayer[] playerList) {
		// Render the track piece with its rotation
		track.render(m3g, rotation, worldX, worldY, heightOffset
				* TrackTile.tileSpan);

		float renderHeight = 0;
		int renderIndex = 0;

		if (slots != null) {
			for (int i = slots.length - 1; i >= 0; i--) {
				if (slots[i] != null) {
					slots[i].updateTransform(this);
					slots[i].render(m3g, playerList[0]);
				}
			}
		}

		// Render the players one after another (in order of height)
		for (int i = 0; i < 5; i++) {
			renderHeight = -100000.0f;
			renderIndex = -1;
			// Each pass picks the highest remaining marked player, so players draw from highest to
			// lowest; e.g. players 2 and 4 at heights 3 and 5 draw as 4 then 2.
			for (int x = 0; x < 5; x++) {
				if (!playersOnTile[x])
					continue;

				if (playerList[1 + x].getHeightReadout() > renderHeight) {
					renderHeight = playerList[x + 1].getHeightReadout();
					renderIndex = x;
				}
			}

			if (renderIndex < 0) {
				break;
			}

			playerList[1 + renderIndex].render(m3g);
			// Clearing the mark drops the player from later passes, and addPlayer must be called
			// again before the next render.
			playersOnTile[renderIndex] = false;
		}
	}

	public final void clearSlot(int index) {
		slots[index] = null;
	}

	public final int collectSlot(SantaPlayer p) {
		if (slots == null)
			return -1;

		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == null)
				continue;
			if (slots[i].isCollidingWith(p)) {
				DR.buzzNoPause();

				int ret = slots[i].getType();

				slots[i] = null;

				// Records the taken collectible as level * 2 + slot, e.g. level 7 slot 1 gives 15.
				GameView.noValue = level * 2 + i;
				return ret;
			}
		}

		return -1;
	}

	public final void setValue(int stamp) {
		value = stamp;
	}

	public final int getValue() {
		return value;
	}

	public final boolean isNearPlayer() {
		if (index == 0) {
			return false;
		}

		// Returns false only when both the segment's start and its end lie farther than tileScale
		// plus nearRadius from the tile on some axis; otherwise the track's collision test
		// decides.
		if ((Math.abs(Defaults.moveSegment.getStart().getX() - worldX) > TrackTile.tileScale
				+ Display2.nearRadius)
				|| (Math.abs(Defaults.moveSegment.getStart().getY() - worldY) > TrackTile.tileScale
						+ Display2.nearRadius))
			if ((Math.abs(Defaults.moveSegment.getEnd().getX() - worldX) > TrackTile.tileScale
					+ Display2.nearRadius)
					|| (Math.abs(Defaults.moveSegment.getEnd().getY() - worldY) > TrackTile.tileScale
							+ Display2.nearRadius))
				return false;

		return track.checkCollision(rotation, worldX - TrackTile.tileScale,
				worldY - TrackTile.tileScale);
	}

	public final boolean hasWallOn(int direction) {
		// Turns a world direction into the piece's own side; e.g. direction 3 on rotation 2 checks
		// side 1.
		return track.isWall((direction + rotation) % 4);
	}

	public final boolean hasEdge(int direction) {
		return track.isAltWall((direction + rotation) % 4);
	}

	public final boolean isSlotOpen(int slotID) {
		if (slotStates[slotID] == 2) {
			return true;
		}

		return false;
	}

	public final float getHeightAt(float x, float y) {
		// The point is turned into the piece's unrotated frame; e.g. rotation 2 maps (0.25, 0.75)
		// to (0.75, 0.25).
		if ((rotation % 4) == 0) {
			return track.getHeightAt(x, y) + heightOffset;
		} else if ((rotation % 4) == 1) {
			float t = x;
			x = y;
			y = 1 - t;
		} else if ((rotation % 4) == 2) {
			x = 1 - x;
			y = 1 - y;
		} else if ((rotation % 4) == 3) {
			float t = x;
			x = 1 - y;
			y = t;
		}
		return track.getHeightAt(x, y) + heightOffset;
	}

	public final Plane getNormalAt(float x, float y) {
		if ((rotation % 4) == 0) {

		} else if ((rotation % 4) == 1) {
			float t = x;
			x = y;
			y = 1 - t;
		} else if ((rotation % 4) == 2) {
			x = 1 - x;
			y = 1 - y;
		} else if ((rotation % 4) == 3) {
			float t = x;
			x = 1 - y;
			y = t;
		}
		Plane plane;
		if ((plane = track.getSurfaceAt(x, y)) == null) {
			return null;
		} else {
			// The normal is turned back by the tile's rotation; rotation 1 maps (nx, ny) to (-ny,
			// nx).
			if (rotation == 1) {
				plane.setNormalXY(-plane.getNormalY(), plane.getNormalX());
			} else if (rotation == 2) {
				plane.setNormalXY(-plane.getNormalX(), -plane.getNormalY());
			} else if (rotation == 3) {
				plane.setNormalXY(plane.getNormalY(), -plane.getNormalX());
			}
		}
		return plane;
	}

	public final void setOwnerId(int playerID) {
		if (ownerId > 0) {
			System.out.println(ownerId);
		}
		ownerId = playerID;
	}

	public final int getOwnerId() {
		return ownerId;
	}

	public final int getOwnerIndex() {
		return ownerIndex;
	}

	public final void addPlayer(int playerIndex) {
		// Player indices run from 1 to 5 and are stored at indices 0 to 4.
		playersOnTile[playerIndex - 1] = true;
	}

	public final void clearPlayers() {
		for (int i = 0; i < 5; i++) {
			playersOnTile[i] = false;
		}
	}

	public final void onEnter(TextureCache textures) {
		onExit(textures);
	}

	public final void onExit(TextureCache textures) {
		track.loadMeshes(true);
	}

	public final float applyHeightOffset(float offset) {
		// The stored offset includes the piece's own height; render scales it by tileSpan while
		// getHeightAt adds it as is.
		return (heightOffset = offset + track.getHeight());
	}
}
