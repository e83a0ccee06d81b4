/*
 * Plays rounds of the quiz through GameScreen2. play selects item 0 of the main menu,
 * waitForQuestion waits until the screen is current and asking, and answer moves the cursor and
 * presses the left soft key, whose action 1024 update takes as a pick just like select. The tests
 * cover a right answer leading to the info menu and the next tier, a wrong answer, time running
 * out, the lifeline, winning the last level and stopping between questions, then the drawing of an
 * answer row and wrapText.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RoundTest extends MidletTest
{
	/**
	 * Picks play in the main menu and waits for the first question to take keys.
	 */
	private GameScreen2 play() throws Exception
	{
		choose(waitForMenu(), 0);
		waitFor(() -> game.currentState instanceof GameScreen2);
		return (GameScreen2) game.currentState;
	}

	private void waitForQuestion(GameScreen2 round) throws Exception
	{
		waitFor(() -> game.currentState == round && round.phase == GameScreen2.PHASE_ASKING);
	}

	private void answer(GameScreen2 round, int slot) throws Exception
	{
		moveCursor(() -> round.cursor, slot);
		press(SOFT_LEFT);
	}

	@Test
	public void rightAnswerRaisesLevelAndScore() throws Exception
	{
		GameScreen2 round = play();
		waitForQuestion(round);
		assertEquals(0, round.puzzle.tier);
		// askQuestion shuffles the order but keeps values[0], the right answer, at rightSlot.
		assertEquals(round.puzzle.values[0], round.answers[round.rightSlot].lines[0]);
		answer(round, round.rightSlot);
		MenuScreen info = waitForMenu();
		assertSame(round, info.infoPanel);
		// finish raises the level before it opens the info menu, so the panel shows the next
		// level's label.
		assertEquals(1, round.level);
		assertEquals(round.puzzle.price, round.totalScore);
		assertEquals(GameScreen2.levelLabels[1], info.infoFields[0].lines[0]);
		assertEquals(String.valueOf(round.puzzle.price), info.infoFields[1].lines[0]);

		// go on: the next question is of the next tier
		press(SELECT);
		waitForQuestion(round);
		assertEquals(1, round.puzzle.tier);
	}

	@Test
	public void wrongAnswerEndsTheGame() throws Exception
	{
		GameScreen2 round = play();
		waitForQuestion(round);
		// (rightSlot + 1) % 4 is always a wrong slot, e.g. rightSlot 3 gives 0.
		answer(round, (round.rightSlot + 1) % 4);
		MenuScreen message = waitForMenu();
		// No answer was right, so the score in the message is "0".
		assertEquals(GameCanvas.formatText(14, new String[] { round.puzzle.values[0], "0" }), messageText(message));
		press(SOFT_RIGHT);
		// Leaving the message returns to the round, whose update in PHASE_MENU opens a new main
		// menu.
		waitFor(() -> game.currentState == round.mainMenu);
	}

	@Test
	public void timeRunningOutEndsTheGame() throws Exception
	{
		GameScreen2 round = play();
		waitForQuestion(round);
		// Three ticks are left; at 0 update sets picked to -1 and reveals, and finish then picks
		// text 15.
		round.timeLeft = 3;
		MenuScreen message = waitForMenu();
		assertEquals(GameCanvas.formatTextWith(15, "0"), messageText(message));
	}

	@Test
	public void lifelineRemovesTwoWrongAnswersOnce() throws Exception
	{
		GameScreen2 round = play();
		waitForQuestion(round);
		// Key 0 maps to action 32, which calls useLifeline while the lifeline is unused.
		press(Canvas.KEY_NUM0);
		waitFor(() -> round.lifelineUsed);
		waitFor(() -> removed(round) == 2);
		// The right answer is never removed, and the cursor is moved off any removed one.
		assertTrue(round.answers[round.rightSlot].state != 7);
		assertTrue(round.answers[round.cursor].state != 7);
		assertEquals(GameScreen2.LIFELINE_USED_COLOR, round.lifeline.highlightColor);

		// A second press is ignored once lifelineUsed is set, so the count stays 2 and the round
		// goes on.
		press(Canvas.KEY_NUM0);
		Thread.sleep(300);
		assertEquals(2, removed(round));
		assertEquals(GameScreen2.PHASE_ASKING, round.phase);
	}

	private static int removed(GameScreen2 round)
	{
		int count = 0;
		for (int i = 0; i < 4; i++)
		{
			// State 7 marks an answer the lifeline removed.
			if (round.answers[i].state == 7)
			{
				count++;
			}
		}

		return count;
	}

	@Test
	public void lastLevelWins() throws Exception
	{
		GameScreen2 round = play();
		// still in the intro, before the question is drawn
		assertEquals(GameScreen2.PHASE_INTRO, round.phase);
		// Set during the intro, so askQuestion draws from the last tier, and a right answer then
		// ends the game with text 16 instead of the info menu.
		round.level = GameScreen2.LEVEL_COUNT - 1;
		waitForQuestion(round);
		assertEquals(GameScreen2.LEVEL_COUNT - 1, round.puzzle.tier);
		answer(round, round.rightSlot);
		MenuScreen message = waitForMenu();
		assertEquals(GameCanvas.formatTextWith(16, String.valueOf(round.puzzle.price)), messageText(message));
	}

	@Test
	public void stoppingKeepsTheScore() throws Exception
	{
		GameScreen2 round = play();
		waitForQuestion(round);
		answer(round, round.rightSlot);
		// Info item 1 ends the game with text 17 and the score earned so far.
		choose(waitForMenu(), 1);
		waitFor(() -> round.phase == GameScreen2.PHASE_MENU);
		MenuScreen message = waitForMenu();
		assertEquals(GameCanvas.formatTextWith(17, String.valueOf(round.puzzle.price)), messageText(message));
	}

	@Test
	public void answerRowDrawsTheSameWhereverItStands() throws Exception
	{
		Column row = new Column("A", "Green", 0, 0, 1, (byte) 0, 0, null);
		row.setState((byte) 1);
		int[] atZero = drawRow(row, 0);
		int[] atForty = drawRow(row, 40);
		// The image is 40 pixels wider than the row, so both placements fit and each pixel at x is
		// compared with x + 40.
		int width = row.labelWidth + 40;
		for (int y = 0; y < row.labelHeight; y++)
		{
			for (int x = 0; x < row.labelWidth; x++)
			{
				assertEquals(atZero[y * width + x], atForty[y * width + x + 40]);
			}
		}
	}

	private int[] drawRow(Column row, int x)
	{
		Image image = Image.createImage(row.labelWidth + 40, row.labelHeight);
		row.setPosition(x, 0);
		row.dirty = true;
		row.render(image.getGraphics());
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return pixels;
	}

	@Test
	public void wrapTextFitsTheWidth() throws Exception
	{
		javax.microedition.lcdui.Font font = GameCanvas.smallFont;
		// The width fits "aaa bbb" exactly, so "ccc" has to start a second line.
		int width = font.stringWidth("aaa bbb");
		assertArrayEquals(new String[] { "aaa bbb", "ccc" }, GameScreen2.wrapText("aaa bbb ccc", width, font));
		// A word wider than the width stands alone on its line rather than being cut.
		assertArrayEquals(new String[] { "a", "longerthanthewidth", "b" }, GameScreen2.wrapText("a longerthanthewidth b", font.stringWidth("a b"), font));
		assertArrayEquals(new String[] { "word" }, GameScreen2.wrapText("word", width, font));
		// The help text, wrapped at 100 pixels, must give no line wider than that.
		String[] lines = GameScreen2.wrapText(GameCanvas.getText(10), 100, font);
		for (int i = 0; i < lines.length; i++)
		{
			assertTrue(font.stringWidth(lines[i]) <= 100);
		}
	}
}
