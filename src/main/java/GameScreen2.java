import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The quiz itself: loads what the menus share, opens the main menu and plays the round, one
 * question a ladder level. While a game runs it is also the info panel of the menu shown between
 * questions.
 */
public class GameScreen2 extends GameScreen
{
	/**
	 * Record holding one byte: nonzero means sound on. A missing or unreadable record leaves sound
	 * on.
	 */
	public static final String SETTINGS_STORE = "settings";
	/**
	 * Texts 0 to 4 of lang.dat are the level labels, 5 to 9 the main menu items, 10 and 11 the help
	 * and about texts, 12 and 13 the info menu items, 14 to 17 the end texts and 18 their title.
	 */
	public static final int LEVEL_COUNT = 5;
	/**
	 * Update ticks a question may wait: 30 seconds at 60 ms a tick.
	 */
	public static final int TIME_TICKS = 500;
	/**
	 * A game opens with start_game for INTRO_TICKS, then lets_play for INTRO_TICKS.
	 */
	public static final int INTRO_TICKS = 20;
	/**
	 * Update ticks the chosen answer stays marked before the right one is revealed.
	 */
	public static final int PICK_TICKS = 15;
	/**
	 * The right answer flashes until HOLD_TICKS are left, then stays lit.
	 */
	public static final int REVEAL_TICKS = 36;
	public static final int HOLD_TICKS = 12;
	public static final int LIFELINE_COLOR = 0x2880B8;
	public static final int LIFELINE_USED_COLOR = 0x808080;
	/**
	 * update counts down delay in any phase after PHASE_ASKING, so new timed phases belong after
	 * it.
	 */
	public static final byte PHASE_MENU = 0;
	public static final byte PHASE_INTRO = 1;
	public static final byte PHASE_OPENING = 2;
	public static final byte PHASE_ASKING = 3;
	public static final byte PHASE_PICKED = 4;
	public static final byte PHASE_REVEAL = 5;

	/**
	 * Static and shared by every GameScreen2, so building a second screen refills them for all.
	 */
	public static String[] levelLabels;
	/**
	 * Loaded once a process; loadPuzzles skips reading when this is already set.
	 */
	public static Puzzle[] puzzles;

	public int level;
	public int totalScore;
	public Sprite timerSprite;
	public byte phase;
	public int delay;
	public int timeLeft;
	public int shownSeconds;
	public Puzzle puzzle;
	public int rightSlot;
	public int picked;
	public int cursor;
	public Column question;
	public Column[] answers;
	public Column lifeline;
	public boolean lifelineUsed;
	public MenuScreen mainMenu;
	public boolean needsRedraw;
	public boolean bandChanged;

	public GameScreen2() throws Exception
	{
		Column.loadAssets();
		MenuScreen.loadResources();
		MenuScreen.background = new Background("background.png");
		MenuScreen.leftSoftKey = new Sprite("softkey_left");
		MenuScreen.rightSoftKey = new Sprite("softkey_right");
		Column.glyphFont = new Sprite("glyph");
		timerSprite = new Sprite("timer");

		levelLabels = new String[LEVEL_COUNT];
		for (int i = 0; i < LEVEL_COUNT; i++)
		{
			levelLabels[i] = GameCanvas.getText(i);
		}

		loadPuzzles();

		try
		{
			GameCanvas.soundEnabled[0] = GameCanvas.loadRecord(SETTINGS_STORE)[0] != 0;
		}
		catch (Exception e)
		{
			// nothing saved yet
			GameCanvas.soundEnabled[0] = true;
		}

		// The lifeline box is as wide as the timer, so drawOptions can set it at the right edge
		// with the same 2 pixel margin the timer has on the left.
		lifeline = new Column(null, null, 0, 0, 0, (byte) 2, 0, this);
		lifeline.icon = new Background("lifeline.png");
		lifeline.labelWidth = timerSprite.getWidth();
		lifeline.setState((byte) 1);
	}

	/**
	 * The pak entry puzzles.dat holds an int count, then for each question its title and four
	 * answers as UTF strings and its price, tier and amount as ints.
	 */
	public static void loadPuzzles() throws Exception
	{
		// Guarded so a second GameScreen2 does not read the pak entry again.
		if (puzzles == null)
		{
			DataInputStream in = new DataInputStream(GameCanvas.getResourceStream("puzzles.dat"));
			puzzles = new Puzzle[in.readInt()];
			for (int i = 0; i < puzzles.length; i++)
			{
				// Argument order follows the entry's layout. The first answer read is the right
				// one: askQuestion and finish both treat values[0] as correct.
				puzzles[i] = new Puzzle(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readInt(), in.readInt(), in.readInt());
			}

			in.close();
		}
	}

	/**
	 * Breaks text at spaces into lines that fit width in font; a word wider than width stands
	 * alone on its line.
	 */
	public static String[] wrapText(String text, int width, Font font)
	{
		Vector lines = new Vector();
		String line = "";
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf(' ', start);
			if (end < 0)
			{
				end = text.length();
			}

			String word = text.substring(start, end);
			start = end + 1;
			// Runs of spaces, and leading or trailing spaces, give empty words, which are dropped.
			if (word.length() == 0)
			{
				continue;
			}

			// The first word of a line is placed without a width check, which is how an overlong
			// word gets a line to itself.
			if (line.length() == 0)
			{
				line = word;
			}
			else if (font.stringWidth(line + " " + word) <= width)
			{
				line = line + " " + word;
			}
			else
			{
				lines.addElement(line);
				line = word;
			}
		}

		// Empty or all-space text still yields one empty line, so callers always get at least one.
		if (line.length() > 0 || lines.size() == 0)
		{
			lines.addElement(line);
		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public void openMainMenu()
	{
		mainMenu = new MenuScreen();
		mainMenu.checkedStates = new boolean[5];
		mainMenu.initList(GameCanvas.titleText[0], null, new String[] { GameCanvas.getText(5), GameCanvas.getText(6), GameCanvas.getText(7), GameCanvas.getText(8), GameCanvas.getText(9) }, true, 0, this);
		// Sound is toggled in place, so the menu reports it at once instead of closing.
		mainMenu.enabledItems[1] = false;
		mainMenu.setItemChecked(1, GameCanvas.getText(6), GameCanvas.soundEnabled[0]);
		GameCanvas.startTrack(0, 0);
		game.setState(mainMenu);
	}

	public void showMessage(String title, String text, GameScreen previous)
	{
		MenuScreen message = new MenuScreen();
		message.initMessage(title, text, null);
		message.setPrevious(previous, null);
		game.setState(message);
	}

	/**
	 * Called by the main menu and by the info menu shown between questions.
	 */
	public void onMenuAction(MenuScreen menu, int id, String label, byte actionType) throws Exception
	{
		if (menu == mainMenu)
		{
			if (id == 0)
			{
				startGame();
			}
			else if (id == 1)
			{
				GameCanvas.soundEnabled[0] = !GameCanvas.soundEnabled[0];
				GameCanvas.saveRecord(SETTINGS_STORE, new byte[] { (byte) (GameCanvas.soundEnabled[0] ? 1 : 0) });
				menu.setItemChecked(1, GameCanvas.getText(6), GameCanvas.soundEnabled[0]);
				if (GameCanvas.soundEnabled[0])
				{
					GameCanvas.startTrack(0, 0);
				}
				else
				{
					GameCanvas.stopMusic();
				}
			}
			else if (id == 4)
			{
				game.stopRunning();
			}
			else
			{
				// help and about
				showMessage(GameCanvas.getText(5 + id), GameCanvas.getText(8 + id), mainMenu);
			}
		}
		else if (id == 0)
		{
			askQuestion();
		}
		else
		{
			endGame(GameCanvas.formatTextWith(17, String.valueOf(totalScore)));
		}
	}

	public void startGame()
	{
		level = 0;
		totalScore = 0;
		lifelineUsed = false;
		lifeline.highlightColor = LIFELINE_COLOR;
		// paint draws no question rows while this is null, so the intro shows only the background
		// and band.
		question = null;
		timeLeft = TIME_TICKS;
		updateTimer();
		GameCanvas.startTrack(3, 1);
		// 40 ticks of intro. update starts the second track when 20 are left and asks at 0.
		delay = INTRO_TICKS * 2;
		phase = PHASE_INTRO;
		game.setState(this);
	}

	/**
	 * Draws a question of the level's tier and lays it out with its answers shuffled.
	 */
	public void askQuestion()
	{
		int count = 0;
		for (int i = 0; i < puzzles.length; i++)
		{
			if (puzzles[i].tier == level)
			{
				count++;
			}
		}

		// Index among the questions of this tier. With 3 matches and 1 drawn, the second match is
		// taken.
		count = GameCanvas.randomInt(count);
		for (int i = 0; i < puzzles.length; i++)
		{
			if (puzzles[i].tier == level && count-- == 0)
			{
				puzzle = puzzles[i];
				break;
			}
		}

		int[] order = { 0, 1, 2, 3 };
		// Fisher-Yates shuffle. order[i] is the puzzle answer shown in slot i, so rightSlot is
		// wherever answer 0 lands.
		for (int i = 3; i > 0; i--)
		{
			int j = GameCanvas.randomInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}

		// Top of the four answer rows, stacked with 4 pixel gaps above the soft key bar. The
		// question fills the space from below the timer band to 4 pixels above them.
		int y = height - MenuScreen.leftSoftKey.getHeight() - 4 * (Column.lozengeSprite.getHeight() + 4);
		int top = timerSprite.getHeight() + 4;
		question = new Column(null, puzzle.title, 0, top, 0, (byte) 1, y - 4 - top, this);
		question.setState((byte) 0);
		answers = new Column[4];
		for (int i = 0; i < 4; i++)
		{
			answers[i] = new Column(String.valueOf((char) ('A' + i)), puzzle.values[order[i]], 0, y, 1, (byte) 0, 0, this);
			answers[i].setState((byte) 0);
			if (order[i] == 0)
			{
				rightSlot = i;
			}

			y += answers[i].labelHeight + 4;
		}

		// The cursor row is only highlighted once the question has finished opening.
		cursor = 0;
		timeLeft = TIME_TICKS;
		updateTimer();
		GameCanvas.startTrack(1 + GameCanvas.randomInt(2), 0);
		phase = PHASE_OPENING;
		needsRedraw = true;
		game.setState(this);
	}

	public void updateTimer()
	{
		// ticks to seconds, rounded up
		int seconds = (timeLeft * 60 + 999) / 1000;
		if (seconds != shownSeconds)
		{
			shownSeconds = seconds;
			// With 6 frames, 500 ticks give frame 5 and 1 tick gives frame 0. At 0 ticks, -1 / 500
			// truncates to 0.
			timerSprite.setFrame((timeLeft * timerSprite.getFrameCount() - 1) / TIME_TICKS);
			bandChanged = true;
		}
	}

	/**
	 * Moves the cursor by step (1 down, 3 up), wrapping and passing over removed answers.
	 */
	public void moveCursor(int step)
	{
		// Only a highlighted row goes back to normal; other states are kept.
		if (answers[cursor].state == 2)
		{
			answers[cursor].setState((byte) 1);
		}

		do
		{
			// Adding 3 wraps the same as stepping back one. The loop ends because the right answer
			// is never removed.
			cursor = (cursor + step) % 4;
		}
		while (answers[cursor].state == 7);

		answers[cursor].setState((byte) 2);
	}

	/**
	 * Removes two of the three wrong answers.
	 */
	public void useLifeline()
	{
		lifelineUsed = true;
		lifeline.highlightColor = LIFELINE_USED_COLOR;
		int kept = GameCanvas.randomInt(3);
		for (int i = 0; i < 4; i++)
		{
			// kept picks which of the three wrong slots survives. With rightSlot 1 and kept 2,
			// slots 0 and 2 are removed and slot 3 stays.
			if (i != rightSlot && kept-- != 0)
			{
				answers[i].setState((byte) 7);
			}
		}

		// The cursor may have stood on a removed answer.
		if (answers[cursor].state == 7)
		{
			moveCursor(1);
		}

		GameCanvas.startTrack(7, 1);
		needsRedraw = true;
	}

	/**
	 * Lights the right answer; picked is the slot chosen, or -1 when the time ran out.
	 */
	public void reveal()
	{
		answers[rightSlot].setState((byte) 4);
		// A timeout (picked -1) never equals rightSlot, so it plays the wrong-answer track.
		GameCanvas.startTrack(picked == rightSlot ? 5 : 6, 1);
		delay = REVEAL_TICKS;
		phase = PHASE_REVEAL;
	}

	public void finish()
	{
		if (picked == rightSlot)
		{
			totalScore += puzzle.price;
		}

		String score = String.valueOf(totalScore);
		// Tested before the wrong-answer case, because -1 also differs from rightSlot.
		if (picked < 0)
		{
			endGame(GameCanvas.formatTextWith(15, score));
		}
		else if (picked != rightSlot)
		{
			endGame(GameCanvas.formatText(14, new String[] { puzzle.values[0], score }));
		}
		else if (level == LEVEL_COUNT - 1)
		{
			GameCanvas.startTrack(8, 1);
			endGame(GameCanvas.formatTextWith(16, score));
		}
		else
		{
			// Raised before the info menu opens, so the panel shows the level about to be played.
			level++;
			MenuScreen info = new MenuScreen();
			info.initInfo(new String[] { GameCanvas.getText(12), GameCanvas.getText(13) }, this, this);
			game.setState(info);
		}
	}

	/**
	 * The message returns to this screen, which then opens the main menu.
	 */
	public void endGame(String text)
	{
		// The message returns to this screen, and update then sees PHASE_MENU.
		phase = PHASE_MENU;
		showMessage(GameCanvas.getText(18), text, this);
	}

	public void reset()
	{
		needsRedraw = true;
	}

	public void update() throws Exception
	{
		if (phase == PHASE_MENU)
		{
			openMainMenu();
			return;
		}

		if (phase == PHASE_INTRO)
		{
			delay--;
			if (delay == INTRO_TICKS)
			{
				GameCanvas.startTrack(4, 1);
			}
			else if (delay <= 0)
			{
				askQuestion();
			}
		}
		else
		{
			question.update();
			for (int i = 0; i < 4; i++)
			{
				answers[i].update();
			}

			if (phase == PHASE_OPENING)
			{
				// State 1 means the question has finished opening. Keys pressed during the opening
				// are dropped so they cannot answer.
				if (question.state == 1)
				{
					answers[cursor].setState((byte) 2);
					game.clearActions();
					phase = PHASE_ASKING;
				}
			}
			else if (phase == PHASE_ASKING)
			{
				// The clock runs first, so a timeout wins over a key pressed on the same tick. At
				// most one key is handled a tick.
				timeLeft--;
				updateTimer();
				if (timeLeft <= 0)
				{
					picked = -1;
					reveal();
				}
				else if (game.consumePressed(1))
				{
					moveCursor(3);
				}
				else if (game.consumePressed(2))
				{
					moveCursor(1);
				}
				else if (game.consumePressed(16) || game.consumePressed(1024))
				{
					picked = cursor;
					answers[cursor].setState((byte) 3);
					delay = PICK_TICKS;
					phase = PHASE_PICKED;
				}
				else if (game.consumePressed(32) && !lifelineUsed)
				{
					useLifeline();
				}
			}
			else
			{
				delay--;
				if (phase == PHASE_PICKED)
				{
					if (delay <= 0)
					{
						reveal();
					}
				}
				else if (delay == HOLD_TICKS)
				{
					answers[rightSlot].setState((byte) 5);
				}
				else if (delay <= 0)
				{
					finish();
				}
			}
		}

		game.requestRepaint();
	}

	/**
	 * The band at the top: the timer, whose frame and number show the time left, and the
	 * lifeline.
	 */
	public void drawOptions(Graphics g, int y)
	{
		timerSprite.paint(g, 2, y + 1);
		g.setFont(GameCanvas.boldFont);
		GameCanvas.drawShadowedString(g, String.valueOf(shownSeconds), 2 + timerSprite.getWidth() / 2, y + 1 + (timerSprite.getHeight() - GameCanvas.boldFontAscent) / 2, Graphics.HCENTER | Graphics.TOP);
		lifeline.setPosition(width - lifeline.labelWidth - 2, y + 1);
		// The band was just overpainted, so the lifeline must draw again even when unchanged.
		lifeline.dirty = true;
		lifeline.render(g);
	}

	public void paint(Graphics g)
	{
		if (needsRedraw)
		{
			MenuScreen.background.draw(g, 0, 0);
			MenuScreen.leftSoftKey.paint(g, 0, height - MenuScreen.leftSoftKey.getHeight());
			// The background covers the band, so the band is drawn again.
			bandChanged = true;
		}

		if (bandChanged)
		{
			drawOptions(g, 0);
		}

		if (question != null)
		{
			// After a full redraw every row paints over the fresh background. Otherwise only rows
			// that changed are drawn.
			question.dirty |= needsRedraw;
			question.render(g);
			for (int i = 0; i < 4; i++)
			{
				answers[i].dirty |= needsRedraw;
				answers[i].render(g);
			}
		}

		needsRedraw = false;
		bandChanged = false;
	}
}
