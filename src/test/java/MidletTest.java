import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator inside the test's JVM, on the device of stubs/, and drives it
 * through GameCanvas.keyPressed with that device's key codes.
 */
public abstract class MidletTest
{
	public static final int SOFT_LEFT = -1;
	public static final int SOFT_RIGHT = -4;
	public static final int UP = -59;
	public static final int DOWN = -60;
	public static final int SELECT = -26;

	protected GameCanvas game;

	@Before
	public void startMidlet() throws Exception
	{
		// GameMidlet builds its canvas only once a process, as startApp runs again on resume.
		Field midletGame = GameMidlet.class.getDeclaredField("game");
		// The field is private, so reflection clears it.
		midletGame.setAccessible(true);
		midletGame.set(null, null);
		// Cleared so the wait below sees the canvas of this launch, not one left from an earlier
		// test.
		GameScreen.game = null;
		// Records are kept in memory, and the device comes from the device system property.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--device", System.getProperty("device"), "GameMidlet" });
		waitFor(() -> GameScreen.game != null);
		game = GameScreen.game;
		waitForMenu();
	}

	@After
	public void stopMidlet() throws Exception
	{
		if (game != null)
		{
			game.stopRunning();
			waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
		}
	}

	protected void waitFor(BooleanSupplier condition) throws Exception
	{
		// A condition not met within 10 seconds fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out");
			}

			Thread.sleep(5);
		}
	}

	/**
	 * Waits until a menu is current and takes keys.
	 */
	protected MenuScreen waitForMenu() throws Exception
	{
		waitFor(() -> game.currentState instanceof MenuScreen && ((MenuScreen) game.currentState).state == MenuScreen.STATE_ACTIVE);
		return (MenuScreen) game.currentState;
	}

	protected void press(int keyCode)
	{
		// Press and release, so no action is left held.
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
	}

	/**
	 * Presses down until cursor reads target.
	 */
	protected void moveCursor(IntSupplier cursor, int target) throws Exception
	{
		while (cursor.getAsInt() != target)
		{
			int from = cursor.getAsInt();
			press(DOWN);
			// Waits for each step, so presses are not lost or merged.
			waitFor(() -> cursor.getAsInt() != from);
		}
	}

	protected void choose(MenuScreen menu, int item) throws Exception
	{
		moveCursor(() -> menu.cursor, item);
		press(SELECT);
	}

	/**
	 * The text of a message, its wrapped lines joined again.
	 */
	protected static String messageText(MenuScreen message)
	{
		StringBuffer text = new StringBuffer();
		String[] lines = message.items[0].lines;
		for (int i = 0; i < lines.length; i++)
		{
			// Single spaces, matching the text only where it had single spaces between words.
			text.append(i == 0 ? "" : " ").append(lines[i]);
		}

		return text.toString();
	}
}
