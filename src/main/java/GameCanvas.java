/*
 * Runs the game. The constructor loads texts, reads the screen size and starts the thread whose
 * run loads the resource pack, installs the first screen and ticks the current GameScreen about
 * every 60 ms. Key events become action bits in two masks: held bits are cleared on release,
 * pending bits are cleared when consumed. paint shows a loading or paused message, or hands the
 * Graphics to the screen once per repaint request. Static helpers cover record stores, MIDI
 * playback, pack lookup and indexed text with %U substitution, and they share the static state set
 * up by the constructor and run.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Indexed by a Column sprite frame. Column uses index 2 as the full height when it scales
	 * bars.
	 */
	public static final byte[] barHeights = { 3, 7, 11, 11, 11, 11 };

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int smallFontAscent = smallFont.getBaselinePosition();
	public static final int smallLineSpacing = smallFontAscent + 2;

	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final int boldFontAscent = boldFont.getBaselinePosition();
	public static final int boldLineSpacing = boldFontAscent + 2;

	public static int layoutWidth;
	public static int layoutHeight;
	public static int halfWidth;
	public static int halfHeight;

	public Display display;

	private boolean running = true;
	public boolean paused;

	public GameScreen currentState;

	public static int screenWidth;
	public static int screenHeight;

	/**
	 * A tap that is pressed and released between two updates still leaves its bit in
	 * pendingActions until consumePressed clears it.
	 */
	public int heldActions;
	public int pendingActions;

	private static Random random = new Random(System.currentTimeMillis());

	public static boolean[] soundEnabled = { true };

	public static String[] titleText;

	public static GameMidlet app;

	public boolean loading = true;
	public boolean switchingDisplay = false;
	/**
	 * This is a track that run restarts on its next tick; -1 means none.
	 */
	public static int pendingMusic = -1;
	public static int musicTimer;
	public boolean needsRepaint;

	public static final String[] musicNames = { "theme", "bg_0", "bg_1", "start_game", "lets_play", "correct_answer", "incorrect_answer", "lifeline", "win" };
	public static final byte[] musicFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private static boolean[] musicAvailable = new boolean[musicNames.length];
	public static Player player;
	public static int playingTrack = -1;
	/**
	 * The value -1 means loop forever, since startTrack turns 0 into -1. Only such tracks are
	 * queued again when the app is hidden.
	 */
	public static int playerLoops;

	public static byte[][] pakEntries;
	public static String[] pakNames;

	public static String[] texts;

	/**
	 * Texts must load before getText(23). The thread starts last, so run sees the sizes and
	 * display already set.
	 */
	public GameCanvas(GameMidlet app) {
		try {
			setFullScreenMode(true);

			GameCanvas.app = app;
			
			loadTexts("/lang.dat");

			titleText = new String[] { getText(23) };

			screenWidth = getWidth();
			screenHeight = getHeight();
			
			layoutWidth = screenWidth;
			layoutHeight = screenHeight;
			
			halfWidth = layoutWidth >> 1;
			halfHeight = layoutHeight >> 1;

			display = Display.getDisplay(app);
			display.setCurrent(this);

			new Thread(this).start();
		} catch (Exception e) {
			e.printStackTrace();
			showFatalError(e.toString());
		}
	}

	/**
	 * The MIDlet is paused (the emulator's window minimised): pause as an unexpected hide does.
	 */
	public void onPause() {
		hideNotify();
		repaint();
	}

	/**
	 * Star ended the pause: the current screen is drawn whole again.
	 */
	public void onResume() {
		currentState.reset();
	}

	public void onStart() {
	}

	public static void setRandomSeed(long seed) {
		random.setSeed(seed);
	}

	/**
	 * The result lies in 0 to maxValue - 1, because the remainder's size is below maxValue.
	 * Example: nextInt -7 and max 5 give -2, then 2.
	 */
	public static int randomInt(int maxValue) {
		return Math.abs(random.nextInt() % maxValue);
	}

	public static int nextRandom() {
		return random.nextInt();
	}

	public static void setColor(Graphics g, int color) {
		g.setColor(color);
	}

	public static void deleteRecordStore(String storeName) {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) {
		}
	}

	/**
	 * The store is deleted first, so the data ends up as record id 1. setRecord is reached only if
	 * the delete failed and the store still holds records.
	 */
	public static void saveRecord(String storeName, byte[] data) throws Exception {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) {
		}

		RecordStore rs = RecordStore.openRecordStore(storeName, true);

		try {
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * Opening with create set to false throws if the store does not exist.
	 */
	public static byte[] loadRecord(String storeName) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(storeName, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	public static byte[] loadRecordAt(String storeName, int index) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(storeName, false);
		byte[] data = rs.getRecord(index + 1);
		rs.closeRecordStore();
		return data;
	}

	/**
	 * Example: a store holding 1 record and index 3 gets empty records 2 and 3, then the data as
	 * record 4, which is index + 1.
	 */
	public static void saveRecordAt(String storeName, int index, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(storeName, true);

		try {
			int slot = rs.getNumRecords();

			if (slot <= index) {
				// pad with empty records so the data lands at record id index + 1
				while (slot < index) {
					rs.addRecord(null, 0, 0);
					slot++;
				}

				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(index + 1, data, 0, data.length);
			}
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * Black is drawn one pixel down and right, with white on top. The Graphics colour is left
	 * white.
	 */
	public static void drawShadowedString(Graphics g, String text, int x, int y, int anchor) {
		g.setColor(0);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, anchor);
	}

	public static void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.drawString(text, x, y, anchor);
	}

	/**
	 * The flag tells hideNotify that this hide is a display switch and not a pause.
	 */
	public void setDisplayable(Displayable disp) {
		switchingDisplay = true;
		display.setCurrent(disp);
	}

	/**
	 * Setting the same screen does nothing. The old screen loses focus, and the new one is reset
	 * before it becomes current.
	 */
	public void setState(GameScreen state) {
		if (currentState != state) {
			if (currentState != null) {
				currentState.setFocused(false);
			}

			state.reset();
			currentState = state;
		}
	}

	public void showNotify() {
		switchingDisplay = false;
		heldActions = 0;

		if (currentState != null) {
			currentState.reset();
		}
	}

	/**
	 * On an unexpected hide, a looping track is queued to restart, music stops and the game
	 * pauses. Keys held when the app is hidden are dropped.
	 */
	public void hideNotify() {
		heldActions = 0;

		if (currentState != null) {
			if (!switchingDisplay) {
				if (player != null) {
					if (soundEnabled[0]) {
						if (playerLoops == -1) {
							pendingMusic = playingTrack;
							musicTimer = 0;
						}
					}
				}

				stopMusic();
				paused = true;
			}

			currentState.setFocused(!switchingDisplay);
		}

		switchingDisplay = false;
	}

	/**
	 * serviceRepaints blocks until paint has run. needsRepaint makes paint forward to the screen
	 * once per request, not on system-driven repaints.
	 */
	public void requestRepaint() {
		needsRepaint = true;
		repaint();
		serviceRepaints();
	}

	public void paint(Graphics g) {
		if (loading) {
			g.setFont(boldFont);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFF);
			// Parsed as (screenHeight - ascent) >> 1. Example: height 320 and ascent 14 give y 153.
			g.drawString(getText(39), screenWidth >> 1, screenHeight - boldFontAscent >> 1, Graphics.HCENTER | Graphics.TOP);
		} else if (paused) {
			g.setFont(boldFont);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFF);
			g.drawString(getText(42), screenWidth >> 1, screenHeight - boldFontAscent >> 1, Graphics.HCENTER | Graphics.TOP);
		} else if (running) {
			if (needsRepaint) {
				needsRepaint = false;
				currentState.paint(g);
			}
		}
	}

	// Maps key codes to the game's own action bit flags.
	public int getGameAction(int keyCode) {
		// Number keys map to the same bits as the direction and fire fallbacks: 2, 8, 4, 6 and 5
		// give 1, 2, 4, 8 and 16.
		switch (keyCode) {
			case -4:
				return 2048;
			case -1:
				return 1024;
			case KEY_STAR:
				return 4096;
			case KEY_NUM0:
				return 32;
			case KEY_NUM1:
				return 64;
			case KEY_NUM2:
				return 1;
			case KEY_NUM3:
				return 128;
			case KEY_NUM4:
				return 4;
			case KEY_NUM5:
				return 16;
			case KEY_NUM6:
				return 8;
			case KEY_NUM7:
				return 256;
			case KEY_NUM8:
				return 2;
			case KEY_NUM9:
				return 512;
			default:
				switch (super.getGameAction(keyCode)) {
				case UP:
					keyCode = 1;
					break;
				case DOWN:
					keyCode = 2;
					break;
				case LEFT:
					keyCode = 4;
					break;
				case RIGHT:
					keyCode = 8;
					break;
				case FIRE:
					keyCode = 16;
					break;
				default:
					// Keys with no game action get bit 8192.
					keyCode = 8192;
					break;
				}
				break;
		}

		return keyCode;
	}

	public void keyPressed(int keyCode) {
		// While paused, only star resumes the game. All other keys are swallowed.
		if (paused) {
			if (keyCode == KEY_STAR) {
				paused = false;
				onResume();
			}

			return;
		}

		int action = getGameAction(keyCode);
		pressAction(action);

		if (currentState != null) {
			// The screen gets both the raw key code and the mapped action bits.
			currentState.onKey(keyCode, action);
		}
	}

	/**
	 * The result is true if any bit of action was pending, and those bits are cleared, so each
	 * press is reported once.
	 */
	public boolean consumePressed(int action) {
		boolean pressed = (pendingActions & action) != 0;
		pendingActions &= ~action;
		return pressed;
	}

	public void keyReleased(int keyCode) {
		releaseAction(getGameAction(keyCode));
	}

	public void pressAction(int action) {
		heldActions |= action;
		pendingActions |= action;
	}

	public void releaseAction(int action) {
		heldActions &= ~action;
	}

	public void clearActions() {
		heldActions = 0;
		pendingActions = 0;
	}

	public boolean hasActions() {
		return heldActions != 0;
	}

	public void stopRunning() {
		running = false;
	}

	public void showFatalError(String desc) {
		stopRunning();
		Alert alert = new Alert("Fatal error!", desc, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(app).setCurrent(alert);
	}

	/**
	 * loading stays true until the first screen is installed, so paint shows the loading text
	 * meanwhile. The screen is only updated while the canvas is shown and not paused.
	 */
	public void run() {
		try {
			loadPak("/0.pak");
			checkMusicResources();

			GameScreen.game = this;
			setState(new GameScreen2());

			loading = false;

			while (running) {
				long startTime = System.currentTimeMillis();

				if (isShown()) {
					if (!paused) {
						if (pendingMusic != -1) {
							// Starting is retried each tick until the player reports STARTED. A
							// missing file or a disabled sound setting leaves player null, so the
							// track stays queued.
							startTrack(pendingMusic, 0);
							if (player != null) {
								if (player.getState() == Player.STARTED) {
									pendingMusic = -1;
								}
							}
						}

						currentState.update();
					}
				}

				int elapsedTime = (int) (System.currentTimeMillis() - startTime);
				// Each tick aims for 60 ms with at least 10 ms of sleep. Example: a 25 ms update
				// sleeps 35, and a 55 ms update sleeps 10.
				int delayMs = 60 - elapsedTime;

				if (delayMs < 10) {
					delayMs = 10;
				}

				if (delayMs > 0) {
					try {
						Thread.sleep(delayMs);
					} catch (Exception e) {
					}
				}
			}

			stopMusic();

			if (app != null) {
				app.notifyDestroyed();
				app.destroyApp(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showFatalError(e.toString());
		}
	}

	public static void playMusic(int index, int loops) {
		startTrack(index, loops);
	}

	public static void stopMusic() {
		try {
			if (player != null) {
				// Every musicFlags entry is 0, so any playing track is stopped and released.
				if (playingTrack != -1 && musicFlags[playingTrack] == 0) {
					player.deallocate();
					player.stop();
					player.close();
					player = null;
					playingTrack = -1;
				}
			}
		} catch (Exception e) {
		}
	}

	public void checkMusicResources() {
		for (int i = 0; i < musicNames.length; i++) {
			musicAvailable[i] = false;

			try {
				InputStream in = app.getClass().getResourceAsStream("/" + musicNames[i] + ".mid");

				if (in != null) {
					musicAvailable[i] = true;
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A track with no .mid resource is ignored, and the current player is kept. Otherwise the
	 * current player is closed first, so only one player exists at a time. Errors are swallowed.
	 */
	public static void startTrack(int index, int loops) {
		try {
			if (!musicAvailable[index]) {
				return;
			}

			if (player != null) {
				player.deallocate();
				player.stop();
				player.close();
				player = null;
				playingTrack = -1;
			}

			if (musicFlags[index] == 0) {
				if (soundEnabled[0]) {
					player = Manager.createPlayer(app.getClass().getResourceAsStream("/" + musicNames[index] + ".mid"), "audio/midi");
					playerLoops = loops;

					if (playerLoops == 0) {
						playerLoops = -1;
					}

					player.setLoopCount(playerLoops);
					player.start();
					playingTrack = index;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The header holds a short header size and a short count, then for each entry a UTF name, an
	 * int offset and a short size. Entry data is then read back to back in table order. The null
	 * check on pakNames makes it load only once.
	 */
	public static void loadPak(String file) throws Exception {
		if (pakNames == null) {
			DataInputStream dis = new DataInputStream(app.getClass().getResourceAsStream(file));

			short headerSize = dis.readShort();
			short count = dis.readShort();

			pakNames = new String[count];

			int[] offsets = new int[count];
			int[] sizes = new int[count];

			for (int i = 0; i < count; i++) {
				pakNames[i] = dis.readUTF();
				offsets[i] = dis.readInt() + headerSize;
				sizes[i] = dis.readShort();
			}

			pakEntries = new byte[sizes.length][];

			for (int i = 0; i < sizes.length; i++) {
				pakEntries[i] = new byte[sizes[i]];
				dis.readFully(pakEntries[i]);
			}

			dis.close();
		}
	}

	/**
	 * Returns the pack's own array for the first exact name match. The result is null when the
	 * pack is not loaded or the name is absent.
	 */
	public static byte[] getResourceBytes(String name) throws Exception {
		byte[] data = null;

		if (pakNames != null) {
			for (int i = 0; i < pakNames.length; i++) {
				if (pakNames[i].equals(name)) {
					data = pakEntries[i];
					break;
				}
			}
		}

		return data;
	}

	public static InputStream getResourceStream(String name) throws Exception {
		return new ByteArrayInputStream(getResourceBytes(name));
	}

	/**
	 * The file holds an int count followed by that many UTF strings.
	 */
	public static int loadTexts(String file) throws Exception {
		texts = null;
		DataInputStream dis = new DataInputStream(app.getClass().getResourceAsStream(file));
		texts = new String[dis.readInt()];

		for (int i = 0; i < texts.length; i++) {
			texts[i] = dis.readUTF();
		}

		dis.close();
		return texts.length;
	}

	/**
	 * An index past the end gives a placeholder string instead of throwing.
	 */
	public static String getText(int index) {
		if (index < texts.length) {
			return texts[index];
		} else {
			return "No text: " + index;
		}
	}

	/**
	 * Each argument replaces the first %U still left, in order. Example: "%U of %U" with "3" and
	 * "5" gives "3 of 5".
	 */
	public static String formatText(int index, String[] args) {
		String text = getText(index);

		if (args.length == 1) {
			text = replaceToken(text, "%U", args[0]);
		} else {
			for (int i = 0; i < args.length; i++) {
				text = replaceToken(text, "%U", args[i]);
			}
		}

		return text;
	}

	public static String formatTextWith(int index, String arg) {
		String text = getText(index);
		return replaceToken(text, "%U", arg);
	}

	/**
	 * Only the first occurrence is replaced. Example: "Win %U now" with value "5" gives "Win 5
	 * now".
	 */
	public static String replaceToken(String text, String token, String value) {
		String replaced = "";
		String right = "";

		int index = text.indexOf(token);

		if (index >= 0) {
			replaced = text.substring(0, index);
			right = text.substring(index + token.length());
			replaced = replaced + value + right;
		} else {
			replaced = text;
		}

		return replaced;
	}
}
