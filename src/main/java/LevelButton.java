/*
 * Shows one achievement as a button. The constructor loads a small and a large image from
 * GameState path tables, badge art while locked and icon art once unlocked, and paintText reloads
 * them when the unlock state has changed since. When active, it paints a full-screen panel with
 * the large image, name, wrapped description and close icon; otherwise it paints the icon and
 * takes its size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelButton extends Widget3 {
	private Image iconImage = null;
	private Image panelImage = null;
	private int levelIndex = 0;
	private TextBlock description = null;
	private boolean wasUnlocked = false;

	public LevelButton(Widget2 parent, int index) {
		super(parent, GameState.positionTable[index][0], GameState.positionTable[index][1], 0, Display2.font);
		// Description wrapped to 210 pixels; the position comes from positionTable for this index.
		description = new TextBlock(210, GameState.achievementDescriptions[index]);
		levelIndex = index;
		loadImages();
	}

	private void loadImages() {
		try {
			if (GameState.isAchievementUnlocked(levelIndex) == false) {
				iconImage = Image.createImage(ResourceArchive.open(GameState.smallBadgePaths[levelIndex]));
				panelImage = Image.createImage(ResourceArchive.open(GameState.largeBadgePaths[levelIndex]));
			} else {
				iconImage = Image.createImage(ResourceArchive.open(GameState.iconPaths[levelIndex]));
				panelImage = Image.createImage(ResourceArchive.open(GameState.largeIconPaths[levelIndex]));
			}
			// Recorded only after both loads succeed; on an exception the images and flag stay as
			// they were, so paintText tries again while the flag differs.
			wasUnlocked = GameState.isAchievementUnlocked(levelIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int getX() {
		return super.posX;
	}

	public final int getWidth() {
		return super.width;
	}

	public final void paintText(Graphics g, int x, int y, int maxWidth, boolean italic) {

		if (wasUnlocked != GameState.isAchievementUnlocked(levelIndex) == true) {
			loadImages();
		}
		if (isActive() == true) {
			g.setColor(3684408);
			g.fillRect(18, 18, Display2.screenWidth - 40 + 4, Display2.screenHeight - 40 + 4);
			g.setColor(5001044);
			g.fillRect(20, 20, Display2.screenWidth - 40, Display2.screenHeight - 40);
			g.drawImage(panelImage, (310 - panelImage.getWidth()) / 2, (Display2.screenHeight - panelImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			// The text block is centred on a five-line layout: with 3 lines it starts at 90; lines
			// are 40 apart, beginning 50 below the name.
			int textY = 70 + ((5 - description.getLineCount()) * 10);
			Display2.font.drawString(g, GameState.achievementNames[levelIndex], 305, textY);

			for (int line = 0; line < description.getLineCount(); ++line) {
				Display2.smallFont.drawBytes(g, description.getLine(line), 305, textY + 50 + line * 40);
			}
			g.drawImage(ScrollList.getCloseIcon(), g.getClipWidth() - 70, 30, Graphics.TOP | Graphics.LEFT);
		} else {
			// Size follows the icon, so containsPoint uses its bounds.
			setWidth(iconImage.getWidth());
			setHeight(iconImage.getHeight());
			g.drawImage(iconImage, x + super.posX, y + super.getY(), Graphics.TOP | Graphics.LEFT);
		}
	}

	public final boolean containsPoint(int x, int y) {
		if (isActive() == true) {
			// An active panel takes no hits and drops focus.
			setFocused(false);
			return false;
		} else {
			// The hit box reaches 5 pixels left and up and 10 right and down: posX 100 and width
			// 40 accept x from 95 to 149.
			return (x >= posX - 5 && y >= getY() - 5) && (x < posX + width + 10 && y < getY() + getHeight() + 10);
		}
	}
}
