/*
 * Keeps the track's tiles in a ring of 50 row slots, building each row's Tile on first use through
 * getOrCreateCell and rebuilding a slot when a later row wraps onto it. Nearly every method
 * reaches tiles through that call. World coordinates become cells by dividing by
 * TrackTile.tileSpan, adding 0.5 and truncating, so cell centres sit on multiples of the span.
 * From a cell, the grid flood-fills and draws what the view frustum sees, samples height and
 * normals, registers players, and walks or exits through walls by their open slots. setOrigin must
 * run before collidesWith, and nextRow, set when a slot is overwritten, marks where placeAndCount
 * starts its scan.
 */
import java.io.InputStream;

public final class TileGrid
{
	private int					width;
	private int					height;
	/**
	 * Indexed [column][slot]; with columns at 1 there is a single column of wrapSize slots.
	 */
	private Tile[][]			tiles;
	private static float		cellRadius;
	private int					originX;
	private int					originY;
	/**
	 * Value written into visited tiles by fillRecursive; a new value per pass means earlier marks
	 * need no clearing, and it wraps at 10000.
	 */
	private int					visitStamp;
	private int					fillCursor;
	private int					startRows;
	/**
	 * Slot after the last one overwritten, so the oldest row still held; placeAndCount starts its
	 * scan here.
	 */
	private int					nextRow;
	private float				score;
	private int					lastRow;
	private int					columns;
	private static int			wrapSize;
	/**
	 * Passed into and replaced by each new Tile's applyHeightOffset, so it carries over from tile
	 * to tile in build order.
	 */
	private float				totalScore;
	static
	{
		// Number of slots in the row ring; row r lives in slot r % 50, and toCell's level is r /
		// 50.
		wrapSize = 50;
		// Radius used for view tests around a cell centre; with tileSpan 40 it comes to about
		// 37.7.
		cellRadius = TrackTile.tileSpan * (float) Math.sqrt(2.0D) / 1.5F;
	}
	public TileGrid(TextureCache textures, InputStream in)
	{
			this(textures, in, false);
	}
	/**
	 * Resets every field before initGrid; columns must already be 1 by then, since initGrid sizes
	 * the array with it and getOrCreateCell uses it as a modulus.
	 */
	public TileGrid(TextureCache textures, InputStream in, boolean notifyCallback)
	{
			width = 0;
			height = 0;
			tiles = null;
			originX = 0;
			originY = 0;
			visitStamp = 0;
			fillCursor = 0;
			startRows = 0;
			nextRow = 0;
			score = 0.0F;
			lastRow = -1;
			totalScore = 0.0F;
			columns = 1;
			initGrid();
	}
	/**
	 * Builds the first rows up front: 2 * startRows = 10 rows before the game has started,
	 * otherwise one per GameView.boardSize row.
	 */
	private void initGrid()
	{
			width = columns;
			height = wrapSize;
			tiles = new Tile[width][height];
			fillCursor = 0;
			startRows = 5;
			if(!GameView.started)
			{
					for(int k = 0; k < 2 * startRows; k++)
					{
							getOrCreateCell(0, k);
					}
			} else
			{
					for(int l = 0; l < GameView.boardSize; l++)
					{
							getOrCreateCell(0, l);
					}
			}
	}
	/**
	 * Rounds to the nearest cell: with tileSpan 40, x = 60 gives 1.5 + 0.5 = 2.0, so column 2;
	 * collidesWith reads the result.
	 */
	public final void setOrigin(MotionState position)
	{
			originX = (int)(position.getPositionX() / TrackTile.tileSpan + 0.5F);
			originY = (int)(position.getPositionY() / TrackTile.tileSpan + 0.5F);
	}
	/**
	 * Depth-first walk along a tile's edges, stopping at visited or out-of-view cells or when
	 * steps runs out. Tiles are drawn on entry when vibrationOn is set and lapCount is at most 0;
	 * otherwise only cells reached with steps at 0 are drawn, after their neighbours are tried.
	 */
	private void fillRecursive(Renderer3D renderer, SceneNode node, SantaPlayer[] players, int x, int y, int steps)
	{
			if(steps < 0 || getOrCreateCell(x, y) == null || getOrCreateCell(x, y).getValue() == visitStamp)
			{
					return;
			}
			if(!node.getFrustum().isInView(x * TrackTile.tileSpan, y * TrackTile.tileSpan, cellRadius))
			{
					return;
			}
			// Marked before recursing so that loops of connected edges end.
			getOrCreateCell(x, y).setValue(visitStamp);
			if(GameState.vibrationOn && GameState.lapCount <= 0)
			{
					getOrCreateCell(x, y).render(renderer, players);
			}
			if(getOrCreateCell(x, y).hasEdge(0))
			{
					fillRecursive(renderer, node, players, x + 1, y, steps - 1);
			}
			if(getOrCreateCell(x, y).hasEdge(1))
			{
					fillRecursive(renderer, node, players, x, y - 1, steps - 1);
			}
			if(getOrCreateCell(x, y).hasEdge(2))
			{
					fillRecursive(renderer, node, players, x - 1, y, steps - 1);
			}
			if(getOrCreateCell(x, y).hasEdge(3))
			{
					fillRecursive(renderer, node, players, x, y + 1, steps - 1);
			}
			if(steps == 0 && (!GameState.vibrationOn || GameState.lapCount > 0))
			{
					getOrCreateCell(x, y).render(renderer, players);
			}
	}
	/**
	 * Each pass gets a fresh stamp so cells seen in an earlier pass are walked again. When drawing
	 * happens at steps 0, the deepest pass runs first, so cells farther along the walk are drawn
	 * before nearer ones.
	 */
	public final void fillAround(Renderer3D renderer, SceneNode node, SantaPlayer[] players)
	{
			int cellX = (int)(node.getFrustum().getX() / TrackTile.tileSpan + 0.5F);
			int cellY = (int)(node.getFrustum().getY() / TrackTile.tileSpan + 0.5F);
			// Passes run from viewRange steps down to 0, each flooding from the cell nearest the
			// node.
			for(int depth = GameState.viewRange; depth >= 0; depth--)
			{
					visitStamp = (visitStamp + 1) % 10000;
					fillRecursive(renderer, node, players, cellX, cellY, depth);
			}
	}
	/**
	 * Checks the cell under Defaults.moveSegment's start and each neighbour joined to it by an
	 * edge, returning true at the first one whose isNearPlayer holds.
	 */
	public final boolean isPlayerOnTile()
	{
			float fx = Defaults.moveSegment.getStart().getX() / TrackTile.tileSpan + 0.5F;
			float fy = Defaults.moveSegment.getStart().getY() / TrackTile.tileSpan + 0.5F;
			int cellX = (int)fx;
			int cellY = (int)fy;
			if(getOrCreateCell(cellX, cellY) == null)
			{
					return false;
			}
			if(getOrCreateCell(cellX, cellY).isNearPlayer())
			{
					return true;
			}
			if(getOrCreateCell(cellX, cellY).hasEdge(0) && getOrCreateCell(cellX + 1, cellY).isNearPlayer())
			{
					return true;
			}
			if(getOrCreateCell(cellX, cellY).hasEdge(1) && getOrCreateCell(cellX, cellY - 1).isNearPlayer())
			{
					return true;
			}
			if(getOrCreateCell(cellX, cellY).hasEdge(2) && getOrCreateCell(cellX - 1, cellY).isNearPlayer())
			{
					return true;
			}
			return getOrCreateCell(cellX, cellY).hasEdge(3) && getOrCreateCell(cellX, cellY + 1).isNearPlayer();
	}
	/**
	 * Needs setOrigin first; an origin outside the width by height grid gives false. For each side
	 * with a wall and an open slot, the point one cell over in that direction is tested against
	 * the frustum with a fifth of cellRadius, about 7.5 with tileSpan 40.
	 */
	public final boolean collidesWith(ViewFrustum frustum)
	{
			if(originX < 0 || originY < 0 || originX >= width || originY >= height)
			{
					return false;
			}
			for(int side = 0; side < 4; side++)
			{
					if(getOrCreateCell(originX, originY) != null && getOrCreateCell(originX, originY).hasWallOn(side) && getOrCreateCell(originX, originY).isSlotOpen(side) && frustum.isInView((originX + TrigMath.cosSignOfQuadrant(side)) * TrackTile.tileSpan, (originY + TrigMath.sinSignOfQuadrant(side)) * TrackTile.tileSpan, cellRadius / 5F))
					{
							return true;
					}
			}
			return false;
	}
	/**
	 * Rounds to a row and then to its level of wrapSize rows: with tileSpan 40, world 4000 gives
	 * row 100 and level 2.
	 */
	public static int toCell(float world)
	{
			int cell = (int)(world / TrackTile.tileSpan + 0.5F);
			return cell / wrapSize;
	}
	// Rows live in a ring buffer of wrapSize slots; a slot is rebuilt when empty or holding an older row.
	public final Tile getOrCreateCell(int col, int row)
	{
			// With columns at 1, every column maps to slot 0.
			int cx = col % columns;
			// Adding wrapSize keeps rows down to -50 non-negative; for example, row -3 lands in
			// slot 47.
			int cy = (row + wrapSize) % wrapSize;
			// Once GameView.started, any stored tile is kept; before that, a tile is kept only if
			// the row it was built for is at least the requested row, so asking for row 57
			// rebuilds slot 7 when it holds row 7.
			if(tiles[cx][cy] != null && (GameView.started || tiles[cx][cy].getOwnerId() >= row))
			{
					return tiles[cx][cy];
			}
			int maxKind;
			// Random kinds widen with the slot: slot 0 allows 1 to 4, and slot 45 and up allow 1
			// to 13.
			if((maxKind = 4 + cy / 5) > 13)
			{
					maxKind = 13;
			}
			int type = GameView.started ? GameView.getKind(row) : DR.rand.nextInt(maxKind) + 1;
			// Remaps the drawn kind to a tile type; kinds 1 to 3 pass through, and for example
			// kind 4 becomes type 6.
			switch(type)
			{
			case 6:
				type = 5;
				break;

			case 10:
				type = 4;
				break;

			case 4:
				type = 6;
				break;

			case 5:
				type = 7;
				break;

			case 8:
				type = 11;
				break;

			case 11:
				type = 8;
				break;

			case 12:
				type = 9;
				break;

			case 9:
				type = 13;
				break;

			case 7:
				type = 10;
				break;

			case 13:
				type = 12;
				break;
			}
			// From level 4 on, types move up by 14; the first row of level 4, row 200, is forced
			// to type 14 instead.
			int levelNum = row / wrapSize;
			if(levelNum >= 4)
			{
					type += 14;
			}
			if(row == 4 * wrapSize)
			{
					type = 14;
			}
			// Overwriting a slot makes the next slot the oldest row held.
			if(tiles[cx][cy] != null)
			{
					nextRow = cy + 1;
			}
			tiles[cx][cy] = new Tile(Assets.tiles, type, 2, col, row);
			tiles[cx][cy].setOwnerId(row);
			totalScore = tiles[cx][cy].applyHeightOffset(totalScore);
			tiles[cx][cy].spawnSlots();
			return tiles[cx][cy];
	}
	public final int getBaseRow()
	{
			return 0;
	}
	public final int getStartRows()
	{
			return startRows;
	}
	/**
	 * Lets the tile under the player collect a slot. When one is placed and achievement 3 is still
	 * locked, scans column 0 from the oldest slot, stopping at the first slot with no tile, and
	 * counts runs of empty slots across rows.
	 */
	public final int placeAndCount(SantaPlayer player)
	{
			// The body's X and Y give the cell, as in setOrigin.
			float fx = player.getBody().getPositionX() / TrackTile.tileSpan + 0.5F;
			float fy = player.getBody().getPositionY() / TrackTile.tileSpan + 0.5F;
			int cellX = (int)fx;
			int cellY = (int)fy;
			Tile tile = getOrCreateCell(cellX, cellY);
			int placed;
			if((placed = tile.collectSlot(player)) >= 0 && !GameState.isAchievementUnlocked(3))
			{
					int run = 0;
					boolean onPlayerLine = false;
					for(int r = 0; r < wrapSize; r++)
					{
							int currentRow = (r + nextRow) % wrapSize;
							if(tiles[0][currentRow % wrapSize] == null)
							{
									break;
							}
							for(int c = 0; getOrCreateCell(0, currentRow) != null && c < getOrCreateCell(0, currentRow).getSlotCount(); c++)
							{
									if(getOrCreateCell(0, currentRow).isSlotEmpty(c))
									{
											run++;
											// The player's line is the slot whose index equals
											// cellY.
											if(currentRow == cellY)
											{
													onPlayerLine = true;
											}
									} else
									{
											// A run that passed through the player's line and ends
											// at 5, 10, 15, 20 or 25 shows its length as the
											// second message.
											if(onPlayerLine && (run == 10 || run == 20 || run == 15 || run == 25 || run == 5))
											{
													MainGameCanvas.secondMessageText = (new StringBuffer()).append(run).append(" packages in row").toString();
													MainGameCanvas.secondMessageTimer = 1.0F;
											}
											run = 0;
											onPlayerLine = false;
									}
									// Reaching 15 unlocks achievement 3 at once and ends the scan.
									if(run >= 15)
									{
											GameState.unlockAchievement(3);
											return placed;
									}
							}
					}
			}
			return placed;
	}
	/**
	 * Packs two slots per row: index 7 clears side 1 of row 3; negative indices are ignored.
	 */
	public final void setCellFlag(int slotIndex)
	{
			if(slotIndex < 0)
			{
					return;
			} else
			{
					int cell = slotIndex / 2;
					int side = slotIndex % 2;
					getOrCreateCell(0, cell).clearSlot(side);
					return;
			}
	}
	/**
	 * Passes the offset within the cell to the tile; with the 0.5 shift, 0.5 is the cell centre,
	 * so x = 50 with tileSpan 40 gives cell 1 at 0.75. Without a tile, the height is 0.
	 */
	public final float sampleHeight(float x, float y)
	{
			float fx = x / TrackTile.tileSpan + 0.5F;
			float fy = y / TrackTile.tileSpan + 0.5F;
			int ix = (int)fx;
			int iy = (int)fy;
			Tile tile;
			if((tile = getOrCreateCell(ix, iy)) != null)
			{
					return tile.getHeightAt(fx - ix, fy - iy);
			} else
			{
					return 0.0F;
			}
	}
	/**
	 * Same cell lookup as sampleHeight; the fallback plane is built from (0, 0, -1, 0).
	 */
	public final Plane sampleNormal(float x, float y)
	{
			float fx = x / TrackTile.tileSpan + 0.5F;
			float fy = y / TrackTile.tileSpan + 0.5F;
			int ix = (int)fx;
			int iy = (int)fy;
			Tile tile;
			if((tile = getOrCreateCell(ix, iy)) != null)
			{
					return tile.getNormalAt(fx - ix, fy - iy);
			} else
			{
					return PlaneFactory.instance.createPlane(0.0F, 0.0F, -1F, 0.0F);
			}
	}
	/**
	 * Takes the first side whose wall has a closed slot and steps to the neighbour there, or one
	 * cell further when that neighbour has no wall facing back. out is then set about 0.45 cell
	 * back toward the start from that cell, in world units; if no side qualifies, out is left as
	 * it was.
	 */
	public final void findExit(int startX, int startY, Vec2 out)
	{
			Tile tile;
			if((tile = getOrCreateCell(startX, startY)) == null)
			{
					return;
			}
			for(int side = 0; side < 4; side++)
			{
					if(!tile.hasWallOn(side) || tile.isSlotOpen(side))
					{
							continue;
					}
					int x = startX + TrigMath.cosSignOfQuadrant(side);
					int y = startY + TrigMath.sinSignOfQuadrant(side);
					if(getOrCreateCell(x, y) != null && !getOrCreateCell(x, y).hasWallOn((side + 2) % 4))
					{
							x += TrigMath.cosSignOfQuadrant(side);
							y += TrigMath.sinSignOfQuadrant(side);
					}
					out.setX((x - TrigMath.cosSignOfQuadrant(side) / 2.01F / 1.1F) * TrackTile.tileSpan);
					out.setY((y - TrigMath.sinSignOfQuadrant(side) / 2.01F / 1.1F) * TrackTile.tileSpan);
					return;
			}
	}
	/**
	 * Makes two passes over the four sides, crossing each wall that has an open slot; the tile is
	 * re-read after each move, so later sides in a pass are checked on the new cell. Returns the
	 * final column.
	 */
	public final int traceX(int startX, int startY, int maxSteps)
	{
			int x = startX;
			int y = startY;
			Tile tile = getOrCreateCell(x, y);
			int step = 0;
			do
			{
					for(int side = 0; side < 4; side++)
					{
							if(tile.hasWallOn(side) && tile.isSlotOpen(side))
							{
									x += TrigMath.cosSignOfQuadrant(side);
									y += TrigMath.sinSignOfQuadrant(side);
									tile = getOrCreateCell(x, y);
							}
					}

			} while(++step <= 1);
			return x;
	}
	/**
	 * Same walk as traceX, returning the final row instead.
	 */
	public final int traceY(int startX, int startY, int maxSteps)
	{
			int x = startX;
			int y = startY;
			Tile tile = getOrCreateCell(x, y);
			int step = 0;
			do
			{
					for(int side = 0; side < 4; side++)
					{
							if(tile.hasWallOn(side) && tile.isSlotOpen(side))
							{
									x += TrigMath.cosSignOfQuadrant(side);
									y += TrigMath.sinSignOfQuadrant(side);
									tile = getOrCreateCell(x, y);
							}
					}

			} while(++step <= 1);
			return y;
	}
	/**
	 * Starts at the first side with a wall and open slot, or side 0 if none, and visits the four
	 * sides from there. The first walled side's edge midpoint seeds the result, and each later one
	 * is averaged in, so the last midpoint weighs half. z holds a heading of ((firstSide + 3) % 4)
	 * quarter turns, for example 3π/2 for firstSide 0. Returns null when no side has a wall.
	 */
	public final Vector3 buildPath(int startX, int startY)
	{
			int x = startX;
			int y = startY;
			Tile tile = getOrCreateCell(x, y);
			Vector3 path = null;
			float dy = 0.0F;
			int firstSide = 0;
			for(int s = 0; s < 4; s++)
			{
					if(tile.hasWallOn(s) && tile.isSlotOpen(s))
					{
							firstSide = s;
							break;
					}
			}

			for(int i = 0; i < 4; i++)
			{
					int side = (i + 4 + firstSide) % 4;
					if(!tile.hasWallOn(side))
					{
							continue;
					}
					if(path == null)
					{
							path = new Vector3((x + TrigMath.cosSignOfQuadrant(side) / 2.0F) * TrackTile.tileSpan, (y + TrigMath.sinSignOfQuadrant(side) / 2.0F) * TrackTile.tileSpan, 0.0F);
							continue;
					}
					Vector3 segment = new Vector3((x + TrigMath.cosSignOfQuadrant(side) / 2.0F) * TrackTile.tileSpan, (y + TrigMath.sinSignOfQuadrant(side) / 2.0F) * TrackTile.tileSpan, 0.0F);
					segment.add(-path.getX(), -path.getY(), 0.0F);
					dy = (firstSide + 3) % 4 * 3.1415927F / 2.0F;
					// A diagonal segment turns the heading by an eighth of a circle
					if(Math.abs(segment.getX()) >= 0.001F && Math.abs(segment.getY()) >= 0.001F)
					{
							// The second side visited turns back an eighth; any later one turns
							// forward.
							if(i == 1)
							{
									dy -= 0.7853982F;
							} else
							{
									dy += 0.7853982F;
							}
					}
					path.set((path.getX() + (x + TrigMath.cosSignOfQuadrant(side) / 2.0F) * TrackTile.tileSpan) / 2.0F, (path.getY() + (y + TrigMath.sinSignOfQuadrant(side) / 2.0F) * TrackTile.tileSpan) / 2.0F, dy);
			}

			return path;
	}
	/**
	 * Uses the same shifted cell coordinates as sampleHeight, and the body's z decides the branch
	 * in castIntoTile.
	 */
	public final float rayCast(MotionState body, int playerIndex)
	{
			float fx = body.getPositionX() / TrackTile.tileSpan + 0.5F;
			float fy = body.getPositionY() / TrackTile.tileSpan + 0.5F;
			float z = body.getPositionZ();
			return castIntoTile(fx, fy, z, playerIndex);
	}
	/**
	 * Registers the player on the tile, or clears its players for index 0 or less. The height
	 * starts at the tile's owner index when it has one and z is at most -0.5, else at its owner
	 * id. It then adds a ramp fraction by side: 0 adds subX, 1 adds 1 - subY, 2 adds 1 - subX, 3
	 * adds subY, and none adds 0. For example, owner id 12, side 0 and subX 0.25 give 12.25 /
	 * GameView.boardSize.
	 */
	private float castIntoTile(float fx, float fy, float z, int playerIndex)
	{
			int ix = (int)fx;
			int iy = (int)fy;
			float subX = fx - ix;
			float subY = fy - iy;
			Tile tile;
			if((tile = getOrCreateCell(ix, iy)) == null)
			{
					return 1000F;
			}
			if(playerIndex > 0)
			{
					tile.addPlayer(playerIndex);
			} else
			{
					tile.clearPlayers();
			}
			float height;
			int dir = 0;
			if(tile.getOwnerIndex() >= 0 && z <= -0.5F)
			{
					height = tile.getOwnerIndex();
					do
					{
							// Picks the first side whose neighbour's owner id exceeds this tile's
							// owner index.
							if(dir >= 4 || getOrCreateCell(ix + TrigMath.cosSignOfQuadrant(dir), iy + TrigMath.sinSignOfQuadrant(dir)).getOwnerId() > tile.getOwnerIndex())
							{
									break;
							}
							dir++;
					} while(true);
			} else
			{
					height = tile.getOwnerId();
					do
					{
							// Otherwise picks the first side with a wall and a closed slot.
							if(dir >= 4 || tile.hasWallOn(dir) && !tile.isSlotOpen(dir))
							{
									break;
							}
							dir++;
					} while(true);
			}
			if(dir == 0)
			{
					height += subX;
			} else
			if(dir == 1)
			{
					height += 1.0F - subY;
			} else
			if(dir == 2)
			{
					height += 1.0F - subX;
			} else
			if(dir == 3)
			{
					height += subY;
			}
			return height / GameView.boardSize;
	}
	/**
	 * Same as castIntoTile's second branch without touching players: the owner id plus the ramp
	 * fraction, over GameView.boardSize.
	 */
	public final float heightAt(float x, float y, boolean partial)
	{
			float fx = x / TrackTile.tileSpan + 0.5F;
			float fy = y / TrackTile.tileSpan + 0.5F;
			int ix = (int)fx;
			int iy = (int)fy;
			float subX = fx - ix;
			float subY = fy - iy;
			Tile tile;
			if((tile = getOrCreateCell(ix, iy)) == null)
			{
					return 1000F;
			}
			float z = tile.getOwnerId();
			int side = 0;
			do
			{
					if(side >= 4 || tile.hasWallOn(side) && !tile.isSlotOpen(side))
					{
							break;
					}
					side++;
			} while(true);
			if(side == 0)
			{
					z += subX;
			} else
			if(side == 1)
			{
					z += 1.0F - subY;
			} else
			if(side == 2)
			{
					z += 1.0F - subX;
			} else
			if(side == 3)
			{
					z += subY;
			}
			return z / GameView.boardSize;
	}
	/**
	 * Calls onEnter on every slot of the width by height grid; empty slots are built first through
	 * getOrCreateCell.
	 */
	public final void renderAll(TextureCache textures)
	{
			for(int x = 0; x < width; x++)
			{
					for(int y = 0; y < height; y++)
					{
							if(getOrCreateCell(x, y) != null)
							{
									getOrCreateCell(x, y).onEnter(textures);
							}
					}

			}

	}
	/**
	 * Mirror of renderAll, calling onExit on each slot.
	 */
	public final void updateAll(TextureCache textures)
	{
			for(int x = 0; x < width; x++)
			{
					for(int y = 0; y < height; y++)
					{
							if(getOrCreateCell(x, y) != null)
							{
									getOrCreateCell(x, y).onExit(textures);
							}
					}

			}

	}
	public final int getLastRow()
	{
			return lastRow;
	}
	public final int getWidth()
	{
			return width;
	}
	public final int getHeight()
	{
			return height;
	}
}
