/*
 * Runs one race screen as a state machine kept in the static state field, covering splash pages
 * (18, 19), a short progress fill (20), loading (21), a wait for a key (22), a zoom-in (23), play
 * (24), pause (25) and end screens (26, 27). onReset calls onEnter when needed, and onEnter builds
 * the per-slot labels and order from header values that readOptions read once into static fields.
 * update then fills progress in state 20 and calls startGame, which builds the TileGrid, the
 * RaceScreen board and the Compression renderer in that order. While playing, paint, render3D, the
 * key and pointer handlers and update all forward to the board; in the end states they drive
 * restart and reload through the owner. Static helpers build random per-slot tables and compose a
 * tiled image from the same level record format that readLevelStream scores.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Transform;

public class GameView extends Widget
{
	/**
	 * Shared by every instance and read through getState; both constructors put it back to 21, and
	 * most methods branch on it.
	 */
	public static byte state = 21;
	
	protected int timeLimit;
	protected int level = 0;
	protected int count = 0;
	private Image rotatedBar = null;
	protected String[] labels = null;
	/**
	 * Set to the identity in onEnter, except that slot 0 and slot lastIndex are swapped; visited
	 * starts as the identity too and is read by isCleared and by the restart key in onKey.
	 */
	protected int[] order = null;
	protected String levelName = "";
	protected TileGrid track = null;
	protected int elapsed = 0;
	protected RaceScreen board = null;
	protected static int score = 0;
	protected int[] visited = null;
	protected String[] names = {
		"PLAYER1",
		"PLAYER2",
		"JOHN",
		"JIMM",
		"JAMES",
		"JUSTIN",
	};
	/**
	 * The bottom bar is this many pixels plus one font advance tall, in both the plain and the
	 * rotated layout of paint.
	 */
	public int bottomBarHeight = 20;
	protected Compression renderer = null;
	private boolean firstLoad = true;
	public static int levelType = 0;
	public static int headerSize = 0;
	public static int playerIndex = 0;
	/**
	 * Copied into levelName by onEnter and appended to "/levels/" by loadLevelFile.
	 */
	public static String currentLevel = null;
	public static int reservedValue = 0;
	public static int variant = 0;
	public static int loaded = 0;
	public static int opponentCount = 0;
	
	public static int[] opponents = null;
	public static int mode = 0;
	public static int seed = 0;
	public static int pad = 0;
	
	public static boolean bonusEnabled = false;
	public static String levelFile = "";
	/**
	 * Set after the first readOptions attempt, even when it fails, so the header is read once
	 * until the constructor that takes a canvas clears it.
	 */
	public static boolean loadedFlag = false;
	public static int totalScore = 0;
	public static int distanceScore = 0;
	public static int cash = 0;
	public static int turboBonus = 0;
	private Background background = null;
	private float growth = 0.0f;
	private QuadSprite[] sprites = null;
	private int spawnTimer = 0;
	private Transform transform = null;
	private float speed = 7.0f;
	protected Image rowImage = null;
	protected Image rotatedRow = null;
	/**
	 * showDialog sets it to the screen width; update shrinks it toward 0 while state is 27.
	 */
	protected float timeLeft = 0.0f;
	private float progress = 0.0f;
	private int cellSize = 64;
	protected int progressMax = 33;
	/**
	 * Counts the loading steps finished in startGame and is shown as the star count of the hint
	 * bar; it reaches 5 when hints are on.
	 */
	private int tickCounter = 0;

	protected boolean hintsEnabled = true;
	protected boolean dataReady = false;
	private RatingBar hint = null;
	protected int titleId = 92;
	public boolean fastMode = false;
	/**
	 * Written by the restart key in onKey and consumed by the next onEnter, which swaps order[0]
	 * with order[lastIndex] and then sets it back to 0.
	 */
	private static int lastIndex = 0;
	protected boolean touchEnabled = false;
	private Image imageWin = null;
	private Image imageLose = null;
	protected boolean quitRequested = false;
	public static int stamp = 0;
	public static boolean started = false;
	protected static int[] kinds = null;
	protected static int[] variants = null;
	protected static int[] weights = null;
	public static int boardSize = 40;
	public static int noValue = -1;
	public static float scale = 0.0f;
	private Image splash = null;
	
	/**
	 * Leaves owner unset and does not touch loadedFlag or started, unlike the constructor that
	 * takes a canvas.
	 */
	public GameView()
	{
		state = 21;
		SantaPlayer.turboEnabled = false;
	}
	
	public final void paintBackground(Graphics g)
	{
		// Nothing is drawn behind the screen until state passes 22; after that, the board paints
		// its background when it exists.
		if (state <= 22)
		{
			return;
		}
		if (board != null)
		{
			board.paintBackground(g);
		}
	}
	
	/**
	 * Fills three parallel tables of boardSize entries with random values, which getKind,
	 * getVariant and getWeight read. Slot boardSize - 5 (35 when boardSize is 40) always gets kind
	 * 5 and keeps variant 0 and weight 0. Slots 0 to 6 get kinds 1 to 3 with variant -1. Later
	 * slots get kinds 1 to 11, but never 5.
	 */
	protected static void initLevelTables()
	{
		kinds = new int[ boardSize ];
		variants = new int[ boardSize ];
		weights = new int[ boardSize ];
		
		for (int slot = 0; slot < boardSize; slot++)
		{
			if (slot == boardSize - 5) 
			{
				kinds[ slot ] = 5;
				continue;
			}
			if (slot <= 6)
			{
				kinds[ slot ] = DR.rand.nextInt(3) + 1;
				variants[ slot ] = -1;
			}
			else
			{
				// A drawn 5 is redrawn, so kind 5 appears only at the fixed slot.
				do
				{
					kinds[ slot ] = DR.rand.nextInt(11) + 1;
				} while (kinds[ slot ] == 5);
				if (kinds[ slot ] <= 3)
				{
					// nextFloat lies in [0, 1), so w lies in [0.1, 0.433); it is kept as an int
					// scaled by 10000, so 0.25 becomes 2500.
					float w = DR.rand.nextFloat() / 3.0f + 0.1f;
					weights[ slot ] = (int)(w * 10000.0f);
					// The chain maps draws 0, 1, 2 and 3 to 2, 3, 4 and 5, so every variant of a
					// low kind lies in 2 to 5.
					variants [ slot ] = DR.rand.nextInt(4);
					if (variants[slot] == 0)
					{
						variants [ slot ] = 2;
					}
					else if (variants [ slot ] == 1)
					{
						variants[ slot ] = 3;
					}
					else if (variants[slot] == 2)
					{
						variants[slot] = 4;
					}
					else if (variants[ slot] == 3)
					{
						variants [ slot ] = 5;
					}
				}
				else
				{
					variants [ slot ] = -1;
				}
			}
		}
	}
	
	/**
	 * Undoes the scaling of initLevelTables (2500 gives 0.25), and returns 0.3 before the tables
	 * exist or for a slot past their end.
	 */
	public static float getWeight(int slot)
	{
		if (weights != null && slot < weights.length)
		{
			return weights[slot] / 10000.0f;
		}
		return 0.3f;
	}
	
	/**
	 * Gives kind 1 when the table is not built or the slot is past its end.
	 */
	public static int getKind(int slot)
	{
		if (kinds != null && slot < kinds.length)
		{
			return kinds[ slot ];
		}
		return 1;
	}
	
	/**
	 * Gives -1 for a missing table or a slot past its end, the same value used for slots with no
	 * variant.
	 */
	public static int getVariant(int slot)
	{
		if (variants != null && slot < variants.length )
		{
			return variants [ slot ];
		}
		return -1;
	}
	
	/**
	 * Clearing loadedFlag makes the next onEnter read the header again; started is reset, and
	 * names[0] takes the player id when one is set.
	 */
	public GameView(MainGameCanvas canvas)
	{
		state = 21;
		loadedFlag = false;
		owner = canvas;
		applyPlayerName();
		SantaPlayer.turboEnabled = false;
		started = false;
	}
	
	/**
	 * Reads five ints in a fixed order after skipping headerSize bytes: variant, bonus flag,
	 * player slot, mode and opponent count. It then fills opponents with random indices that
	 * differ from playerIndex and from each other. The stream is closed only when every read
	 * succeeds.
	 */
	public void readOptions() throws IOException
	{
		InputStream fin = ResourceArchive.open(levelFile);
		fin.skip(headerSize);

		loaded = 1;
		variant = StreamReader.readInt(fin);
		bonusEnabled = StreamReader.readInt(fin) > 0;
		int playerSlot = StreamReader.readInt(fin);

		// -10 marks that no player was chosen yet, so the file's slot is used; any other value is
		// kept.
		if (playerIndex == -10)
		{
			playerIndex = playerSlot;
		}

		mode = StreamReader.readInt(fin);
		opponentCount = StreamReader.readInt(fin);
		opponents = new int[opponentCount];

		// With more than 3 opponents, four distinct indices are drawn from 0 to 4, none equal to
		// the player's, and slot 4, if there is one, then holds the player's own index.
		if (opponentCount > 3)
		{
			for (int k = 0; k < 4; k++)
			{
				boolean valid;
				do
				{
					valid = true;
					// A rejected draw is retried, and the inner loop compares the new pick only
					// with the entries already placed.
					opponents[k] = DR.rand.nextInt(5);
					
					if (opponents[k] == playerIndex)
					{
						valid = false;
					}
					else
					{
						for (int m = 0; m < k; m++)
						{
							if (opponents[k] == opponents[m])
							{
								valid = false;
							}
						}
					}
				} while(valid == false);
			}
			if (opponentCount > 4)
			{
				opponents[4] = playerIndex;
			}
		}
		else
		{
			// With up to 3 opponents, the range depends on mode: base is mode, or 4 when mode is
			// 3, and the raw pick runs from base - 1 to base + 2.
			for (int k = 0; k < opponentCount; k++)
			{
				boolean valid;
				do
				{
					valid = true;
					int base;

					if ((base = mode) == 3) 
					{
						base = 4;
					}
					int pick;
					// The else-if chain remaps each raw value at most once (3 to 2, 4 to 3, 5 to
					// 4, 2 to 5). For example, mode 2 with a draw of 2 gives a raw 3, which is
					// stored as 2.
					if ((pick = DR.rand.nextInt(4) + base - 1) == 3)
					{
						pick = 2;
					}
					else if (pick == 4)
					{
						pick = 3;
					}
					else if (pick == 5)
					{
						pick = 4;
					}
					else if (pick == 2)
					{
						pick = 5;
					}
					opponents[ k ] = pick;
					
					// Picks equal to the player's index or to an earlier opponent are rejected and
					// drawn again.
					if (opponents[k] == playerIndex)
					{
						valid = false;
					}
					else
					{
						for (int m = 0; m < k; m++)
						{
							if (opponents[k] == opponents[m])
							{
								valid = false;
							}
						}
					}
				} while(valid == false);
			}
		}
		fin.close();
	}
	
	/**
	 * Must run after createBoardModel, because it registers board.getCar(i) for every one of the
	 * count slots; startGame keeps that order.
	 */
	protected void createRenderer()
	{
		renderer = new Compression(owner.getWidth(), owner.getHeight());
		renderer.setImage(null);
		for (int i = 0; i < count; i++)
		{
			renderer.addCar(board.getCar(i));
		}
		renderer.setCountdown((byte)0);
		renderer.setTime(seed);
	}
	
	public final int getLevel()
	{
		return level;
	}
	
	public final int getCount()
	{
		return count;
	}
	
	/**
	 * labels exists only after onEnter; indices at or past count give an empty string.
	 */
	public final String getLabel(int index)
	{
		if (index >= count)
		{
			return "";
		}
		return labels[index];
	}
	
	/**
	 * Gives -1 for indices at or past count.
	 */
	public final int getOrder(int index)
	{
		if (index >=  count)
		{
			return -1;
		}
		return order[index];
	}
	
	public final TileGrid getTrack()
	{
		return track;
	}
	
	/**
	 * Slot 0 is the player's in labels, order and board.getCar(0).
	 */
	public final int getPlayerSlot()
	{
		return 0;
	}
	
	/**
	 * Rebuilds the slot data when onHide cleared it. Until results have been marked shown, it
	 * loads the first splash and enters 18; otherwise it goes straight to 20, where update runs
	 * the progress fill. A failed image load leaves splash null, and paint then skips the splash.
	 */
	public void onReset()
	{
		touchEnabled = false;
		if (!dataReady)
		{
			onEnter();
		}
		if (!GameState.getResultsShown())
		{
			try
			{
				splash = Image.createImage(ResourceArchive.open("/images/i1.png"));
			}
			catch (Exception ex) {}
			state = 18;
		}
		else
		{
			state = 20;
		}
		progress = 0.0f;
	}
	
	/**
	 * Reads the header only once per load. Entry 0 is always the player and entries 1 to
	 * opponentCount are opponents, so count is opponentCount + 1.
	 */
	public void onEnter()
	{
		try
		{
			// A failed read is swallowed and loadedFlag is still set, so the static header fields
			// keep whatever values they held.
			if (!loadedFlag)
			{
				try
				{
					readOptions();
				}
				catch (IOException ignored)
				{
				}
				loadedFlag = true;
			}
			this.levelName = currentLevel;
			this.level = loaded;
			this.count = (opponentCount + 1);
			this.labels = new String[this.count];
			// For a playerIndex of 50 or more, labels[0] stays null.
			if (playerIndex < 50)
			{
				this.labels[0] = LevelTable.names[playerIndex];
			}
			for (int i = 0; i < opponentCount; i++)
			{
				this.labels[(i + 1)] = LevelTable.names[opponents[i]];
			}
			this.order = new int[this.count];
			this.visited = new int[this.count];
			for (int i = 0; i < this.count; i++)
			{
				this.order[i] = i;
				this.visited[i] = i;
			}
			// Example: lastIndex 2 and count 4 give order {2, 1, 0, 3}; when lastIndex is 0, both
			// writes store 0 and order stays the identity.
			this.order[0] = lastIndex;
			this.order[lastIndex] = 0;
			lastIndex = 0;
			this.dataReady = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public int getNextState()
	{
		return -1;
	}
	
	/**
	 * Clears the SantaPlayer timers, destroys and drops the board and renderer, and clears
	 * dataReady, so the next onReset calls onEnter again.
	 */
	public void onHide()
	{
		SantaPlayer.brakeTime = 0.0f;
		SantaPlayer.boostTime = 0.0f;
		SantaPlayer.slowTime = 0.0f;
		if (board != null)
		{
			board.onDestroy();
		}
		board = null;
		renderer = null;
		dataReady = false;
		System.gc();
	}
	
	public final void onPause()
	{
		// Forwards only in play or pause, because the board exists only after startGame.
		if ((state == 24) || (state == 25))
		{
			board.onPause();
		}
	}
	
	public final void onResume()
	{
		// Only a paused game returns to play; pausing itself is done by the soft keys in onKey.
		if (state == 25)
		{
			state = 24;
			board.onResume();
		}
	}
	
	public static int getState()
	{
		return state;
	}
	
	public void updateRenderer(float deltaTime)
	{
		renderer.tick(deltaTime);
	}
	
	protected void applyPlayerName()
	{
		// Runs on every update, so a player id set later still shows up in names[0].
		if (GameState.playerId.length() > 0)
		{
			names[0] = GameState.playerId;
		}
	}
	
	public void update(float deltaTime)
	{
		applyPlayerName();
		// States 24 through 199 tick the board and then the renderer; the end states 26 and 27
		// fall inside this range too.
		if ((state >= 24) && (state < 200))
		{
			board.update(deltaTime);
			updateRenderer(deltaTime);
			if (state == 27)
			{
				// The drop is proportional to timeLeft + 3, so it decays fast at first; for
				// example, 240 with a 0.01 s frame loses 0.01 × 243 × 7 = 17.01 and becomes
				// 222.99.
				this.timeLeft -= deltaTime * (this.timeLeft + 3.0f) * 7.0f;
				if (this.timeLeft < 0.0f)
				{
					this.timeLeft = 0.0f;
				}
			}
		}
		else
		{
			if (state == 23)
			{
				// The growth factor itself increases as growth rises; for example, growth 1 with a
				// 0.1 s frame becomes 1 + 0.3 × 1.3 / 3.5 ≈ 1.111. Play starts once growth passes
				// 2 × speed, which is 14 by default.
				this.growth = (this.growth + this.growth * (deltaTime * 3.0f) * (this.growth + 0.3f) / 3.5f);
				if (this.growth > this.speed * 2.0f)
				{
					state = 24;
				}
			}
			else
			{
				if ((state == 20) && (this.progress < this.progressMax))
				{
					// Advances by ten times progressMax per second, so the bar fills in about 0.1
					// s and then starts the game exactly once.
					this.progress += this.progressMax * deltaTime * 10.0f;
					// With progressMax 33 and frames of 0.05 s, progress goes to 16.5 and then 33,
					// so startGame runs on the second frame, and the clamp stops it from running
					// again.
					if (this.progress >= this.progressMax)
					{
						this.progress = this.progressMax;
						startGame();
					}
				}
			}
		}
	}
	
	/**
	 * Picks the win or lose image from isCleared and loads it once, using the smaller file when
	 * the screen is 200 pixels wide or less. In orientation 0, the image is centred across the
	 * screen at one twelfth of the height. Otherwise it is drawn turned 90 degrees, so width and
	 * height swap: a 200×60 image on a 240×320 clip lands at x = 220 − 60 = 160 and y = (320 −
	 * 200) / 2 = 60.
	 */
	protected final void drawWinOrLose(Graphics g)
	{
		if (isCleared())
		{
			if (this.imageWin == null)
			{
				try
				{
					if (Display2.screenWidth > 200)
					{
						this.imageWin = Image.createImage(ResourceArchive.open("/images/w.png"));
					}
					else
					{
						this.imageWin = Image.createImage(ResourceArchive.open("/images/ws.png"));
					}
				}
				catch (IOException ignored) {}
			}
			if (GameState.getOrientation() == 0)
			{
				g.drawRegion(this.imageWin, 0, 0, this.imageWin.getWidth(), this.imageWin.getHeight(), Sprite.TRANS_NONE, (g.getClipWidth() - this.imageWin.getWidth()) / 2, g.getClipHeight() / 12, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawRegion(this.imageWin, 0, 0, this.imageWin.getWidth(), this.imageWin.getHeight(), Sprite.TRANS_ROT90, 11 * g.getClipWidth() / 12 - this.imageWin.getHeight(), (g.getClipHeight() - this.imageWin.getWidth()) / 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			if (this.imageLose == null)
			{
				try
				{
					if (Display2.screenWidth > 200)
					{
						this.imageLose = Image.createImage(ResourceArchive.open("/images/lo.png"));
					}
					else
					{
						this.imageLose = Image.createImage(ResourceArchive.open("/images/los.png"));
					}
				}
				catch (IOException ignored) {}
			}
			if (GameState.getOrientation() == 0)
			{
				g.drawRegion(this.imageLose, 0, 0, this.imageLose.getWidth(), this.imageLose.getHeight(), Sprite.TRANS_NONE, (g.getClipWidth() - this.imageLose.getWidth()) / 2, g.getClipHeight() / 12, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawRegion(this.imageLose, 0, 0, this.imageLose.getWidth(), this.imageLose.getHeight(), Sprite.TRANS_ROT90, 11 * g.getClipWidth() / 12 - this.imageLose.getHeight(), (g.getClipHeight() - this.imageLose.getWidth()) / 2, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	public void render3D()
	{
		// From state 24 on, only the board draws 3D; the zoom sprite is drawn only in state 23,
		// scaled by growth.
		if ((state >= 24) && (board != null))
		{
			board.render3D();
			if (state == 24)
			{
				return;
			}
		}
		else
		{
			if (state == 23)
			{
				owner.getRenderer().clear(null);
				owner.getRenderer().clear(null);
				
				transform.setIdentity();
				transform.postTranslate(0.0f, 0.0f, -3.0f);
				transform.postRotate(0.0f, 1.0f, 0.0f, 0.0f);
				transform.postScale(this.growth, this.growth, 0.0f);
				sprites[0].render(owner.getRenderer(), null);
			}
		}
	}
	
	/**
	 * Left empty here; drawBoard calls it after setting the renderer values and before
	 * renderer.render.
	 */
	protected void onLevelReady() 
	{
	}
	
	/**
	 * rank counts the opponents whose body Y is greater than the player's. For example, player Y
	 * 10 against opponents at 12, 8 and 15 gives rank 2.
	 */
	protected void drawBoard(Graphics g)
	{
		if (board == null)
		{
			return;
		}

		SantaPlayer player = board.getCar(0);
		int rank = 0;
		for (int i = 1; i < count; i++)
		{
			if (board.getCar(i).getBodyPosition().getY() > player.getBodyPosition().getY())
			{
				rank++;
			}
		}
		renderer.setRank(rank);
		renderer.setSeconds(this.board.getCar(0).getDistanceCount());
		renderer.setLevel(totalScore);
		onLevelReady();
		renderer.render(g);
	}
	
	public final Compression getRenderer()
	{
		return renderer;
	}
	
	protected void drawTitle(Graphics g)
	{
	}
	
	/**
	 * Draws a centred box that is 228 pixels wide and as tall as the image plus 19 pixels, but
	 * never less than 120; an image 80 pixels tall gives 99, which is raised to 120. A black copy
	 * offset by 2 pixels is drawn first and acts as a shadow. Each value column starts after the
	 * width of the first label plus 5, so all four rows line up with that label.
	 */
	public void drawScoreDialog(Graphics g, Image image)
	{
		int width = 228;
		int height = 14 + image.getHeight() + 5;
		if (height < 120)
		{
			height = 120;
		}
		int x = (g.getClipWidth() - width) / 2;
		int y = (g.getClipHeight() - height) / 2;
		g.setColor(0);
		g.fillRect(x + 2, y + 2, width, height);
		g.setColor(14540253);
		g.fillRect(x, y, width, height);
		g.setColor(4473924);
		g.fillRect(x, y, width, 20);
		y += 3;
		byte[] title = Display2.getText(titleId);
		TextRenderer font = Display2.font;
		font.drawBytes(g, title, x + width - font.bytesWidth(title) - 5, y - 1);
		g.drawImage(image, x + width - image.getWidth() - 3 - 5, y + 25, Graphics.TOP | Graphics.LEFT);
		y += 21;
		
		byte[] label = Display2.getText(91);
		int labelWidth = font.bytesWidth(label);
		int valueWidth = font.numberWidth(score) + 1;
		int lineX = x + 8;
		font.drawBytes(g, label, lineX, y);
		font.drawInt(g, score, lineX + labelWidth + 5, y);
		font.drawBytes(g, Display2.getText(59), lineX + labelWidth + valueWidth + 5, y);
		y += font.advance() + 5;
		
		font.drawBytes(g, Display2.getText(60), lineX, y);
		font.drawInt(g, opponentCount, lineX + labelWidth + 5, y);
		y += font.advance() + 5;
		
		font.drawBytes(g, Display2.getText( 165 ), lineX, y);
		// The text shown here is chosen by offsetting a fixed text id with the header's variant
		// value; the next row does the same with mode.
		font.drawBytes(g, Display2.getText(76 + variant), lineX + labelWidth + 5, y);
		y += font.advance() + 5;
		
		font.drawBytes(g, Display2.getText(138), lineX, y);
		font.drawBytes(g, Display2.getText(133 + mode), lineX + labelWidth + 5, y);
	}
	
	protected void drawStatusBar(Graphics g)
	{
		if (GameState.getOrientationIfReady() == 0)
		{
			g.getClipHeight();
		}
	}
	
	/**
	 * Gives the text id of the soft key label: one id for states up to 21, another for 22 to 24,
	 * and a third for the pause and end states.
	 */
	public int getMenuKey()
	{
		if (state <= 21)
		{
			return 55;
		}
		if (state > 24)
		{
			return 63;
		}
		return 62;
	}
	
	/**
	 * Checks run in order: a splash covers everything; from 24 on the board is drawn first; pause
	 * adds nothing more; play adds the HUD; state 27 draws only the title. All other states fall
	 * through to the bottom bar.
	 */
	public void paint(Graphics g)
	{
		// The network race's lobby (RaceScreen2) uses 18 and 19 with no splash and shows its bar.
		if (((state == 18) || (state == 19)) && (splash != null))
		{
			g.drawImage(splash, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (state >= 24)
		{
			board.paint(g);
		}
		if (state == 25)
		{
			return;
		}
		if (state == 24)
		{
			drawBoard(g);
			return;
		}
		if ((state == 21) || (state == 22))
		{
			drawStatusBar(g);
		}
		else if (state == 27)
		{
			drawTitle(g);
			return;
		}
		byte[] key = Display2.getText(getMenuKey());
		// In orientation 0 the bar is drawn along the bottom. In other orientations it is drawn
		// into rotatedBar and placed turned 90 degrees at the top left, so it runs along the side.
		if (GameState.getOrientation() == 0) 
		{
			Display2.drawButton(g, 0, g.getClipHeight() - Display2.font.advance() - bottomBarHeight, g.getClipWidth(), Display2.font.advance() + bottomBarHeight, 10066329, 14540253, true);
			g.setColor(10066329);
			
			g.drawLine(0, g.getClipHeight() - Display2.font.advance() - bottomBarHeight, g.getClipWidth(), g.getClipHeight() - Display2.font.advance() - bottomBarHeight);
			// During the loading states 21 to 23, the hint bar shows one star for each startGame
			// step done so far.
			if ((hintsEnabled) && ((state == 21) || (state == 22) || (state == 23)))
			{
				if (hint == null)
				{
					hint = new ProgressBar(null, -1);
				}
				hint.setStarCount(tickCounter);
				hint.paint(g, 0, g.getClipHeight() - Display2.font.advance() - bottomBarHeight);
			}
			// When GameState.isAdReady() is true, the key label moves to near the top instead of
			// the bar, and the end-state label takes its place on the right.
			if (GameState.isAdReady()) 
			{
				Display2.font.drawBytes(g, key, g.getClipWidth() - Display2.font.bytesWidth(key) - 5, bottomBarHeight / 2);
			}
			else
			{
				Display2.font.drawBytes(g, key, g.getClipWidth() - Display2.font.bytesWidth(key) - 5, g.getClipHeight() - Display2.font.advance() - bottomBarHeight / 2);
			}
			if (state >= 26)
			{
				if (GameState.isAdReady())
				{
					byte[] mainMenu = Display2.getText(48);
					Display2.font.drawBytes(g, mainMenu, g.getClipWidth() - Display2.font.bytesWidth(mainMenu) - 5, g.getClipHeight() - Display2.font.advance() - bottomBarHeight / 2);
				}
				else
				{
					Display2.font.drawBytes(g, Display2.getText(48), 5, g.getClipHeight() - Display2.font.advance() - bottomBarHeight / 2);
				}
			}
		}
		else
		{
			if (rotatedBar == null)
			{
				// Created once, sized from the clip height of the first frame drawn here, and
				// reused after that.
				rotatedBar = Image.createImage(g.getClipHeight(), bottomBarHeight + Display2.font.advance());
			}
			Graphics barGraphics = rotatedBar.getGraphics();
			Display2.drawButton( barGraphics, 0, 0, barGraphics.getClipWidth(), Display2.font.advance() + bottomBarHeight, 5592405, 10066329, true );
			
			barGraphics.setColor(10066329);
			barGraphics.drawLine(0, bottomBarHeight + Display2.font.advance(), barGraphics.getClipWidth(), bottomBarHeight + Display2.font.advance());
			if ((hintsEnabled) && ((state == 21) || (state == 22) || (state == 23)))
			{
				if (hint == null)
				{
					hint = new ProgressBar(null, -1);
				}
				hint.setStarCount(tickCounter);
				hint.paint(barGraphics, 0, 1);
			}
			Display2.font.drawBytes(barGraphics, key, barGraphics.getClipWidth() - Display2.font.bytesWidth(key) - 5, bottomBarHeight / 2);
			if (state >= 26)
			{
				Display2.font.drawBytes(barGraphics, Display2.getText(48), 5, bottomBarHeight / 2);
			}
			g.drawRegion(rotatedBar, 0, 0, rotatedBar.getWidth(), rotatedBar.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Switches to the end dialog and starts timeLeft at the screen width, which update then decays
	 * while state is 27.
	 */
	public final void showDialog()
	{
		state = 27;
		timeLeft = Display2.screenWidth;
	}
	
	public float getRemainingTime()
	{
		return 100.0f;
	}
	
	public void onKey(int key)
	{
		// A key on the first splash swaps in the second one; a key on the second marks results as
		// shown, so later onReset calls skip both splashes, and then frees the image.
		if (state == 18)
		{
			state = 19;
			try
			{
				splash = Image.createImage(ResourceArchive.open("/images/i2.jpg"));
			}
			catch (Exception ignored) {}
			return;
		}
		if (state == 19)
		{
			GameState.markResultsShown();
			state = 20;
			splash = null;
			System.gc();
			return;
		}
		if (state == 24)
		{
			// Either soft key pauses the game and opens the owner's pause menu; every other key
			// goes to the board.
			if ((Display2.keyAction(key) == -6) || (Display2.keyAction(key) == -7))
			{
				state = 25;
				owner.showPauseMenu();
			}
			else
			{
				board.onKey(key);
			}
		}
		else
		{
			// From the ready state, any key starts play directly.
			if (state == 22)
			{
				state = 24;
			}
			else
			{
				if ((state == 26) || (state == 27))
				{
					if (Display2.keyAction(key) == -6)
					{
						// Finds the first slot whose visited value is 0. For example, count 4 and
						// a match at slot 1 give lastIndex 2, so after the restart onEnter swaps
						// order[0] and order[2].
						int foundIndex = 0;
						for (int i = 0; i < count; i++)
						{
							if (visited[i] == 0)
							{
								foundIndex = i;
								break;
							}
						}
						lastIndex = count - foundIndex - 1;
						
						owner.resetAndRestart();
					}
					else
					{
						// The other soft key, or the key mapped to -5, moves from 26 to 27 and
						// then, from 27, reloads the level.
						if ((Display2.keyAction(key) == -7) || (Display2.keyAction(key) == -5))
						{
							if (state == 26)
							{
								state = 27;
							}
							else if (state == 27)
							{
								owner.reloadLevel();
							}
						}
					}
				}
			}
		}
	}
	
	public void requestQuit()
	{
		quitRequested = true;
	}
	
	public final void onKeyRelease(int key)
	{
		if (state == 24)
		{
			board.onKeyRelease(key);
		}
	}
	
	/**
	 * Only totals score from the level records; nothing is drawn, and the stream is closed by
	 * readLevelStream.
	 */
	protected void loadLevelFile()
	{
		String path = "/levels/" + this.levelName;
		InputStream resource = ResourceArchive.open(path);
		readLevelStream(resource);
	}
	
	protected void createTrack()
	{
		this.track = new TileGrid(Assets.textures, null, bonusEnabled);
	}
	
	/**
	 * Loads in a fixed order: level score, background and assets, track, board, renderer, and
	 * finally board.onReset. The renderer needs the board's cars, and the track needs the assets.
	 * With hints on, each step bumps tickCounter and renders a frame so the hint bar advances. An
	 * exception leaves state at 21.
	 */
	protected void startGame()
	{
		try
		{
			state = 21;
			this.tickCounter = 0;
			loadLevelFile();
			if (this.hintsEnabled)
			{
				this.tickCounter += 1;
				MainGameCanvas.renderFrame();
			}
			if (this.firstLoad)
			{
				if (!GameState.hasPurchased)
				{
					System.gc();
				}
				this.firstLoad = false;
			}
			// Paints one frame straight to the owner's graphics after the level file is read,
			// before the slower asset loading.
			Graphics g = owner.getFrameGraphics();
			paint(g);
			owner.flushGraphics();
			GameState.loadBackground(variant);
			Assets.load();
			if (this.hintsEnabled)
			{
				this.tickCounter += 1;
				MainGameCanvas.renderFrame();
			}
			createTrack();
			if (this.hintsEnabled)
			{
				this.tickCounter += 1;
				MainGameCanvas.renderFrame();
			}
			createBoardModel();
			this.createRenderer();
			this.board.onReset();
			if (this.hintsEnabled)
			{
				this.tickCounter += 1;
				MainGameCanvas.renderFrame();
			}
			state = 22;
			if (this.hintsEnabled)
			{
				this.tickCounter += 1;
				MainGameCanvas.renderFrame();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * A factory for the board; createRenderer and the input handlers then use whatever it builds.
	 */
	protected void createBoardModel()
	{
		this.board = new RaceScreen(owner, this);
	}
	
	/**
	 * Walks the level records only to total score, with the same rules as loadTiledImage, and
	 * never draws. Flag bit 0 means two ints follow, the kind and its orientation. Each of bits 1
	 * to 6 means two more ints follow, which are skipped but must still be read to keep the stream
	 * aligned.
	 */
	public static void readLevelStream(InputStream inputStream)
	{
		try	
		{
			int width = StreamReader.readInt(inputStream);
			int height = StreamReader.readInt(inputStream);
			// Score restarts at 0; for example, one record of kind 3 and one of kind 15 give 10 +
			// 20 = 30, while kinds of 0 or less add nothing.
			score = 0;
			for (int row = 1; row < height + 1; row++)
			{
				for (int col = 1; col < width + 1; col++)
				{
					
					// Only bits 0 to 6 of the value are tested.
					byte flags = (byte)StreamReader.readInt(inputStream);
					if ((flags & bitMask(0)) != 0)
					{
						int kind = StreamReader.readInt(inputStream);
						StreamReader.readInt(inputStream);
						if (kind > 0)
						{
							score += 10;
							if (kind == 15) 
							{
								score += 10;
							}
						}
					}
					for (int bit = 1; bit <= 6; bit++)
					{
						if ((flags & bitMask(bit)) != 0)
						{
							StreamReader.readInt(inputStream);
							StreamReader.readInt(inputStream);
						}
					}
				}
			}
			inputStream.close();
		}
		catch (IOException ignored) {}
	}
	
	/**
	 * Gives the smallest power of two that is at least value, so 96 gives 128 and anything up to 1
	 * gives 1.
	 */
	private static int nextPowerOfTwo(int value)
	{
		int result;
		for (result = 1; result < value; result <<= 1) {}
		return result;
	}
	
	/**
	 * Gives 1 shifted left by shift, so 3 gives 8.
	 */
	private static int bitMask(int shift)
	{
		int mask = 1;
		for (int i = 0; i < shift; i++)
		{
			mask <<= 1;
		}
		return mask;
	}
	
	public static Image loadTiledImage(String path, String imagePath, boolean power)
	{
		InputStream resource = ResourceArchive.open(path);
		return loadTiledImage(resource, imagePath, power);
	}
	
	/**
	 * Treats the sheet as an 8×8 grid of square sprites and draws each record's sprite into a new
	 * image. The image has a one-tile border on every side, is rounded up to a power of two when
	 * power is set, and is capped at 128 pixels. For example, 5 columns of 16-pixel sprites need
	 * 112 pixels, which becomes 128. The score is totalled with the same rules as readLevelStream.
	 * It returns null on an IOException.
	 */
	public static Image loadTiledImage(InputStream resource, String imagePath, boolean power)
	{
		try
		{
			int cols = StreamReader.readInt(resource);
			int rows = StreamReader.readInt(resource);
			
			Image sheet = Image.createImage(ResourceArchive.open(imagePath));
			
			// Create buffer for different orientations
			Image[] baseImages = new Image[4];
			baseImages[0] = sheet;
			baseImages[1] = Display2.rotateImage(sheet, 90);
			baseImages[2] = Display2.rotateImage(sheet, 180);
			baseImages[3] = Display2.rotateImage(sheet, 270);
			
			// Determine sprite size
			int spriteSize = baseImages[0].getWidth() / 8;
			int targetWidth = power ? nextPowerOfTwo((cols + 2) * spriteSize) : (cols + 2) * spriteSize;
			int targetHeight = power ? nextPowerOfTwo((rows + 2) * spriteSize) : (rows + 2) * spriteSize;
			if (targetWidth > 128)
			{
				targetWidth = 128;
			}
			if (targetHeight > 128)
			{
				targetHeight = 128;
			}
			
			Image result = Image.createImage(targetWidth, targetHeight);
			Graphics g = result.getGraphics();
			Random rnd = new Random();
			
			if (!power)
			{
				g.setColor(0xEAEAEA);
				g.drawRect(0, 0, targetWidth - 1, targetHeight - 1);
				g.setColor(0x888888);
				g.drawRect(1, 1, targetWidth - 2, targetHeight - 2);
				Display2.drawButton(g, 1, 1, targetWidth - 3, targetHeight - 2, 13421772, 10066329, true);
			}
			else
			{
				// In power mode, the background is filled with sprite 0 in random rotations,
				// covering the whole image, including partial edge tiles.
				for (int r = 0; r * spriteSize < targetHeight; r++)
				{
					for (int c = 0; c * spriteSize < targetWidth; c++)
					{
						int orientation = rnd.nextInt(4);
						drawTile(baseImages, g, c, r, 0, orientation, spriteSize, 0, 0);
					}
				}
			}
			
			// Centres the grid in the image; for example, 112 pixels of tiles in a 128-pixel image
			// give an offset of 8.
			int offsetX = (targetWidth - (cols + 2) * spriteSize) / 2;
			int offsetY = (targetHeight - (rows + 2) * spriteSize) / 2;
			score = 0;
			
			for (int row = 1; row < rows + 1; row++)
			{
				for (int col = 1; col < cols + 1; col++)
				{
					
					byte flags = (byte)StreamReader.readInt(resource);
					if ((flags & bitMask(0)) != 0)
					{
						int kind = StreamReader.readInt(resource);
						int orientation = StreamReader.readInt(resource);
						drawTile(baseImages, g, col, row, kind, orientation, spriteSize, offsetX, offsetY);
						if (kind > 0)
						{
							score += 10;
							if (kind == 15) 
							{
								score += 10;
							}
						}
					}
					for (int bit = 1; bit <= 6; bit++)
					{
						if ((flags & bitMask(bit)) != 0)
						{
							StreamReader.readInt(resource);
							StreamReader.readInt(resource);
						}
					}
				}
			}
			resource.close();
			baseImages[0] = null;
			baseImages[1] = null;
			baseImages[2] = null;
			baseImages[3] = null;
			if (!GameState.hasPurchased)
			{
				System.gc();
			}
			return result;
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
			return null;
		}
	}
	
	/**
	 * A kind selects sheet cell kind % 8 across and kind / 8 down, so kind 10 is column 2, row 1.
	 * The sheet is shifted so that cell lands in a one-sprite clip at the target square. For
	 * rotated copies, the cell position is taken from the rotated grid. In screen orientations 1
	 * and 3, row and column are remapped using the clip size. The original clip is restored
	 * afterwards.
	 */
	private static void drawTile(Image[] images, Graphics g, int col, int row, int kind, int orientation, int spriteSize, int offsetX, int offsetY)
	{
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int rotation = (orientation + GameState.getOrientationIfReady()) % 4;
		if (GameState.getOrientationIfReady() == 1)
		{
			int tmp = row;
			row = col;
			col = clipW / spriteSize - tmp - 1;
		}
		else if (GameState.getOrientationIfReady() == 3)
		{
			int tmp = row;
			row = clipH / spriteSize - col - 1;
			col = tmp;
		}
		
		g.setClip(offsetX + col * spriteSize, offsetY + row * spriteSize, spriteSize, spriteSize);
		if (rotation == 0)
		{
			g.drawImage(images[ rotation ], offsetX + col * spriteSize - spriteSize * (kind % 8), offsetY + row * spriteSize - spriteSize * (kind / 8), Graphics.TOP | Graphics.LEFT);
		}
		else if (rotation == 1)
		{
			g.drawImage(images[ rotation ], offsetX + col * spriteSize - spriteSize * (7 - kind / 8), offsetY + row * spriteSize - spriteSize * (kind % 8), Graphics.TOP | Graphics.LEFT);
		}
		else if (rotation == 2)
		{
			g.drawImage(images[ rotation ], offsetX + col * spriteSize - spriteSize * (7 - kind % 8), offsetY + row * spriteSize - spriteSize * (7 - kind / 8), Graphics.TOP | Graphics.LEFT);
		}
		else if (rotation == 3)
		{
			g.drawImage(images[ rotation ], offsetX + col * spriteSize - spriteSize * (kind / 8), offsetY + row * spriteSize - spriteSize * (7 - kind % 8), Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, clipW, clipH);
	}
	
	/**
	 * True exactly when visited[0] is 0.
	 */
	public boolean isCleared()
	{
		if ((this.visited[0] == 0))
		{
			return true;
		}
		return false;
	}

	/**
	 * Needs a built board; it reads the player car's distance count.
	 */
	public int getCurrentLimit()
	{
		return board.getCar(0).getDistanceCount();
	}
	
	public int getBonus()
	{
		return 0;
	}
	
	/**
	 * Gives score when it is positive and the limit is either unset (0 or less) or at least score;
	 * otherwise it gives the limit. For example, score 50 with limit 30 gives 30, and score 50
	 * with limit 0 gives 50.
	 */
	public int clampValue(int score)
	{
		if ((score > 0) && ((getCurrentLimit() <= 0) || (getCurrentLimit() >= score)))
		{
			return score;
		}
		return getCurrentLimit();
	}
	
	public int getPenalty(int score)
	{
		return 0;
	}
	
	/**
	 * A press in the end states sets touchEnabled, which onPointerReleased needs before it acts
	 * there. Outside play, every press counts as consumed.
	 */
	public final boolean handlePointer(int x, int y)
	{
		if (state >= 26)
		{
			this.touchEnabled = true;
		}
		if (state != 24)
		{
			return true;
		}
		
		if (this.board != null)
		{
			return this.board.handlePointer(x, y);
		}
		return false;
	}
	
	public final void onPointerDragged(int x, int y)
	{
		if (state != 24)
		{
			return;
		}
		
		if (this.board != null)
		{
			this.board.onPointerDragged(x, y);
		}
	}
	
	/**
	 * In the end states, after a press, releases in the two lower corners (or the two left-side
	 * corners when rotated) are sent to onKey as -202 and -203. During play, a corner zone sends
	 * -202. Outside play, a release the base class does not take falls through to the board.
	 */
	public void onPointerReleased(int x, int y)
	{
		if ((state >= 26) && (this.touchEnabled))
		{
			if (GameState.getOrientation() == 0)
			{
				if ((x < 100) && (y > Display2.screenHeight - 150))
				{
					onKey(-202);
				}
				if ((x > Display2.screenWidth - 100) && (y > Display2.screenHeight - 150))
				{
					onKey(-203);
				}
			}
			else
			{
				if ((y < 100) && (x < 150))
				{
					onKey(-202);
				}
				if ((y > Display2.screenHeight - 100) && (x < 150))
				{
					onKey(-203);
				}
			}
			return;
		}
		if (state != 24)
		{
			if (super.handlePointer(x, y))
			{
				return;
			}
		}
		else if (GameState.getOrientationIfReady() == 0)
		{
			if ((x > Display2.screenWidth - 80) && (y < 80))
			{
				onKey(-202);
				return;
			}
		}
		else if ((x > Display2.screenWidth - 70) && (y > Display2.screenHeight - 70))
		{
			onKey(-202);
			return;
		}
		if (this.board != null)
		{
			this.board.onPointerReleased(x, y);
		}
	}
}
