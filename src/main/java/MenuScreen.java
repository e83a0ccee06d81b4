/*
 * Animated menu that shows a titled list, an info page with two labelled fields above a list, or a
 * scrolling text message. One of initList, initInfo or initMessage sets the layout, entries and
 * scroll window. update then runs once per frame: it plays the opening animation, moves the cursor
 * or scroll window, handles the soft keys, and plays the closing animation before calling the
 * callback's onMenuAction. paint redraws everything or only the parts flagged by needsRedraw,
 * scrollChanged and softKeysChanged, then clears those flags. The static sprites and background
 * are shared by every menu and must be set before layout, because the init methods read their
 * heights.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class MenuScreen extends GameScreen
{
	public static Background background;
	public static Sprite arrow;
	public static Sprite leftSoftKey;
	public static Sprite rightSoftKey;
	/**
	 * Index of the highlighted item; it stays 0 when cursorEnabled is false.
	 */
	public int cursor;
	/**
	 * Index of the first visible row in list layout, or of the first visible text line in message
	 * layout.
	 */
	public int scrollOffset;
	public int scrollStep;
	public Column[] items;
	public Column[] infoFields;
	public Column title;
	public String[] infoLabels;
	/**
	 * Rows that fit on screen; in message layout this is the text column's lines per page.
	 */
	public int visibleCount;
	public int itemGap;
	public int listTop;
	public int listBottom;
	public GameScreen callback;
	public GameScreen2 infoPanel;
	/**
	 * previousScreen and previousDisplayable are restored and cleared only on a back action, after
	 * the closing animation ends.
	 */
	public GameScreen previousScreen;
	public Displayable previousDisplayable;
	/**
	 * Frames left in SELECTED before closing starts; a soft-key press sets it to 4.
	 */
	public int holdCount;
	public boolean cursorEnabled;
	public byte state;
	/**
	 * OPENING runs first, then ACTIVE, then SELECTED after a soft key, then CLOSING, then CLOSED.
	 */
	public static final byte STATE_OPENING = 0;
	public static final byte STATE_CLOSING = 3;
	public static final byte STATE_ACTIVE = 1;
	public static final byte STATE_CLOSED = 4;
	public static final byte STATE_SELECTED = 2;
	public static final byte LAYOUT_LIST = 0;
	public static final byte LAYOUT_INFO = 1;
	public byte layout;
	public byte actionType;
	public static final byte ACTION_BACK = 1;
	public static final byte ACTION_SELECT = 0;
	/**
	 * Upper bound for scrolling: the item count in list layout, but the number of text lines in
	 * message layout.
	 */
	public int itemCount;
	/**
	 * A select on a list item whose flag is false is reported at once, and the menu stays open.
	 */
	public boolean[] enabledItems;
	public boolean[] checkedStates;
	/**
	 * Index 0 is the select key and index 1 is the back key; a press on a hidden key is ignored.
	 */
	public boolean[] softKeys;
	public boolean needsRedraw;
	public boolean scrollChanged;
	public boolean softKeysChanged;

	public MenuScreen()
	{
		scrollStep = 1;
		softKeys = new boolean[2];
	}

	/**
	 * Puts every entry back to state 0 and the menu back to OPENING with a full redraw, so the
	 * same menu can be shown again.
	 */
	public void reset()
	{
		// restart the appearance animation of all entries
		if (title != null)
		{
			title.setState((byte) 0);
		}

		if (infoFields != null)
		{
			for (int i = 0; i < infoFields.length; i++)
			{
				infoFields[i].setState((byte) 0);
			}
		}

		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				items[i].setState((byte) 0);
			}
		}

		state = STATE_OPENING;
		needsRedraw = true;
	}

	public void setFocused(boolean focused)
	{
	}

	/**
	 * Must run before initList or initMessage, which read the arrow height.
	 */
	public static void loadResources() throws Exception
	{
		arrow = new Sprite("arrow");
	}

	/**
	 * Lays out a list centred in the space below startY. titles must be non-null; tags, if given,
	 * needs at least titles.length entries. Example: height 320, startY 0, a title, lozenge 20,
	 * arrow 10, soft key 20 give listTop 28, remainHeight 262, 10 rows that fit, 5 titles, so
	 * listTop 109 and listBottom 233.
	 */
	public void initList(String title, String[] tags, String[] titles, boolean useCursor, int startY, GameScreen callback)
	{
		this.callback = callback;
		cursorEnabled = useCursor;

		listTop = 0;
		int remainHeight = height - startY;
		if (title != null)
		{
			this.title = new Column(null, title, 0, 4, 0, (byte) 0, 0, this);
			this.title.setState((byte) 0);

			listTop = Column.lozengeSprite.getHeight() + 8;
			remainHeight -= listTop;
		}

		listTop += startY;
		remainHeight -= arrow.getHeight() + leftSoftKey.getHeight();

		listTop += arrow.getHeight();
		// Each row takes the lozenge height plus a 4-pixel gap, and 4 pixels are kept for the gap
		// above the first row: (262 - 4) / 24 = 10.
		visibleCount = (remainHeight - 4) / (Column.lozengeSprite.getHeight() + 4);
		itemGap = 4;
		if (visibleCount > titles.length)
		{
			visibleCount = titles.length;
		}

		// Splits the unused height evenly above and below the rows: (262 - 5 * 24) / 2 = 71.
		listTop += (remainHeight - visibleCount * (Column.lozengeSprite.getHeight() + itemGap)) / 2;
		listBottom = listTop + visibleCount * (Column.lozengeSprite.getHeight() + itemGap) + itemGap;

		items = new Column[titles.length];
		enabledItems = new boolean[titles.length];
		for (int i = 0; i < titles.length; i++)
		{
			String tag = null;
			if (tags != null)
			{
				tag = tags[i];
			}

			items[i] = new Column(tag, titles[i], 0, 0, 0, (byte) 0, 0, this);
			items[i].setState((byte) 0);


			enabledItems[i] = true;
		}

		itemCount = items.length;

		// Only the select key is shown here; setPrevious turns on the back key.
		if (useCursor)
		{
			softKeys[0] = true;
		}

		state = STATE_OPENING;
		cursor = 0;
		scrollOffset = 0;
		layout = LAYOUT_LIST;
	}

	/**
	 * Appends one of two text strings to the label, picked by checked; checkedStates must already
	 * be allocated and id must be in range.
	 */
	public void setItemChecked(int id, String text, boolean checked)
	{
		checkedStates[id] = checked;
		if (checkedStates[id])
		{
			items[id].setText(null, text + " " + GameCanvas.getText(26), 0);
		}
		else
		{
			items[id].setText(null, text + " " + GameCanvas.getText(27), 0);
		}
	}

	public void setSoftKey(byte button, boolean visible)
	{
		softKeys[button] = visible;
	}

	/**
	 * Rebuilds items without entry id; for example, removing id 2 of 5 copies entries 0 to 1, then
	 * entries 3 to 4 into slots 2 to 3.
	 */
	public void removeItem(int id)
	{
		itemCount--;
		Column[] tmpItems = new Column[itemCount];
		System.arraycopy(items, 0, tmpItems, 0, id);
		System.arraycopy(items, id + 1, tmpItems, id, itemCount - id);
		items = tmpItems;
	}

	/**
	 * The back key is shown only when a screen is given; a displayable alone does not show it.
	 */
	public void setPrevious(GameScreen screen, Displayable displayable)
	{
		previousScreen = screen;
		previousDisplayable = displayable;
		if (previousScreen != null)
		{
			softKeys[1] = true;
		}
	}

	/**
	 * Places the two value fields between the info panel and a list, then lays out the list with
	 * initList starting at contentTop. Example: bold spacing 14, lozenge 20, timer 16 give
	 * fieldsHeight 76 and contentTop 94. With centerY 160, contentTop becomes 160 and the first
	 * field moves from y 34 to 67, the second field to 103.
	 */
	public void initInfo(String[] tags, GameScreen2 infoPanel, GameScreen callback)
	{
		int contentY;
		int contentTop;

		this.infoPanel = infoPanel;

		int fieldsHeight = (GameCanvas.boldLineSpacing + Column.lozengeSprite.getHeight() + 4) * 2;

		int infoHeight = infoPanel.timerSprite.getHeight() + 2;

		contentTop = infoHeight + fieldsHeight;
		contentY = infoHeight + (GameCanvas.boldLineSpacing + 2);

		// On a tall screen the list starts at mid-height, and the fields are centred in the space
		// above it.
		if (centerY > contentTop)
		{
			contentTop = centerY;
			contentY += (centerY - infoPanel.timerSprite.getHeight() - 2 - fieldsHeight) / 2;
		}

		infoFields = new Column[2];

		infoLabels = new String[2];
		infoLabels[0] = GameCanvas.getText(51);

		infoFields[0] = new Column(null, GameScreen2.levelLabels[infoPanel.level], 0, contentY, 0, (byte) 0, 0, this);
		infoLabels[1] = GameCanvas.getText(40);

		contentY += Column.lozengeSprite.getHeight() + GameCanvas.boldLineSpacing + 2;
		infoFields[1] = new Column(null, String.valueOf(infoPanel.totalScore), 0, contentY, 0, (byte) 0, 0, this);


		for (int i = 0; i < infoFields.length; i++)
		{
			infoFields[i].setState((byte) 0);
		}

		initList(null, null, tags, true, contentTop, callback);
	}

	/**
	 * Wraps the text in a single column sized to the space between the title and the soft keys.
	 * Scrolling then moves by text lines: itemCount is the line count and visibleCount is lines
	 * per page.
	 */
	public void initMessage(String title, String text, GameScreen callback)
	{
		this.callback = callback;
		if (title != null)
		{
			this.title = new Column(null, title, 0, 4, 0, (byte) 0, 0, this);
			this.title.setState((byte) 0);

			listTop = Column.lozengeSprite.getHeight() + 8;
		}

		// listTop is added to, not reset, so without a title it builds on its earlier value.
		listTop += arrow.getHeight();
		listBottom = height - rightSoftKey.getHeight() - arrow.getHeight();

		visibleCount = 1;
		items = new Column[1];
		items[0] = new Column(null, text, 0, listTop + 4, 0, (byte) 1, listBottom - listTop - 8, this);
		visibleCount = items[0].linesPerPage;
		itemCount = items[0].lines.length;
		scrollStep = 1;
		state = STATE_OPENING;
		cursor = 0;
		scrollOffset = 0;
		layout = LAYOUT_INFO;
	}

	public void updateItems()
	{
		if (title != null)
		{
			title.update();
		}

		if (infoFields != null)
		{
			for (int i = 0; i < infoFields.length; i++)
			{
				infoFields[i].update();
			}
		}

		for (int i = 0; i < items.length; i++)
		{
			items[i].update();
		}
	}

	/**
	 * Per-frame state machine; it also reads and consumes key presses through game.consumePressed.
	 */
	public void update() throws Exception
	{
		if (state == STATE_OPENING)
		{
			// The menu becomes ACTIVE only after every item reports state 1; then the cursor item
			// is set to state 2.
			boolean ready = true;

			updateItems();
			for (int i = 0; i < items.length; i++)
			{
				if (items[i].state != 1)
				{
					ready = false;
				}
			}

			if (ready)
			{
				if (cursorEnabled)
				{
					items[cursor].setState((byte) 2);
				}

				state = STATE_ACTIVE;
			}

			needsRedraw = true;
		}
		else if (state == STATE_CLOSING)
		{
			// Only the items are checked for state 7 here; the title and the fields are not.
			boolean ready = true;
			for (int i = 0; i < items.length; i++)
			{
				if (items[i].state != 7)
				{
					ready = false;
				}
			}

			if (ready)
			{
				// On back, the previous screen is switched in before the callback runs; the
				// callback receives the cursor index and the first text line of that item.
				if (actionType == ACTION_BACK)
				{
					if (previousScreen != null)
					{
						game.setState(previousScreen);
						previousScreen = null;
					}

					if (previousDisplayable != null)
					{
						game.setDisplayable(previousDisplayable);
						previousDisplayable = null;
					}
				}

				if (callback != null)
				{
					callback.onMenuAction(this, cursor, items[cursor].lines[0], actionType);
				}

				state = STATE_CLOSED;
				// Returns before requestRepaint, so the frame that closes the menu does not call it.
				return;
			}
			else
			{
				updateItems();
				needsRedraw = true;
			}
		}
		else if (state == STATE_SELECTED)
		{
			// a selected list entry that does not close the menu is reported at once
			if (actionType != ACTION_BACK && layout != LAYOUT_INFO && (layout != LAYOUT_LIST || !enabledItems[cursor]))
			{
				// Since layout is only LIST or INFO, this branch runs only for a select on a
				// disabled list item: it is reported, and the soft keys are released without
				// closing.
				if (callback != null)
				{
					callback.onMenuAction(this, cursor, items[cursor].lines[0], actionType);
				}

				leftSoftKey.setFrame(0);
				rightSoftKey.setFrame(0);
				softKeysChanged = true;
				state = STATE_ACTIVE;
			}
			else
			{
				// The pressed soft key stays shown for holdCount frames; then every entry is set
				// to state 6 and closing begins.
				holdCount--;
				if (holdCount <= 0)
				{
					if (title != null)
					{
						title.setState((byte) 6);
					}

					if (infoFields != null)
					{
						for (int i = 0; i < infoFields.length; i++)
						{
							infoFields[i].setState((byte) 6);
						}
					}

					for (int i = 0; i < items.length; i++)
					{
						items[i].setState((byte) 6);
					}

					state = STATE_CLOSING;

					leftSoftKey.setFrame(0);
					rightSoftKey.setFrame(0);
					softKeysChanged = true;

					needsRedraw = true;
				}
			}
		}
		else
		{
			if (game.consumePressed(1))
			{
				if (cursorEnabled)
				{
					items[cursor].setState((byte) 1);
					cursor--;
					// Going back from the first item wraps to the last one and scrolls to the last
					// page; for example, 12 items with 5 visible give scrollOffset 7.
					if (cursor < 0)
					{
						cursor = items.length - 1;
						if (items.length > visibleCount)
						{
							scrollOffset = items.length - visibleCount;
							if (scrollOffset < 0)
							{
								scrollOffset = 0;
							}
							scrollChanged = true;
						}
					}
					else
					{
						// Scrolls just enough to keep the cursor in view.
						if (cursor < scrollOffset)
						{
							scrollOffset = cursor;
							scrollChanged = true;
						}
					}
					items[cursor].setState((byte) 2);
				}
				else
				{
					// Without a cursor, this moves the window back by scrollStep, stopping at 0.
					if (scrollOffset > 0)
					{
						scrollOffset -= scrollStep;
						if (scrollOffset < 0)
						{
							scrollOffset = 0;
						}

						scrollChanged = true;
					}
				}
			}
			else
			{
				if (game.consumePressed(2))
				{
					if (cursorEnabled)
					{
						items[cursor].setState((byte) 1);
						cursor++;
						if (cursor >= items.length)
						{
							cursor = 0;
							if (items.length > visibleCount)
							{
								scrollOffset = 0;
								scrollChanged = true;
							}
						}
						else
						{
							// Example: 5 visible rows at offset 0, and the cursor moves to 5, so
							// the offset becomes 1 and the cursor sits on the bottom row.
							if (cursor >= scrollOffset + visibleCount)
							{
								scrollOffset = cursor - visibleCount + 1;
								scrollChanged = true;
							}
						}
						items[cursor].setState((byte) 2);
					}
					else
					{
						// Example: 12 lines, 5 visible, step 1; scrolling stops at offset 7, and
						// the clamp keeps a larger step from overshooting.
						if (scrollOffset + visibleCount < itemCount)
						{
							scrollOffset += scrollStep;
							if (scrollOffset + visibleCount > itemCount)
							{
								scrollOffset = itemCount - visibleCount;
							}

							scrollChanged = true;
						}
					}
				}
				else
				{
					// Either key code acts as select, but only while the select key is shown;
					// clearActions drops other pending input, and the item moves to state 3.
					if (game.consumePressed(16) || game.consumePressed(1024))
					{
						if (softKeys[0])
						{
							game.clearActions();

							leftSoftKey.setFrame(1);
							softKeysChanged = true;
							if (cursorEnabled)
							{
								items[cursor].setState((byte) 3);
							}
							state = STATE_SELECTED;

							holdCount = 4;
							actionType = ACTION_SELECT;
						}
					}
					else
					{
						if (game.consumePressed(2048))
						{
							if (softKeys[1])
							{
								game.clearActions();
								rightSoftKey.setFrame(1);
								softKeysChanged = true;
								state = STATE_SELECTED;
								holdCount = 4;
								actionType = ACTION_BACK;
							}
						}
					}
				}
			}

			// In message layout the text column's first line follows scrollOffset.
			if (layout == LAYOUT_INFO)
			{
				if (items[0].firstLine != scrollOffset)
				{
					scrollChanged = true;
					items[0].firstLine = scrollOffset;
				}
			}
		}

		// Reached on every frame except the one that closes the menu.
		game.requestRepaint();
	}

	/**
	 * A full redraw repaints the background, the title, the info panel and the fields. Otherwise
	 * only the list area is cleared, and only when it scrolled.
	 */
	public void paint(Graphics g)
	{
		int y;
		int itemIndex;

		if (needsRedraw)
		{
			background.draw(g, 0, 0);
			if (title != null)
			{
				title.render(g);
			}

			if (infoPanel != null)
			{
				infoPanel.drawOptions(g, 0);
			}

			if (infoFields != null)
			{
				for (int i = 0; i < infoFields.length; i++)
				{
					// Field labels appear only while the menu is ACTIVE or SELECTED, drawn above
					// each field by the font ascent plus 2.
					if (state == STATE_ACTIVE || state == STATE_SELECTED)
					{
						g.setFont(GameCanvas.boldFont);
						GameCanvas.drawShadowedString(g, infoLabels[i], centerX, infoFields[i].y - GameCanvas.boldFontAscent - 2, Graphics.HCENTER | Graphics.TOP);
					}

					infoFields[i].render(g);
				}
			}
		}
		else
		{
			if (scrollChanged)
			{
				// The clip covers the rows plus one arrow height above and below, so the arrows
				// are also wiped; the clip is then reset to the full screen.
				g.setClip(0, listTop - arrow.getHeight(), width, listBottom - listTop + arrow.getHeight() * 2);
				background.draw(g, 0, 0);
				g.setClip(0, 0, width, height);
			}
		}

		if (layout == LAYOUT_LIST)
		{
			// Rows start one gap below listTop and move down by each item's labelHeight plus the
			// gap; positions are set every frame because scrolling changes which item fills a row.
			y = listTop + itemGap;
			for (int i = 0; i < visibleCount; i++)
			{
				itemIndex = i + scrollOffset;
				if (itemIndex >= items.length)
				{
					break;
				}

				if (needsRedraw || scrollChanged)
				{
					items[itemIndex].dirty = true;
				}

				items[itemIndex].setPosition(0, y);
				items[itemIndex].render(g);

				y += items[itemIndex].labelHeight + itemGap;
			}
		}
		else
		{
			if (needsRedraw || scrollChanged)
			{
				items[0].dirty = true;
			}

			items[0].render(g);
		}

		if (needsRedraw || scrollChanged)
		{
			if (state == STATE_ACTIVE)
			{
				// Scroll arrows appear only while ACTIVE: the up arrow when rows are hidden above,
				// the down arrow when more remain below.
				if (scrollOffset > 0)
				{
					arrow.paintFrame(g, 0, (width - arrow.getWidth()) / 2, listTop - arrow.getHeight());
				}

				if (scrollOffset + visibleCount < itemCount)
				{
					arrow.paintFrame(g, 1, (width - arrow.getWidth()) / 2, listBottom);
				}
			}
		}

		if (needsRedraw || softKeysChanged || scrollChanged)
		{
			// Soft keys are hidden while opening and closing; both sit at the bottom, placed using
			// the select key's height.
			if (state != STATE_OPENING && state != STATE_CLOSING)
			{
				if (softKeys[0])
				{
					leftSoftKey.paint(g, 0, height - leftSoftKey.getHeight());
				}

				if (softKeys[1])
				{
					rightSoftKey.paint(g, width - rightSoftKey.getWidth(), height - leftSoftKey.getHeight());
				}
			}
		}

		// Clearing the flags means the next frame redraws only what update marks.
		needsRedraw = false;
		scrollChanged = false;
		softKeysChanged = false;
	}
}
