/*
 * Drives the running game through its main menu, each test starting from the active main menu that
 * MidletTest opens. The tests check the menu's items and cursor wrap, the sound toggle with its
 * saved record and how a new GameScreen2 reads it back, help and the right soft key, exit, pause,
 * the key-to-action bits, text formatting, record padding and pak sprite sheets. Keys go in
 * through press, and their effects are awaited with waitFor rather than asserted at once, because
 * the game applies them in its own later updates.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends MidletTest
{
	@Test
	public void startReachesTheMainMenu() throws Exception
	{
		MenuScreen menu = waitForMenu();
		assertEquals("Quiz Ladder", menu.title.lines[0]);
		assertEquals(5, menu.items.length);
		assertEquals("Sound on", menu.items[1].lines[0]);
		assertTrue(menu.callback instanceof GameScreen2);
	}

	@Test
	public void cursorWraps() throws Exception
	{
		MenuScreen menu = waitForMenu();
		press(UP);
		// State 2 marks the item under the cursor and 1 an item it left; up from item 0 wraps to
		// item 4, the last of the five.
		waitFor(() -> menu.cursor == 4);
		assertEquals(2, menu.items[4].state);
		assertEquals(1, menu.items[0].state);
		// From item 4 this key wraps the cursor back to item 0.
		press(Canvas.KEY_NUM8);
		waitFor(() -> menu.cursor == 0);
	}

	@Test
	public void soundTogglesIsSavedAndRead() throws Exception
	{
		MenuScreen menu = waitForMenu();
		// Item 1 is toggled in place by onMenuAction: it flips soundEnabled, saves one byte and
		// relabels the item.
		choose(menu, 1);
		waitFor(() -> "Sound off".equals(menu.items[1].lines[0]));
		assertFalse(GameCanvas.soundEnabled[0]);
		// The same menu is still current and active, so the toggle did not close it.
		assertSame(menu, waitForMenu());
		assertEquals(0, GameCanvas.loadRecord(GameScreen2.SETTINGS_STORE)[0]);

		// Forcing true first shows that the constructor really reads the saved 0 rather than
		// keeping the old value.
		GameCanvas.soundEnabled[0] = true;
		new GameScreen2();
		assertFalse(GameCanvas.soundEnabled[0]);

		// The cursor is still on item 1, so select toggles sound back on.
		press(SELECT);
		waitFor(() -> "Sound on".equals(menu.items[1].lines[0]));
		assertTrue(GameCanvas.soundEnabled[0]);
	}

	@Test
	public void helpOpensAndTheRightSoftKeyReturns() throws Exception
	{
		MenuScreen menu = waitForMenu();
		choose(menu, 2);
		// Waiting for the state to change first stops waitForMenu from returning the main menu,
		// which is still active at that moment.
		waitFor(() -> game.currentState != menu);
		MenuScreen help = waitForMenu();
		assertEquals("Help", help.title.lines[0]);
		// Item 2 shows text 8 + 2, the help text, and messageText joins its wrapped lines again.
		assertEquals(GameCanvas.getText(10), messageText(help));
		press(SOFT_RIGHT);
		waitFor(() -> game.currentState == menu);
	}

	@Test
	public void exitStopsTheLoop() throws Exception
	{
		MenuScreen menu = waitForMenu();
		press(UP);
		waitFor(() -> menu.cursor == 4);
		press(SELECT);
		// Item 4 calls stopRunning, after which the MIDlet is no longer current.
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
		int cursor = menu.cursor;
		// With the loop stopped, a key no longer moves the cursor.
		press(UP);
		Thread.sleep(300);
		assertEquals(cursor, menu.cursor);
	}

	@Test
	public void pauseWaitsForStar() throws Exception
	{
		MenuScreen menu = waitForMenu();
		// While paused, keys other than star are ignored, so down leaves the cursor at 0.
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
		assertTrue(game.paused);
		press(DOWN);
		Thread.sleep(300);
		assertEquals(0, menu.cursor);
		press(Canvas.KEY_STAR);
		assertFalse(game.paused);
		// drawn whole again: the menu opens anew
		assertEquals(MenuScreen.STATE_OPENING, menu.state);
		// The menu is reopening, so it takes keys again only once it is active.
		waitForMenu();
		press(DOWN);
		waitFor(() -> menu.cursor == 1);
	}

	@Test
	public void keysMapToActionBits() throws Exception
	{
		assertEquals(1024, game.getGameAction(SOFT_LEFT));
		assertEquals(2048, game.getGameAction(SOFT_RIGHT));
		assertEquals(4096, game.getGameAction(Canvas.KEY_STAR));
		assertEquals(32, game.getGameAction(Canvas.KEY_NUM0));
		assertEquals(1, game.getGameAction(Canvas.KEY_NUM2));
		assertEquals(1, game.getGameAction(UP));
		assertEquals(2, game.getGameAction(DOWN));
		assertEquals(16, game.getGameAction(SELECT));
		assertEquals(8192, game.getGameAction(Canvas.KEY_POUND));

		// 64 (key 1) is read by no screen, so only this test consumes it
		press(Canvas.KEY_NUM1);
		// press releases the key at once, so its held bit is clear, while the pressed bit stays
		// until consumed once.
		assertEquals(0, game.heldActions & 64);
		assertTrue(game.consumePressed(64));
		assertFalse(game.consumePressed(64));
	}

	@Test
	public void textsAndTokens() throws Exception
	{
		assertEquals("Level", GameCanvas.getText(51));
		// An index with no text gives this fallback, which carries the index.
		assertEquals("No text: 52", GameCanvas.getText(52));
		assertEquals("Wrong! The answer was Mars. You leave with 300 points.", GameCanvas.formatText(14, new String[] { "Mars", "300" }));
		// Text 15 uses only the first value; the "8" is left unused.
		assertEquals("Time is up! You leave with 7 points.", GameCanvas.formatText(15, new String[] { "7", "8" }));
		// Only the first occurrence of the token is replaced, and text without it comes back
		// unchanged.
		assertEquals("a x b %U", GameCanvas.replaceToken("a %U b %U", "%U", "x"));
		assertEquals("a b", GameCanvas.replaceToken("a b", "%U", "x"));
	}

	@Test
	public void saveRecordAtPadsWithEmptyRecords() throws Exception
	{
		// Saving at index 2 in an empty store creates records 0 and 1 as padding.
		GameCanvas.saveRecordAt("slots", 2, new byte[] { 7 });
		assertArrayEquals(new byte[] { 7 }, GameCanvas.loadRecordAt("slots", 2));
		byte[] padding = GameCanvas.loadRecordAt("slots", 1);
		assertTrue(padding == null || padding.length == 0);
		// Overwriting record 0 leaves record 2 as it was.
		GameCanvas.saveRecordAt("slots", 0, new byte[] { 5 });
		assertArrayEquals(new byte[] { 5 }, GameCanvas.loadRecordAt("slots", 0));
		assertArrayEquals(new byte[] { 7 }, GameCanvas.loadRecordAt("slots", 2));
	}

	@Test
	public void pakEntriesAndSpriteSheets() throws Exception
	{
		// A missing pak entry gives null, and Background fails on it with a NullPointerException.
		assertNull(GameCanvas.getResourceBytes("absent.png"));
		try
		{
			new Background("absent.png");
			fail();
		}
		catch (NullPointerException e)
		{
		}

		// the timer sheet is six 40x20 cells, one flat colour each, cut row by row
		Sprite timer = new Sprite("timer");
		assertEquals(6, timer.getFrameCount());
		Image image = Image.createImage(40, 20);
		Graphics g = image.getGraphics();
		int[] pixel = new int[1];
		// Frame 1 is checked at the bottom-right pixel of its cell and frame 5 at the top-left, so
		// each cell's colour is checked away from its neighbours.
		timer.paintFrame(g, 1, 0, 0);
		image.getRGB(pixel, 0, 1, 39, 19, 1, 1);
		assertEquals(0xD04000, pixel[0] & 0xFFFFFF);
		timer.paintFrame(g, 5, 0, 0);
		image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0x00A000, pixel[0] & 0xFFFFFF);
	}
}
