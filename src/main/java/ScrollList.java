import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollList extends Widget2 {

	/**
	 * Number of Rows
	 */
	protected byte visibleRows = 0;

	/**
	 * Height of Row
	 */
	protected byte rowHeight = 0;

	/**
	 * Key Repeat Delay
	 */
	private int repeatDelay = 150;

	/**
	 * Padding
	 */
	public int padding = 5;

	/**
	 * Top Padding
	 */
	public int paddingTop = 4;

	/**
	 * Last Key
	 */
	private int lastKey = 0;

	/**
	 * Repeat Time
	 */
	private long lastRepeatTime = 0L;

	/**
	 * Time For Keypress
	 */
	private long keyDownTime = 0L;

	/**
	 * Items
	 */
	protected TextBlock items = null;

	/**
	 * First Displayed Line
	 */
	protected int firstIndex = 0;

	/**
	 * Screen Width of the Last Layout
	 */
	private int layoutWidth = 0;

	/**
	 * Text Renderer
	 */
	protected TextRenderer renderer = null;

	/**
	 * Text Alignment
	 */
	private int alignment = 0;

	/**
	 * Drag Offset
	 */
	private int dragOffset = 0;

	/**
	 * Last Gesture Position
	 */
	private int lastDragY = -1;

	/**
	 * Icon
	 */
	private static Image closeIcon = null;

	/**
	 * Init
	 */
	public ScrollList(Widget2 parent, int x, int y, int width, int height) {
		this(parent, x, y, width, height, Display2.font);
	}

	/**
	 * Init with Renderer
	 */
	public ScrollList(Widget2 parent, int x, int y, int width, int height, TextRenderer renderer) {
		super(parent, x, y, width, height);
		this.renderer = renderer;
		setVisible(true);
		recalcRows();
	}

	/**
	 * Get Icon
	 */
	public static Image getCloseIcon() {
		if(closeIcon != null) {
			return closeIcon;
		}
		try {
			closeIcon = Image.createImage(ResourceArchive.open("/images/close.png"));
		} catch(Exception ex) {}

		return closeIcon;
	}

	/**
	 * Recalculate Rows
	 */
	public void recalcRows() {
		rowHeight = (byte) (1 + renderer.advance() + rowSpacing);
		// Two rows are reserved: with height 100, paddingTop 4 and rowHeight 16 this gives 1 +
		// 92/16 - 2 = 4. The byte cast wraps for large values.
		visibleRows = (byte) (1 + (height - (paddingTop << 1)) / rowHeight - 2);
	}

	/**
	 * Check Resolution
	 */
	public void adjustSize() {
		if(getWidth() != Display2.screenWidth) {
			setSize(Display2.screenWidth, super.getHeight());
			// paint takes its margin off the width on every frame, so scrolling is reset and the
			// text reflowed only for new items or a changed screen width.
			if(items != null && layoutWidth != Display2.screenWidth) {
				layoutWidth = Display2.screenWidth;
				firstIndex = 0;
				dragOffset = 0;
				items.refresh();
			}
		}
	}

	/**
	 * Set Size
	 */
	public final void setSize(int width, int height) {
		setWidth(width);
		setHeight(height);
		recalcRows();
	}

	/**
	 * Paint
	 */
	public void paint(Graphics graphics, int x, int y) {
		// Size follows the screen on every paint, leaving a 10-pixel margin.
		setWidth(Display2.screenWidth - 20);
		setHeight(Display2.screenHeight - 20);

		graphics.setColor(0x383838);
		graphics.fillRect(10, 10, getWidth(), Display2.screenHeight - 20);

		graphics.setColor(0x4c4f54);
		graphics.fillRect(12, 12, getWidth() - 4, Display2.screenHeight - 20 - 4);

		adjustSize();

		paintItems(graphics, 30, 30);
	}

	/**
	 * Set Items
	 */
	public void setItems(TextBlock newItems) {
		firstIndex = 0;
		items = newItems;
		layoutWidth = 0;
	}

	/**
	 * Count
	 */
	public final int getItemCount() {
		if(items == null) {
			return 0;
		}
		return items.getLineCount();
	}

	/**
	 * Reset
	 */
	public final void resetScroll() {
		firstIndex = 0;
	}

	/**
	 * Paint Items
	 */
	protected void paintItems(Graphics graphics, int x, int y) {
		int i;
		if(items == null) return;
		for(int row = 0; row < visibleRows && (i = firstIndex + row) < getItemCount(); row++) {
			if(items.getLine(i) == null) {
				continue;
			}
			if(alignment == 0) {
				renderer.drawBytes(graphics, items.getLine(i), x + padding, y + paddingTop + row * rowHeight);
			} else if(alignment == 1) {
				renderer.drawBytes(graphics, items.getLine(i), x + padding + (getWidth() - 14 - 2 * padding - renderer.bytesWidth(items.getLine(i))) / 2, y + paddingTop + row * rowHeight);
			} else if(alignment == 2) {
				renderer.drawBytes(graphics, items.getLine(i), x + padding + (getWidth() - 14 - 2 * padding - renderer.bytesWidth(items.getLine(i))), y + paddingTop + row * rowHeight);
			}
		}
	}

	/**
	 * Scroll Down
	 */
	protected void scrollDown() {
		// Allows scrolling one past the last full page, so the last line can show with an empty
		// row below it.
		if(firstIndex + visibleRows < getItemCount() + 1) {
			firstIndex++;
		}
	}

	/**
	 * Scroll Up
	 */
	private void scrollUp() {
		if(firstIndex > 0) {
			firstIndex--;
		}
	}

	/**
	 * Handle Key
	 */
	public boolean handleKey(int keyCode) {
		// While items are set, line 0 is asked for first, so a changed text is laid out again
		// before scrolling.
		if(items != null) {
			items.getLine(0);
		}
		boolean keyHandled = false;
		boolean keyDown = false;
		if(keyCode != lastKey) {
			keyDownTime = System.currentTimeMillis();
			lastKey = keyCode;
			lastRepeatTime = System.currentTimeMillis();
			keyDown = true;
		}
		if(keyCode == Integer.MAX_VALUE) {
			return false;
		}
		if(keyCode < 0 || keyCode >= 1000) {
			if(Display2.gameAction(keyCode) == Canvas.DOWN) {
				keyHandled = true;
			} else if(Display2.gameAction(keyCode) == Canvas.UP) {
				keyHandled = true;
			}
		}
		// Key repeat speeds up the longer the key is held, up to four times
		int repeatSpeed;
		// 100 ms held gives speed 2, so the 150 ms delay drops to 75 ms; the fastest is 37 ms at
		// speed 4.
		if((repeatSpeed = (int) ((System.currentTimeMillis() - keyDownTime) / 100L) + 1) > 4) {
			repeatSpeed = 4;
		}
		if(keyDown || System.currentTimeMillis() - lastRepeatTime > repeatDelay / repeatSpeed) {
			if(keyCode != Integer.MAX_VALUE) {
				// Only codes below 0 or from 1000 up are mapped to game actions.
				if(keyCode < 0 || keyCode >= 1000) {
					if(Display2.gameAction(keyCode) == Canvas.DOWN) {
						scrollDown();
						keyHandled = true;
					} else if(Display2.gameAction(keyCode) == Canvas.UP) {
						scrollUp();
						keyHandled = true;
					}
				}
				lastRepeatTime = System.currentTimeMillis();
			}
		}
		return keyHandled;
	}

	/**
	 * Get Text Width
	 */
	protected final int getListWidth() {
		return width - 2 * padding;
	}

	/**
	 * Get Text Height
	 */
	protected final int getListHeight() {
		return height - 2 * paddingTop - 10;
	}

	/**
	 * Get Padding
	 */
	protected final int getPadding() {
		return padding;
	}

	/**
	 * Get Top Padding
	 */
	protected final int getPaddingTop() {
		return paddingTop;
	}

	/**
	 * Height
	 */
	public final int getContentHeight() {
		return height;
	}

	/**
	 * Widget ID
	 */
	public final int getType() {
		return 0;
	}

	/**
	 * Height Without Bottom Area
	 */
	public int getHeight() {
		return super.getHeight() - 50;
	}

	/**
	 * Clear Drag
	 */
	public final void clearHover(int x, int y) {
		lastDragY = -1;
	}

	/**
	 * Drag Scroll
	 */
	public final boolean updateHover(int x, int y) {
		int previousOffset = dragOffset;
		if(lastDragY >= 0) {
			dragOffset -= y - lastDragY;
			// Drag is collected until it passes one row height, then converted to whole-line
			// scrolls; the rest is kept.
			while(dragOffset > rowHeight) {
				dragOffset -= rowHeight;
				scrollDown();
			}
			while(dragOffset < -rowHeight) {
				dragOffset += rowHeight;
				scrollUp();
			}
		}
		// -1 marks no drag in progress, so the first move only records its position.
		lastDragY = y;
		if(previousOffset != dragOffset) {
			return true;
		}
		return false;
	}

	/**
	 * Row Spacing
	 */
	protected int rowSpacing = 3;

}
