import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu or message box: a list of text labels under an optional title, or a grid of icons
 * (cells in rows and columns, or at free places given by setSlots). One menu at a time has the
 * focus; a choice, and the cursor leaving a grid at its edge, are reported to the owner.
 */
public class Menu
{
	public static GameInputHandler owner;

	private static Menu focus;

	private static final int LINE_HEIGHT = 16;

	private static final int PADDING = 6;

	public int x;

	public int y;

	public int width;

	/** Rows shown at once. */
	public int rowsShown;

	/** The first row shown. */
	public int firstRow;

	public int cols;

	public int cellW;

	public int cellH;

	public String[] titleLines;

	public String[] labels;

	public Image[] itemIcons;

	/** Captions of the icon cells; the selected cell's caption is shown under the grid. */
	public String[] captions;

	public int[] slotX;

	public int[] slotY;

	public int[] slotW;

	public int[] slotH;

	public int selectedValue;

	/** A panel frame is drawn behind the menu. */
	public boolean drawBg = true;

	/** Icon cells are outlined. */
	public boolean outlineCells = true;

	/** Icon cells are filled dark behind their icons, so empty cells show. */
	public boolean filled;

	/** The cursor leaves the grid past its left and right edges, reported as events -1 and -2. */
	public boolean exitAtEdges;

	/** 1: the cursor shows even while the menu lacks the focus; 0: only while it has it. */
	public int highlightMode;

	public int textColor = 0xC8C8C8;

	/** A choosing menu; false makes it a box of text, scrolled by up and down. */
	public boolean selectable = true;

	/** A blinking arrow tells the player that a key closes the box. */
	public boolean dismissOnKey;

	private boolean wrap;

	private boolean barCursor;

	private int ticks;

	public Menu(Image[] icons, int x, int y, int rows, int cols)
	{
		this.itemIcons = icons;
		this.x = x;
		this.y = y;
		this.rowsShown = rows;
		this.cols = cols;
		this.cellW = 18;
		this.cellH = 18;
	}

	/**
	 * A text menu; x and y both 0 centre it on the screen. The title's lines (split at '\n') are
	 * wrapped to the width.
	 */
	public Menu(String title, String[] labels, int x, int y, int rows, int cols, int width)
	{
		this.labels = labels;
		this.x = x;
		this.y = y;
		this.rowsShown = rows;
		this.cols = cols;
		this.width = width;
		this.titleLines = new String[0];
		if (title != null)
		{
			this.titleLines = MainGame.wrapText(title, width - PADDING * 2);
		}
	}

	/**
	 * Places the cells at free places: cell i at (x + xs[i], y + ys[i]), ws[i] by hs[i].
	 */
	public void setSlots(int[] xs, int[] ys, int[] ws, int[] hs)
	{
		this.slotX = xs;
		this.slotY = ys;
		this.slotW = ws;
		this.slotH = hs;
	}

	/**
	 * With wrap, the cursor goes from the last item to the first and back.
	 */
	public void setWrap(boolean wrap)
	{
		this.wrap = wrap;
	}

	/**
	 * Puts the cursor on the first item and scrolls to the top.
	 */
	public void init()
	{
		this.selectedValue = 0;
		this.firstRow = 0;
	}

	/**
	 * Draws the cursor as a bar across the selected item.
	 */
	public void cursorItem()
	{
		this.barCursor = true;
	}

	/**
	 * Gives this menu the focus.
	 */
	public void layout()
	{
		focus = this;
	}

	public boolean isActive()
	{
		return focus == this;
	}

	public int getSelected()
	{
		return this.selectedValue;
	}

	public void tick()
	{
		this.ticks++;
	}

	private int count()
	{
		if (this.labels != null)
		{
			return this.labels.length;
		}
		if (this.itemIcons != null)
		{
			return this.itemIcons.length;
		}
		return 0;
	}

	public void onKey(int keyCode)
	{
		if (MainGame.isFireKey(keyCode))
		{
			if (this.selectable)
			{
				owner.onMenuEvent(this, 0, getSelected());
			}
			return;
		}

		int count = count();
		boolean up = keyCode == -1 || keyCode == 50;
		boolean down = keyCode == -2 || keyCode == 56;
		boolean left = keyCode == -3 || keyCode == 52;
		boolean right = keyCode == -4 || keyCode == 54;

		if (!this.selectable)
		{
			if (up && this.firstRow > 0)
			{
				this.firstRow--;
			}
			if (down && this.firstRow + this.rowsShown < count)
			{
				this.firstRow++;
			}
			return;
		}

		// A list moves one item; a grid moves a row up and down; free cells step in their order.
		int step = this.cols;
		if (this.labels != null || this.slotX != null)
		{
			step = 1;
		}

		int selected = this.selectedValue;
		if (up || down)
		{
			selected += up ? -step : step;
			if (selected < 0 || selected >= count)
			{
				if (!this.wrap)
				{
					return;
				}
				selected = up ? count - 1 : 0;
			}
		} else if ((left || right) && this.labels == null && this.slotX == null)
		{
			int column = selected % this.cols;
			if (left && column == 0 || right && (column == this.cols - 1 || selected == count - 1))
			{
				if (this.exitAtEdges)
				{
					owner.onMenuEvent(this, left ? -1 : -2, getSelected());
				}
				return;
			}
			selected += left ? -1 : 1;
		} else
		{
			return;
		}

		this.selectedValue = selected;

		// Scrolls so that the selected row shows.
		int row = selected / step;
		if (row < this.firstRow)
		{
			this.firstRow = row;
		}
		if (row >= this.firstRow + this.rowsShown)
		{
			this.firstRow = row - this.rowsShown + 1;
		}
	}

	private boolean cursorShown(int index)
	{
		return index == this.selectedValue && (isActive() || this.highlightMode == 1);
	}

	public void draw(Graphics g)
	{
		g.setFont(MainGame.smallFont);
		if (this.labels == null && this.itemIcons != null)
		{
			drawGrid(g);
			return;
		}

		int height = PADDING * 2 + (this.titleLines.length + this.rowsShown) * LINE_HEIGHT;
		int left = this.x;
		int top = this.y;
		if (left == 0 && top == 0)
		{
			left = (MainGame.screenWidth - this.width) / 2;
			top = (MainGame.screenHeight - height) / 2;
		}

		if (this.drawBg)
		{
			MainGame.drawPanel(g, left, top, this.width, height);
		}

		int lineY = top + PADDING;
		g.setColor(0xFFFFFF);
		for (int i = 0; i < this.titleLines.length; i++)
		{
			g.drawString(this.titleLines[i], left + PADDING, lineY, Graphics.TOP | Graphics.LEFT);
			lineY += LINE_HEIGHT;
		}

		for (int i = this.firstRow; this.labels != null && i < this.firstRow + this.rowsShown && i < this.labels.length; i++)
		{
			g.setColor(this.textColor);
			if (cursorShown(i))
			{
				g.setColor(0xFFFF00);
				if (this.barCursor)
				{
					g.setColor(0x6060A0);
					g.fillRect(left + 3, lineY, this.width - 6, LINE_HEIGHT);
					g.setColor(0xFFFFFF);
				}
			}
			g.drawString(this.labels[i], left + PADDING, lineY, Graphics.TOP | Graphics.LEFT);
			lineY += LINE_HEIGHT;
		}

		// Marks for more rows above and below, and the arrow that asks for a key.
		g.setColor(0xFFFFFF);
		if (this.firstRow > 0)
		{
			g.fillTriangle(left + this.width - 10, top + 8, left + this.width - 14, top + 12, left + this.width - 6, top + 12);
		}
		if (this.labels != null && this.firstRow + this.rowsShown < this.labels.length)
		{
			g.fillTriangle(left + this.width - 10, top + height - 8, left + this.width - 14, top + height - 12,
					left + this.width - 6, top + height - 12);
		}
		if (this.dismissOnKey && this.ticks / 4 % 2 == 0 && MainGame.cursorImage != null)
		{
			g.drawImage(MainGame.cursorImage, left + this.width - 12, top + height - 12, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawGrid(Graphics g)
	{
		if (this.drawBg)
		{
			int captionHeight = this.captions != null ? LINE_HEIGHT : 0;
			MainGame.drawPanel(g, this.x - PADDING, this.y - PADDING, this.cols * this.cellW + PADDING * 2,
					this.rowsShown * this.cellH + PADDING * 2 + captionHeight);
		}

		for (int i = 0; i < this.itemIcons.length; i++)
		{
			int cellX;
			int cellY;
			int w = this.cellW;
			int h = this.cellH;
			if (this.slotX != null)
			{
				cellX = this.x + this.slotX[i];
				cellY = this.y + this.slotY[i];
				w = this.slotW[i];
				h = this.slotH[i];
			} else
			{
				int row = i / this.cols - this.firstRow;
				if (row < 0 || row >= this.rowsShown)
				{
					continue;
				}
				cellX = this.x + i % this.cols * this.cellW;
				cellY = this.y + row * this.cellH;
			}

			if (this.filled)
			{
				g.setColor(0x101010);
				g.fillRect(cellX, cellY, w, h);
			}
			if (this.itemIcons[i] != null)
			{
				g.drawImage(this.itemIcons[i], cellX + w / 2, cellY + h / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			if (this.outlineCells)
			{
				g.setColor(0x808080);
				g.drawRect(cellX, cellY, w - 1, h - 1);
			}
			if (cursorShown(i))
			{
				g.setColor(0xFFFF00);
				g.drawRect(cellX, cellY, w - 1, h - 1);
				g.drawRect(cellX + 1, cellY + 1, w - 3, h - 3);
			}
		}

		if (this.captions != null && this.selectedValue >= 0 && this.selectedValue < this.captions.length)
		{
			MainGame.drawOutlinedText(g, this.captions[this.selectedValue],
					this.x + (this.cols * this.cellW - MainGame.measureText(this.captions[this.selectedValue], MainGame.smallFont)) / 2,
					this.y + this.rowsShown * this.cellH, 0, 0xFFFFFF);
		}
	}
}
