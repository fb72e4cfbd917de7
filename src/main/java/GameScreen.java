/*
 * Runs the whole screen flow of a MIDP game on a Nokia FullCanvas. A dedicated thread in run()
 * ticks at least every 75 ms: it turns the raw key bitmask into pressed and released edges, calls
 * the update routine for the current scene number, and repaints when that routine set needsRedraw.
 * changeScene resets sceneStep to 0, so each scene's update builds its labels and images on its
 * first tick, and drawScene draws nothing until then. Almost all state is static and shared by the
 * update and draw methods: menu and list BitmapFont arrays, header and footer labels, and the
 * record table, which saveParams persists in the "chap" record store. Scene 3 hands updates and
 * drawing to a GameView, and images are sliced from one cached resource file at a time.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Основной игровой экран: загрузка, меню, игровая логика и отрисовка */
public final class GameScreen extends FullCanvas implements Runnable, CommandListener
{
	/**
	 * Byte sizes of resource files d0, d1 and d2, indexed by the fileIndex passed to loadImage;
	 * they size the buffer each file is read into.
	 */
	private static final int[] imageSizes = { 124411, 4225, 1061 };
	/**
	 * pressedKeys and releasedKeys are per-frame edges: flags that went down or up since
	 * prevKeyState was last sampled. keyState is the currently held flags.
	 */
	private static int pressedKeys = 0;
	private static int releasedKeys = 0;
	private static int keyState = 0;
	private static int prevKeyState = 0;
	/**
	 * Flags released before any frame sampled them as held; the next sample keeps them in keyState
	 * for that one frame, then clears keyState.
	 */
	private static int pendingKeys = 0;
	/**
	 * While positive, keyPressed and keyRepeated ignore input; the run loop lowers it by one each
	 * frame.
	 */
	private static int keyLockTimer = 0;
	/**
	 * Current scene number, chosen in updateScene and drawScene; -1 ends the run loop. sceneStep
	 * is the scene's internal phase, and 0 means its setup has not run yet.
	 */
	private static int scene = 0;
	private static int sceneStep = 0;
	boolean paused = false;
	/**
	 * Set by any update that changed what is shown; the run loop clears it before each update and
	 * repaints only if it was set again.
	 */
	static boolean needsRedraw = false;
	private static String headerText = null;
	private static String footerText = null;
	/**
	 * True after the canvas was hidden; the pause overlay is drawn and the game waits for a key
	 * press in checkUnpause.
	 */
	static boolean hidden = false;
	private static byte[] imageBuffer;
	private static int loadedImageIndex = -1;
	static String inputText = "";
	static boolean cheatUnlocked = false;
	GameView activeView;
	static boolean soundOn = true;
	static boolean vibrationOn = true;
	static boolean hasSavedGame = false;
	/**
	 * Written to and read from the record store only when hasSavedGame is true, preceded by its
	 * length.
	 */
	static byte[] extraData = { 0 };
	public static int countdown;
	public static Image backgroundImage;
	public static Image scrollArrowImage;
	public static Image selectorImage;
	public static Image headerImage;
	public static Image edgeImage;
	public static Image titleImage;
	public static Image footerImage;
	static BitmapFont[] menuItems;
	static int selectedIndex;
	static BitmapFont titleLabel;
	static BitmapFont[] listItems;
	/**
	 * listScroll is the index of the first shown row of listItems. listVisible is the rows per
	 * page; 0 means drawScrollableList computes it on its next call.
	 */
	static int listScroll = 0;
	static int listVisible = 0;
	static BitmapFont headerLabel;
	static BitmapFont footerLabel;
	int menuStartIndex = 0;
	static String[] menuLabels;
	/**
	 * A value of 0 or more means the in-game menu (scene 10) is open over a game, and help and
	 * settings then return to it. pushScene sets it and clearSavedScene resets it.
	 */
	int savedScene = -1;
	int savedStep = -1;
	String savedHeader = null;
	String savedFooter = null;
	int subMenuIndex = 0;
	/**
	 * Entries of the in-game menu; in updateSubMenuList index 0 restores the saved scene, 1 and 2
	 * open settings and help, and anything else leaves the game.
	 */
	static String[] subMenuItems = { Strings.strings[11], Strings.strings[3], Strings.strings[4], Strings.strings[6] };
	int continueIndex = 0;
	static String[] continueItems = { Strings.strings[11], Strings.strings[12] };
	static String[] difficultyNames = { Strings.strings[57], Strings.strings[58], Strings.strings[59] };
	int modeIndex = 0;
	static String[] modeItems = { Strings.strings[15], Strings.strings[16] };
	int optionIndex = 0;
	static String[] optionLabels = null;
	/**
	 * Record table of 10 parallel entries kept in descending score order by insertRecord; a score
	 * of 0 marks an empty slot in updateRecords.
	 */
	static int[] recordScores = new int[10];
	static long[] recordDates = new long[recordScores.length];
	static int[] recordLevels = new int[recordScores.length];
	static BitmapFont[] recordMonthLabels = new BitmapFont[recordScores.length];
	static BitmapFont[] recordValueLabels = new BitmapFont[recordScores.length];

	/**
	 * Twelve entries indexed directly by Calendar.MONTH in updateRecords.
	 */
	static final String monthNames[] = {
		"\u042f\u043d\u0432\u0430\u0440\u044f", "\u0424\u0435\u0432\u0440\u0430\u043b\u044f",
		"\u041c\u0430\u0440\u0442\u0430", "\u0410\u043f\u0440\u0435\u043b\u044f",
		"\u041c\u0430\u044f", "\u0418\u044e\u043d\u044f",
		"\u0418\u044e\u043b\u044f", "\u0410\u0432\u0433\u0443\u0441\u0442\u0430",
		"\u0421\u0435\u043d\u0442\u044f\u0431\u0440\u044f", "\u041e\u043a\u0442\u044f\u0431\u0440\u044f",
		"\u041d\u043e\u044f\u0431\u0440\u044f", "\u0414\u0435\u043a\u0430\u0431\u0440\u044f"
	};
	/**
	 * Expected to be set true during the GMidlet.openSiteUrl call in updateConnect; stays false
	 * otherwise.
	 */
	static boolean connectionReady = false;

	GameScreen()
	{
		paused = false;
		init();
	}

	/**
	 * pause() must run before hidden is set, because pause returns early once hidden is true.
	 */
	protected final void hideNotify()
	{
		pause();
		hidden = true;
	}

	protected final void showNotify()
	{
		resume();
	}

	public final void resume()
	{
		if (paused) {
			paused = false;
			needsRedraw = true;
		}
		// Sound restarts only when volume is on, the scene is 1 or higher, the scene is not 3 or
		// 10, and the overlay is not shown. For a hidden canvas, checkUnpause restarts it after
		// the key press.
		if (!SoundPlayer.isVolumeOn() || scene < 1 || scene == 3 || scene == 10)
			return;
		if (hidden)
			return;
		SoundPlayer.resume();
	}

	public final void pause()
	{
		if (paused)
			return;
		if (hidden)
			return;
		SoundPlayer.stopAll();
		SoundPlayer.stopVibrate();
		paused = true;
	}

	public static void clearRedraw()
	{
		needsRedraw = false;
	}

	/** Переводит код клавиши в битовую маску */
	private static int keyCodeToFlag(int keyCode)
	{
		// Each key maps to one bit, and the rest of the class tests fixed masks built from them.
		// 4240 is codes -6, -5 and KEY_NUM5 (16+128+4096). 4272 adds codes -7 and -666 (32). 513
		// is -1 or KEY_NUM2, 32770 is -2 or KEY_NUM8, 48 is codes -6, -7 and -666, and 261888 is
		// all ten digit keys.
		switch (keyCode) {
		case -6:           return 16;
		case -5:           return 128;
		case -4:           return 8;
		case -3:           return 4;
		case -2:           return 2;
		case -1:           return 1;
		case KEY_STAR:     return 262144;
		case KEY_NUM0:     return 131072;
		case KEY_POUND:    return 524288;
		case -666:
		case -7:           return 32;
		case -10:          return 64;
		case KEY_NUM1:     return 256;
		case KEY_NUM2:     return 512;
		case KEY_NUM3:     return 1024;
		case KEY_NUM4:     return 2048;
		case KEY_NUM5:     return 4096;
		case KEY_NUM6:     return 8192;
		case KEY_NUM7:     return 16384;
		case KEY_NUM8:     return 32768;
		case KEY_NUM9:     return 65536;
		default:           return 0;
		}
	}

	protected final void keyPressed(int keyCode)
	{
		if (keyLockTimer > 0)
			return;
		keyState = keyCodeToFlag(keyCode);
		// keyState is overwritten rather than ORed, so only the latest key counts as held. If a
		// flag from mask 48 is pressed again while prevKeyState still holds it, both are cleared
		// so the next sample sees a fresh press.
		if ((keyState & (prevKeyState & 48)) != 0) {
			pressedKeys = 0;
			prevKeyState = 0;
		}
	}

	protected final void keyRepeated(int keyCode)
	{
		if (keyLockTimer > 0)
			return;
		keyState = keyCodeToFlag(keyCode);
	}

	protected final synchronized void keyReleased(int keyCode)
	{
		// If a frame already sampled the key as held, the release simply clears it. Otherwise the
		// press and release fell between samples, so the flag goes to pendingKeys and keyState
		// stays set for exactly one more sample.
		if ((prevKeyState & keyCodeToFlag(keyCode)) != 0) {
			keyState &= ~keyCodeToFlag(keyCode);
		} else {
			pendingKeys |= keyCodeToFlag(keyCode);
		}
	}

	private void checkUnpause()
	{
		if (hidden) {
			// Any key press dismisses the pause overlay.
			if (pressedKeys != 0) {
				hidden = false;
				resume();
				// Yields a few times so the resumed player can settle before the tune restarts.
				for (int i = 0; i < 50; ++i)
					Thread.yield();
				// The same scene test as resume(): no tune on scene 0, in the game view (3) or
				// over it (10).
				if (SoundPlayer.isVolumeOn() && scene >= 1 && scene != 3 && scene != 10)
					SoundPlayer.play(0);
				// All key state is cleared so the dismissing press does not also act in the scene
				// underneath.
				keyState = 0;
				releasedKeys = 0;
				pressedKeys = 0;
			}
			needsRedraw = true;
		}
	}

	private static void drawPauseOverlay(Graphics g)
	{
		if (!hidden)
			return;
		g.setClip(0, 0, 240, 320);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		int fontHeight = font.getHeight();
		g.setColor(0xFFFFFF);
		// Two text rows plus 16 px padding. The first string is bottom-aligned at y 160 and the
		// second top-aligned at y 162, so the rows meet near the box middle.
		int boxHeight = 2 * fontHeight + 16;
		g.fillRoundRect(4, 140, 232, boxHeight, 8, 8);
		g.setColor(8066);
		g.drawRoundRect(4, 140, 232, boxHeight, 8, 8);
		g.setFont(font);
		g.setColor(16569093);
		g.drawString(Strings.strings[22], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(8066);
		g.drawString(Strings.strings[0], 120, 162, Graphics.TOP | Graphics.HCENTER);
	}

	public final void run()
	{
		scene = 0;
		sceneStep = 0;
		long lastTime = System.currentTimeMillis();
		long elapsed = 0L;
		while (scene != -1) {
			if (keyLockTimer > 0)
				--keyLockTimer;
			// Milliseconds since the previous tick, passed to updateScene and used for countdowns
			// such as the loading timer.
			int delta = (int) (System.currentTimeMillis() - lastTime);
			lastTime = System.currentTimeMillis();
			if (!paused) {
				needsRedraw = false;
				checkUnpause();
				updateScene(delta);
				// When a repaint is requested, paint() computes the key edges; otherwise they are
				// computed here, so every tick samples them once.
				if (needsRedraw) {
					needsRedraw = false;
					repaint();
					serviceRepaints();
				} else {
					pressedKeys = ~prevKeyState & keyState;
					releasedKeys = prevKeyState & ~keyState;
					prevKeyState = keyState;
					// A quick tap that went down and up within one frame is kept for this single
					// frame, then keyState is cleared so it does not look held. The lock keeps a
					// release from landing between the test and the clear.
					synchronized (this) {
						if (pendingKeys != 0) {
							keyState = 0;
						}
						pendingKeys = 0;
					}
				}
				Thread.yield();
				// кадр не короче 75 мс
				try {
					// lastTime was taken at the start of the tick. For example, 20 ms of work
					// leaves a 55 ms sleep, and work of 75 ms or more means no sleep.
					if ((elapsed = System.currentTimeMillis() - lastTime) < 75L) {
						Thread.sleep(75L - elapsed);
					}
				} catch (Exception e) {
				}
			} else {
				Thread.yield();
			}
		}
		// Reached once an update sets scene to -1 (confirming exit). Settings and records are
		// written before the MIDlet is destroyed.
		saveParams();
		Thread.yield();
		GMidlet.instance.destroyApp(true);
	}

	/** Разбивает текст на строки с учётом ширины экрана и шрифта */
	private static String[] wrapText(String text, int maxWidth, int fontId)
	{
		if (text == null)
			return null;
		// Initial capacity is an estimate of the line count from the width of '0'. For example,
		// 380 characters at 228 px with a 6 px '0' gives 380 / 38 = 10 lines.
		Vector lines = new Vector(text.length() / (maxWidth / BitmapFont.charAdvance('0', fontId)), 10);
		int lineWidth = 0;
		int lineStart = 0;
		int lastSpace = 0;
		int pos = 0;
		char[] chars;
		byte[] widths = new byte[(chars = text.toCharArray()).length];
		// кэш ширин символов: [старший байт][младший байт]
		byte[][] widthCache = new byte[256][];
		for (int i = 0; i < chars.length; ++i) {
			char ch;
			byte[] row;
			int high = (ch = chars[i]) >> 8;
			int low = ch & 255;
			if ((row = widthCache[high]) == null)
				widthCache[high] = row = new byte[256];
			// A cached 0 means "not measured yet", so a zero-width character is measured again
			// each time it occurs.
			if (row[low] == 0)
				row[low] = (byte) BitmapFont.charAdvance(ch, fontId);
			widths[i] = row[low];
		}
		while (pos < chars.length) {
			char ch;
			if ((ch = chars[pos]) == '\n') {
				lines.addElement(new String(chars, lineStart, pos - lineStart));
				lineStart = ++pos;
				lastSpace = pos;
				lineWidth = 0;
				continue;
			}
			if (ch == ' ')
				lastSpace = pos;
			// Widths accumulate until the line reaches maxWidth. For example, at 5 px per
			// character and maxWidth 20, "ab cd" reaches 20 at 'c', breaks at the space and gives
			// "ab" and "cd".
			if ((lineWidth += widths[pos]) >= maxWidth) {
				// A space seen since lineStart lets the line end before it; the space itself is
				// dropped and the next line starts after it.
				if (lastSpace != lineStart) {
					lines.addElement(new String(chars, lineStart, lastSpace - lineStart));
					lineStart = lastSpace + 1;
					lastSpace = lineStart;
				} else {
					// знаки препинания не переносятся на новую строку
					if (pos + 1 < chars.length) {
						if (chars[pos] == '.') {
							++pos;
							continue;
						}
						if (chars[pos] == ',') {
							++pos;
							continue;
						}
						if (chars[pos] == '!') {
							++pos;
							continue;
						}
						if (chars[pos] == '?') {
							++pos;
							continue;
						}
						if (chars[pos] == ')') {
							++pos;
							continue;
						}
						if (chars[pos] == ';') {
							++pos;
							continue;
						}
						if (chars[pos] == ':') {
							++pos;
							continue;
						}
					}
					// With no space to break at, the line is cut before pos, so pos becomes the
					// first character of the next line.
					lines.addElement(new String(chars, lineStart, pos - lineStart));
					lineStart = pos;
					lastSpace = pos;
				}
				lineWidth = 0;
				// The new line already holds the characters from lineStart to pos, so its width is
				// recomputed from them before moving on.
				for (int i = lineStart; i <= pos; ++i)
					lineWidth += widths[i];
				++pos;
				continue;
			}
			++pos;
		}
		// Whatever follows the last break, or the whole text if it never overflowed, becomes the
		// final line. Empty text yields an empty array.
		if (lineStart < text.length())
			lines.addElement(new String(chars, lineStart, chars.length - lineStart));
		String[] result = new String[lines.size()];
		for (int i = 0; i < result.length; ++i) {
			result[i] = (String) lines.elementAt(i);
		}
		lines.removeAllElements();
		return result;
	}

	protected final void paint(Graphics g)
	{
		// Edge detection is repeated here because the run loop skips it on ticks that repaint; any
		// other call to paint also resamples.
		pressedKeys = ~prevKeyState & keyState;
		releasedKeys = prevKeyState & ~keyState;
		prevKeyState = keyState;
		if (g != null) {
			g.setClip(0, 0, 240, 320);
			g.clipRect(0, 0, 240, 320);
			if (!paused) {
				drawScene(g);
				drawPauseOverlay(g);
			}
		}
		if (pendingKeys != 0) {
			keyState = 0;
		}
		pendingKeys = 0;
	}

	private static final void loadParams()
	{
		System.out.println("loadParams");
		try {
			RecordStore store;
			// Only record 1 is read. If the store is empty or any read fails, the static defaults
			// stay in place.
			if ((store = RecordStore.openRecordStore("chap", true)).getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				store.closeRecordStore();
				readParams(in);
				in.close();
			} else {
				store.closeRecordStore();
			}
			// Writes the current state back immediately, so a fresh install ends up with a store
			// holding one record.
			saveParams();
		} catch (Exception e) {
			System.out.println("E:loadParams" + e.getMessage());
		}
	}

	public static final void saveParams()
	{
		System.out.println("saveParams");
		byte[] data = null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			writeParams(out);
			data = bytes.toByteArray();
			out.close();
			// The store is deleted and recreated, so normally it is empty and addRecord creates
			// record 1, the ID loadParams reads. The setRecord branch is taken only if the
			// deletion failed and the old record remains.
			try {
				RecordStore.deleteRecordStore("chap");
			} catch (Exception e) {
			}
			RecordStore store;
			if ((store = RecordStore.openRecordStore("chap", true)) != null) {
				if (store.getNumRecords() > 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
				store.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println("E:saveParams" + e.getMessage());
		}
	}

	private static boolean loadResource(byte[] buffer, String name)
	{
		return readResource(buffer, name, 0) >= 0;
	}

	private static int readResource(byte[] buffer, String name, int skip)
	{
		try {
			// Resources are looked up at the root of the jar: "/" + name.
			InputStream in = name.getClass().getResourceAsStream("/" + name);
			// skip() may skip fewer bytes than asked, so it is repeated until the full offset is
			// consumed.
			for (int remaining = skip; remaining > 0; remaining -= (int) in.skip(remaining))
				;
			int offset;
			int read;
			// Reads until end of stream or until the buffer is full; read() with zero space left
			// returns 0 and ends the loop. The return value is the number of bytes read, or -1 on
			// any exception.
			for (offset = 0; (read = in.read(buffer, offset, buffer.length - offset)) > 0; offset += read)
				;
			in.close();
			return offset;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Вырезает картинку из общего файла ресурсов d0..d2 */
	public static final Image loadImage(int offset, int length, int fileIndex)
	{
		// Only one resource file is kept in memory. Asking for an image from a different file
		// discards the buffer and reads the whole new file, sized by imageSizes.
		if (loadedImageIndex != fileIndex) {
			imageBuffer = null;
			imageBuffer = new byte[imageSizes[fileIndex]];
			loadResource(imageBuffer, "d" + fileIndex);
			loadedImageIndex = fileIndex;
		}
		try {
			// The image is decoded from the slice [offset, offset + length) of the cached file. On
			// a decode failure null is returned, and the draw code checks images for null before
			// use.
			return Image.createImage(imageBuffer, offset, length);
		} catch (Exception e) {
			System.out.println("E loadImage2: " + offset + "|" + length);
			return null;
		}
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (displayable != null && displayable.equals(this) && command != null) {
			return;
		}
	}

	private final void init()
	{
		initMenuLabels();
		startScene(0);
	}

	private static void startScene(int newScene)
	{
		changeScene(newScene, null, null);
	}

	/**
	 * Resetting sceneStep to 0 makes the new scene run its setup branch on the next tick; header
	 * and footer labels are rebuilt right away.
	 */
	private static void changeScene(int newScene, String header, String footer)
	{
		scene = newScene;
		sceneStep = 0;
		needsRedraw = true;
		setHeaderFooter(header, footer);
	}

	private static void initMenuLabels()
	{
		// With a site URL the menu has 7 entries and the extra one sits at index 5. Without it
		// there are 6, and updateMainMenu shifts selections of 5 or more up by one so the same
		// switch cases apply.
		if (GMidlet.siteUrl != null) {
			menuLabels = new String[7];
			menuLabels[5] = Strings.strings[13];
			menuLabels[6] = Strings.strings[5];
		} else {
			menuLabels = new String[6];
			menuLabels[5] = Strings.strings[5];
		}
		menuLabels[0] = Strings.strings[1];
		menuLabels[1] = Strings.strings[2];
		menuLabels[2] = Strings.strings[3];
		menuLabels[3] = Strings.strings[4];
		menuLabels[4] = Strings.strings[7];
	}

	private static void writeParams(DataOutputStream out) throws IOException
	{
		// Field order here must match readParams exactly: vibration flag, difficulty, 10 records of
		// score, level and date, the saved-game flag, then the extra data.
		out.writeBoolean(vibrationOn);
		out.writeInt(GameView.difficulty);
		for (int i = 0; i < recordScores.length; ++i) {
			out.writeInt(recordScores[i]);
			out.writeInt(recordLevels[i]);
			out.writeLong(recordDates[i]);
		}
		out.writeBoolean(hasSavedGame);
		if (hasSavedGame) {
			// extraData, with its length, is written only when a saved game exists; readParams
			// reads it under the same flag.
			out.writeInt(extraData.length);
			for (int i = 0; i < extraData.length; ++i)
				out.writeByte(extraData[i]);
		}
	}

	private static void readParams(DataInputStream in) throws IOException
	{
		// Reads fields in the order writeParams writes them. Without a saved game the record is
		// 166 bytes: 1 + 4 + 10 × 16 + 1. The sound setting is not stored; it is chosen on the
		// splash each run.
		vibrationOn = in.readBoolean();
		GameView.difficulty = in.readInt();
		for (int i = 0; i < recordScores.length; ++i) {
			recordScores[i] = in.readInt();
			recordLevels[i] = in.readInt();
			recordDates[i] = in.readLong();
		}
		hasSavedGame = in.readBoolean();
		if (hasSavedGame) {
			// The array length comes from the stream; when hasSavedGame is false, extraData keeps
			// whatever value it already had.
			extraData = new byte[in.readInt()];
			for (int i = 0; i < extraData.length; ++i)
				extraData[i] = in.readByte();
		}
	}

	private final void updateScene(int delta)
	{
		// Scene numbers not listed here do nothing; scene -1 is handled by the run loop.
		switch (scene) {
		case 0:                    updateSplash(); return;
		case 1:                    updateLoading(delta, pressedKeys); return;
		case 2:                    updateMainMenu(pressedKeys); return;
		case 3:                    updateView(delta, pressedKeys, keyState, releasedKeys); return;
		case 4:                    updateContinueSelect(); return;
		case 5:                    updateSettings(); return;
		case 6:                    updateRecords(); return;
		case 7:                    updateHelp(); return;
		case 8:                    updateAbout(); return;
		case 9:                    updateExitConfirm(); return;
		case 10:                   updateSubMenuList(); return;
		case 13:                   updateConnect(); return;
		case 14:                   updateSiteOffer(); return;
		case 16:                   updateModeSelect(); return;
		case 22:                   updateResetConfirm(); return;
		default:                   return;
		}
	}

	private final void drawScene(Graphics g)
	{
		// Nothing is drawn, header and footer included, until the scene's update has run its setup
		// step.
		if (sceneStep == 0)
			return;
		switch (scene) {
		case 0:                    drawSplash(g); break;
		case 1:                    drawLoading(g); break;
		case 2:                    drawMainMenu(g); break;
		case 3:                    drawView(g); break;
		case 4:                    drawContinueSelect(g); break;
		case 5:                    drawSettingsScreen(g); break;
		case 6:                    drawRecords(g); break;
		case 7:                    drawHelp(g); break;
		case 8:                    drawAbout(g); break;
		case 9:                    drawExitConfirm(g); break;
		case 10:                   drawSubMenu(g); break;
		case 13:                   drawConnectScreen(g); break;
		case 14:                   drawSiteOffer(g); break;
		case 16:                   drawModeSelect(g); break;
		case 22:                   drawResetScreen(g); break;
		}
		if (sceneStep != 0)
			drawHeaderFooter(g);
	}

	/**
	 * Header text is drawn at the bottom left and footer text at the bottom right; null hides that
	 * corner.
	 */
	public static void setHeaderFooter(String header, String footer)
	{
		if (headerLabel != null)
			headerLabel.clear();
		headerLabel = null;
		if (footerLabel != null)
			footerLabel.clear();
		footerLabel = null;
		headerText = header;
		footerText = footer;
		if (headerText != null)
			headerLabel = new BitmapFont(headerText, 1);
		if (footerText != null)
			footerLabel = new BitmapFont(footerText, 1);
		needsRedraw = true;
	}

	private static void drawHeaderFooter(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		if (headerText != null && headerLabel != null)
			headerLabel.draw(g, 1, 320, Graphics.BOTTOM | Graphics.LEFT);
		if (footerText != null && footerLabel != null)
			footerLabel.draw(g, 239, 320, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private void clearSavedScene()
	{
		savedScene = -1;
		savedStep = -1;
	}

	public final void pushScene()
	{
		// The current scene, its step and its header and footer are saved so the in-game menu
		// (scene 10) can return to them unchanged.
		savedScene = scene;
		savedStep = sceneStep;
		savedHeader = headerText;
		savedFooter = footerText;
		subMenuIndex = 0;
		changeScene(10, Strings.strings[17], null);
	}

	private static void updateSplash()
	{
		// First tick: loads the splash image and the saved parameters. Later ticks wait for a
		// press from mask 4272.
		if (sceneStep == 0) {
			backgroundImage = loadImage(7836, 1155, 0);
			needsRedraw = true;
			++sceneStep;
			titleLabel = new BitmapFont(Strings.strings[37], 1);
			setHeaderFooter(Strings.strings[20], Strings.strings[21]);
			loadParams();
		} else if ((pressedKeys & 4272) != 0) {
			if ((pressedKeys & 4240) != 0) {
				soundOn = true;
			} else {
				soundOn = false;
			}
			changeScene(1, null, null);
			titleLabel = null;
			needsRedraw = true;
		}
	}

	private static void updateLoading(int delta, int keys)
	{
		// Step 0 loads the large loading image and starts a 3000 ms countdown. Step 1 sets up
		// sound once. After that the scene only counts down.
		if (sceneStep == 0) {
			backgroundImage = null;
			backgroundImage = loadImage(8991, 31978, 0);
			countdown = 3000;
			needsRedraw = true;
			++sceneStep;
		} else {
			if (sceneStep == 1) {
				SoundPlayer.init();
				if (soundOn) {
					SoundPlayer.unmute();
					SoundPlayer.play(0);
				} else {
					SoundPlayer.mute();
				}
				titleLabel = new BitmapFont(Strings.strings[0], 1);
				needsRedraw = true;
				++sceneStep;
			}
			// Once the countdown passes zero, redraws are requested every tick for the blinking
			// label, and any newly pressed key opens the main menu. The loading image is released
			// first, so the menu loads its own background.
			if ((countdown -= delta) <= 0) {
				needsRedraw = true;
				if (keys != 0) {
					changeScene(2, Strings.strings[17], null);
					backgroundImage = null;
					System.gc();
				}
			}
		}
	}

	private final void updateMainMenu(int keys)
	{
		// Images are loaded only if they are missing, so returning to the menu reuses them.
		// backgroundImage is null after the loading screen, which forces this load the first time.
		if (sceneStep == 0) {
			SoundPlayer.play(0);
			if (backgroundImage == null) {
				backgroundImage = loadImage(43944, 17815, 0);
				titleImage = loadImage(97680, 2594, 0);
				footerImage = loadImage(100274, 2748, 0);
			}
			if (scrollArrowImage == null) {
				scrollArrowImage = loadImage(40969, 268, 0);
				selectorImage = loadImage(41237, 520, 0);
				headerImage = loadImage(41757, 2070, 0);
				edgeImage = loadImage(43827, 117, 0);
			}
			setMenuItems(menuLabels, menuStartIndex);
			setHeaderFooter(Strings.strings[17], null);
			needsRedraw = true;
			++sceneStep;
		} else {
			moveMenuSelection();
			if ((keys & 4240) != 0) {
				int item = selectedIndex;
				System.out.println("item=" + item);
				// без ссылки на сайт пункт 5 отсутствует
				if (item >= 5 && GMidlet.siteUrl == null)
					++item;
				System.out.println("item=" + item);
				// Without a site URL, selecting index 5 becomes item 6 and opens scene 14. With a
				// URL, index 5 opens scene 13 and index 6 opens scene 14.
				switch (item) {
				// A new game first asks for the mode (scene 16); with a saved game, scene 4 offers
				// to continue or reset it.
				case 0:                    if (!hasSavedGame) changeScene(16, null, null); else changeScene(4, Strings.strings[17], Strings.strings[18]); break;
				case 1:                    changeScene(6, null, Strings.strings[18]); break;
				case 2:                    changeScene(5, Strings.strings[19], Strings.strings[18]); break;
				case 3:                    changeScene(7, null, Strings.strings[18]); break;
				case 4:                    changeScene(8, null, Strings.strings[18]); break;
				case 5:                    changeScene(13, null, null); break;
				case 6:                    changeScene(14, null, null); break;
				}
				needsRedraw = true;
			}
		}
	}

	private final void updateView(int delta, int pressed, int held, int released)
	{
		// First tick creates the game view, which receives this screen. Later ticks pass it the
		// frame time, the new presses and the held keys.
		if (sceneStep == 0) {
			SoundPlayer.stopAll();
			activeView = new GameView(this);
			++sceneStep;
			needsRedraw = true;
		} else if (activeView != null) {
			activeView.update(delta, pressed, held);
		}
	}

	private static void drawSplash(Graphics g)
	{
		g.setColor(15663104);
		g.fillRect(0, 0, 240, 320);
		if (backgroundImage != null)
			g.drawImage(backgroundImage, 120, 80, Graphics.HCENTER | Graphics.VCENTER);
		if (titleLabel != null)
			titleLabel.draw(g, 120, 160, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * The label shows only after the countdown passes zero, for 300 ms of every second. For
	 * example, countdown -1200 gives -1200 % 1000 = -200, which is above -300, so the label shows;
	 * -1500 gives -500, which hides it.
	 */
	private static void drawLoading(Graphics g)
	{
		if (backgroundImage != null)
			g.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		// мигающая надпись
		if (countdown < 0 && countdown % 1000 > -300 && titleLabel != null)
			titleLabel.draw(g, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
	}

	private final void drawMainMenu(Graphics g)
	{
		drawBackground(g);
		int top = 0;
		if (headerImage != null) {
			// The menu area starts below the header image, or at 0 if that image is missing, and
			// ends at y 300.
			g.drawImage(headerImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
			top += headerImage.getHeight();
		}
		drawMenuBlock(g, top, 300);
	}

	private final void drawView(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		if (activeView != null)
			activeView.draw(g);
	}

	private static void setMenuItems(String[] labels, int selected)
	{
		if (menuItems != null) {
			for (int i = 0; i < menuItems.length; ++i)
				menuItems[i] = null;
			menuItems = null;
		}
		// Menu items use font 0. The selection starts at the given index, which moveMenuSelection
		// clamps to 0 if it is out of range.
		menuItems = new BitmapFont[labels.length];
		for (int i = 0; i < menuItems.length; ++i) {
			System.out.println("  intem=" + labels[i]);
			menuItems[i] = new BitmapFont(labels[i], 0);
		}
		selectedIndex = selected;
	}

	private static void moveMenuSelection()
	{
		if (menuItems == null)
			return;
		// Up (mask 513) and down (mask 32770) move one item without wrapping, requesting a redraw
		// only when the index changes.
		if (selectedIndex < 0 || selectedIndex >= menuItems.length)
			selectedIndex = 0;
		if ((pressedKeys & 513) != 0) {
			if (selectedIndex > 0) {
				--selectedIndex;
				needsRedraw = true;
			}
		} else if ((pressedKeys & 32770) != 0 && selectedIndex < menuItems.length - 1) {
			++selectedIndex;
			needsRedraw = true;
		}
	}

	private static void drawMenuBlock(Graphics g, int top, int bottom)
	{
		drawMenuItems(g, top, bottom);
	}

	private static void drawMenuItems(Graphics g, int top, int bottom)
	{
		if (menuItems == null)
			return;
		// Rows are the line height plus 1 px. The visible count is capped at the number of items,
		// and the block is centred vertically. For example, 7 items at 20 px between 40 and 300
		// start at y = 40 + (260 − 139) / 2 = 100.
		int step = menuItems[0].getLineHeight() + 1;
		int visible;
		if ((visible = (bottom - top + 1) / step) > menuItems.length) {
			visible = menuItems.length;
		}
		int y = top + (bottom - top - (step * visible - 1)) / 2;
		int first;
		// Keeps the selection near the middle but never leaves blank rows at the end. For example,
		// 10 items with 5 visible and index 8 selected give first = 6; since 6 + 5 ≥ 10 it becomes
		// 5, showing items 5 to 9.
		if ((first = Math.max(0, selectedIndex - visible / 2)) + visible >= menuItems.length) {
			first = menuItems.length - visible;
		}
		int halfHeight = menuItems[0].getLineHeight() / 2;
		for (int i = 0; i < visible; ++i) {
			menuItems[i + first].draw(g, 120, y, Graphics.TOP | Graphics.HCENTER);
			if (i + first == selectedIndex) {
				int offset = menuItems[i + first].getWidth() / 2 + 3;
				// The selector images sit on either side of the item, at its vertical middle.
				g.drawImage(selectorImage, 120 - offset, y + halfHeight, Graphics.VCENTER | Graphics.RIGHT);
				g.drawImage(selectorImage, 120 + offset, y + halfHeight, Graphics.VCENTER | Graphics.LEFT);
			}
			y += step;
		}
		drawScrollArrows(g, first > 0, first >= 0 && first < menuItems.length - visible);
	}

	private static void drawScrollArrows(Graphics g, boolean canScrollUp, boolean canScrollDown)
	{
		if (!canScrollUp && !canScrollDown || scrollArrowImage == null)
			return;
		// Arrows sit just above the bottom edge, at least 20 px up.
		int y = 320 - Math.max(20, scrollArrowImage.getHeight()) - 1;
		if (canScrollUp && canScrollDown) {
			g.drawImage(scrollArrowImage, 120, y, Graphics.TOP | Graphics.HCENTER);
		} else {
			// рисуется только одна половина картинки со стрелками
			int halfWidth = scrollArrowImage.getWidth() / 2;
			// The image holds both arrows side by side, and a half-width window centred at x 120
			// shows one of them. Up keeps the left half in place; down shifts the image left by
			// half its width so the right half shows.
			g.setClip(120 - halfWidth / 2, y, halfWidth, scrollArrowImage.getHeight());
			g.drawImage(scrollArrowImage, 120 - halfWidth / 2 - (canScrollUp ? 0 : halfWidth), y, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 240, 320);
		}
	}

	public static void clearList()
	{
		titleLabel = null;
		if (listItems != null) {
			for (int i = 0; i < listItems.length; ++i)
				listItems[i] = null;
			listItems = null;
		}
	}

	public static void setList(String title, String text)
	{
		clearList();
		if (title != null)
			titleLabel = new BitmapFont(title, 0);
		// Text is wrapped to 228 px in font 1. Resetting listVisible makes the next
		// drawScrollableList call recompute the page size for its area.
		String[] lines = wrapText(text, 228, 1);
		listItems = new BitmapFont[lines.length];
		for (int i = 0; i < listItems.length; ++i)
			listItems[i] = new BitmapFont(lines[i], 1);
		listScroll = 0;
		listVisible = 0;
	}

	static void scrollList(BitmapFont[] items, int pageSize)
	{
		if (items == null)
			return;
		// Lists that fit on one page do not scroll. Otherwise up and down move a whole page,
		// clamped at the top; down stops once the next page would start past the end.
		if (listScroll == 0 && listScroll + pageSize >= items.length)
			return;
		if ((pressedKeys & 513) != 0) {
			listScroll -= pageSize;
			if (listScroll < 0) {
				listScroll = 0;
			} else {
				needsRedraw = true;
			}
		} else if ((pressedKeys & 32770) != 0 && listScroll + pageSize < items.length) {
			listScroll += pageSize;
			needsRedraw = true;
		}
	}

	private final void drawBackdropAndTitle(Graphics g)
	{
		drawBackground(g);
		drawTitle(g);
	}

	private static void drawTitle(Graphics g)
	{
		if (titleLabel != null)
			titleLabel.draw(g, 120, 3, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawHelp(Graphics g)
	{
		drawListScreen(g);
	}

	private final void drawListScreen(Graphics g)
	{
		if (sceneStep == 0)
			return;
		drawBackdropAndTitle(g);
		// The list starts below the title, which is drawn at y 3 in font 0, and ends at y 300.
		drawScrollableList(g, 120, 2 + BitmapFont.heightOf(0) + 4, 300, 1);
	}

	public static void drawScrollableList(Graphics g, int x, int top, int bottom, int anchor)
	{
		if (listItems == null || listItems[0] == null)
			return;
		int step = listItems[0].getLineHeight();
		if (listVisible == 0) {
			// Computed only once per list; drawRecords relies on this so its three column lists
			// share one page size.
			listVisible = (bottom - top) / step;
		}
		// Centres the page in its area. For example, top 20, bottom 300 and 15 px rows give 18
		// rows, y = 20 + (280 − 270 >> 1) = 25. With only 4 items y moves a further (18 − 4) × 15
		// / 2 = 105, to 130.
		int y = top + (bottom - top - listVisible * step >> 1);
		if (listItems.length < listVisible) {
			y += (listVisible - listItems.length) * step / 2;
		}
		int index = listScroll;
		int row = 0;
		for (; index < listItems.length && row < listVisible; ++index, ++row) {
			if (listItems[index] != null) {
				// Only the horizontal anchor bits are kept; the vertical one is always TOP.
				listItems[index].draw(g, x, y, Graphics.TOP | (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) & anchor);
			}
			y += step;
		}
		drawScrollArrows(g, listScroll > 0, listScroll >= 0 && listScroll < listItems.length - listVisible);
	}

	private final void updateHelp()
	{
		if (sceneStep == 0) {
			setList(Strings.strings[4], Strings.strings[42]);
			setHeaderFooter(null, Strings.strings[18]);
			++sceneStep;
		} else {
			scrollList(listItems, listVisible);
			// Help can be opened from the main menu or from the in-game menu, and it returns to
			// whichever one opened it.
			if ((pressedKeys & 32) != 0) {
				clearList();
				changeScene(savedScene < 0 ? 2 : 10, Strings.strings[17], null);
			}
		}
	}

	private static void updateExitConfirm()
	{
		if (sceneStep == 0) {
			setList(Strings.strings[5], Strings.strings[38]);
			setHeaderFooter(Strings.strings[20], Strings.strings[21]);
			++sceneStep;
		} else {
			scrollList(listItems, listVisible);
			// Confirming sets scene -1, which ends the run loop and exits the application.
			if ((pressedKeys & 4240) != 0) {
				SoundPlayer.stopAll();
				clearList();
				changeScene(-1, null, null);
			}
			if ((pressedKeys & 32) != 0) {
				clearList();
				changeScene(2, Strings.strings[17], null);
			}
		}
	}

	private final void drawExitConfirm(Graphics g)
	{
		drawListScreen(g);
	}

	private static void updateAbout()
	{
		if (sceneStep == 0) {
			setList(Strings.strings[7], Strings.strings[43] + "\n" + Strings.strings[44] + GMidlet.version
					+ "\n" + Strings.strings[46]);
			setHeaderFooter(null, Strings.strings[18]);
			++sceneStep;
			inputText = "";
		} else {
			scrollList(listItems, listVisible);
			if ((pressedKeys & 32) != 0) {
				clearList();
				changeScene(2, Strings.strings[17], null);
			}
			// набор кода цифровыми клавишами
			if (!cheatUnlocked && (pressedKeys & 261888) != 0) {
				// One digit is taken per tick; if several are pressed together, the first in the
				// order 0, 1 … 9 wins.
				if ((pressedKeys & 131072) != 0) {
					inputText = inputText + "0";
				} else if ((pressedKeys & 256) != 0) {
					inputText = inputText + "1";
				} else if ((pressedKeys & 512) != 0) {
					inputText = inputText + "2";
				} else if ((pressedKeys & 1024) != 0) {
					inputText = inputText + "3";
				} else if ((pressedKeys & 2048) != 0) {
					inputText = inputText + "4";
				} else if ((pressedKeys & 4096) != 0) {
					inputText = inputText + "5";
				} else if ((pressedKeys & 8192) != 0) {
					inputText = inputText + "6";
				} else if ((pressedKeys & 16384) != 0) {
					inputText = inputText + "7";
				} else if ((pressedKeys & 32768) != 0) {
					inputText = inputText + "8";
				} else if ((pressedKeys & 65536) != 0) {
					inputText = inputText + "9";
				}
				// Digits build up until they match strings[48], which sets cheatUnlocked. Input
				// longer than that string is discarded, so a wrong prefix is cleared only once it
				// overflows.
				if (inputText.length() > Strings.strings[48].length()) {
					inputText = "";
				} else if (inputText.equals(Strings.strings[48])) {
					cheatUnlocked = true;
				}
				needsRedraw = true;
			}
		}
	}

	private void drawAbout(Graphics g)
	{
		drawListScreen(g);
		if (cheatUnlocked) {
			g.setColor(16711680);
			g.drawRect(5, 5, 230, 310);
			g.drawString(Strings.strings[47], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	private final void updateSubMenuList()
	{
		if (sceneStep == 0) {
			++sceneStep;
			needsRedraw = true;
			setMenuItems(subMenuItems, subMenuIndex);
		} else {
			moveMenuSelection();
			if ((pressedKeys & 4240) != 0) {
				subMenuIndex = selectedIndex;
				switch (subMenuIndex) {
				// Restores the saved scene and step directly, without changeScene, so sceneStep
				// stays non-zero and the existing game view keeps running instead of being
				// rebuilt.
				case 0:                    scene = savedScene; sceneStep = savedStep; clearSavedScene(); needsRedraw = true; setHeaderFooter(savedHeader, savedFooter); return;
				case 1:                    changeScene(5, Strings.strings[17], Strings.strings[18]); return;
				case 2:                    changeScene(7, null, Strings.strings[18]); return;
				// Leaving the game drops the view and the saved scene, so settings and help return
				// to the main menu again.
				default:                   activeView = null; needsRedraw = true; clearSavedScene(); changeScene(2, Strings.strings[17], null); return;
				}
			}
		}
	}

	private final void drawSubMenu(Graphics g)
	{
		// During a game the menu is drawn over the frozen game view, inside a panel from y 80 to
		// 240.
		if (activeView != null) {
			activeView.draw(g);
			g.setClip(0, 0, 240, 320);
			drawPanel(g, 80, 160);
			drawMenuItems(g, 80, 240);
		} else {
			drawTitle(g);
			drawMenuBlock(g, 2, 280);
		}
	}

	static void drawPanel(Graphics g, int y, int height)
	{
		g.setColor(13303808);
		g.fillRect(0, y, 240, height);
		if (edgeImage != null) {
			// Edge images are centred on the panel's top and bottom borders: the first ends half
			// its height below the top, the second starts half its height above the bottom.
			int halfHeight = edgeImage.getHeight() / 2;
			g.drawImage(edgeImage, 0, y + halfHeight, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(edgeImage, 0, y + height - halfHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	private final void updateContinueSelect()
	{
		if (sceneStep == 0) {
			++sceneStep;
			titleLabel = new BitmapFont(Strings.strings[1], 0);
			setMenuItems(continueItems, continueIndex);
			setHeaderFooter(Strings.strings[17], Strings.strings[18]);
		} else {
			moveMenuSelection();
			if ((pressedKeys & 32) != 0) {
				changeScene(2, Strings.strings[17], null);
			} else if ((pressedKeys & 4240) != 0) {
				continueIndex = selectedIndex;
				// Index 1 asks to reset the saved game (scene 22); index 0 enters the game view
				// directly.
				if (selectedIndex == 1) {
					changeScene(22, Strings.strings[20], Strings.strings[21]);
				} else {
					changeScene(3, null, null);
				}
				needsRedraw = true;
			}
		}
	}

	private final void drawContinueSelect(Graphics g)
	{
		drawMenuScreen(g);
	}

	private static void drawBackground(Graphics g)
	{
		if (backgroundImage != null)
			g.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		if (footerImage != null)
			g.drawImage(footerImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
	}

	private final void updateModeSelect()
	{
		if (sceneStep == 0) {
			++sceneStep;
			titleLabel = new BitmapFont(Strings.strings[14], 0);
			setMenuItems(modeItems, modeIndex);
			setHeaderFooter(Strings.strings[17], Strings.strings[18]);
		} else {
			moveMenuSelection();
			if ((pressedKeys & 32) != 0) {
				if (hasSavedGame) {
					changeScene(4, Strings.strings[17], null);
				} else {
					changeScene(2, Strings.strings[17], null);
				}
			} else if ((pressedKeys & 4240) != 0) {
				modeIndex = selectedIndex;
				// Index 0 of modeItems selects play against the computer.
				GameView.againstComputer = modeIndex == 0;
				changeScene(3, null, null);
				needsRedraw = true;
			}
		}
	}

	private final void drawModeSelect(Graphics g)
	{
		drawMenuScreen(g);
	}

	private final void drawMenuScreen(Graphics g)
	{
		drawBackground(g);
		drawTitle(g);
		drawMenuBlock(g, 2, 280);
	}

	private static void updateResetConfirm()
	{
		if (sceneStep == 0) {
			setList(Strings.strings[12], Strings.strings[36]);
			setHeaderFooter(Strings.strings[20], Strings.strings[21]);
			++sceneStep;
		} else {
			scrollList(listItems, listVisible);
			if ((pressedKeys & 4240) != 0) {
				clearList();
				hasSavedGame = false;
				changeScene(16, null, null);
			}
			if ((pressedKeys & 32) != 0) {
				clearList();
				changeScene(4, Strings.strings[17], null);
			}
		}
	}

	private final void drawResetScreen(Graphics g)
	{
		drawListScreen(g);
	}

	private final void updateSettings()
	{
		if (sceneStep == 0) {
			++sceneStep;
			needsRedraw = true;
			// In-game settings (savedScene 0 or more) show only 2 entries, so the difficulty entry
			// at index 2 cannot be reached there.
			optionIndex = 0;
			titleLabel = new BitmapFont(Strings.strings[3], 0);
			// во время игры сложность не меняется
			optionLabels = new String[savedScene < 0 ? 3 : 2];
			refreshSettingsLabels();
		} else {
			moveMenuSelection();
			if ((pressedKeys & 4240) != 0) {
				optionIndex = selectedIndex;
				switch (selectedIndex) {
				case 0:
					soundOn = !soundOn;
					if (soundOn) {
						SoundPlayer.unmute();
						SoundPlayer.play(0);
					} else {
						SoundPlayer.stopAll();
						SoundPlayer.mute();
					}
					break;
				case 1:
					vibrationOn = !vibrationOn;
					if (vibrationOn) {
						SoundPlayer.vibrate();
					} else {
						SoundPlayer.stopVibrate();
					}
					break;
				case 2:
					// Cycles through the difficulties; with three names, the values go 0, 1, 2 and
					// back to 0.
					++GameView.difficulty;
					if (GameView.difficulty >= difficultyNames.length)
						GameView.difficulty = 0;
					break;
				}
				refreshSettingsLabels();
			}
			if ((pressedKeys & 32) != 0) {
				// From the in-game menu, sound is stopped and control returns to scene 10 rather
				// than the main menu.
				if (savedScene < 0) {
					changeScene(2, Strings.strings[17], null);
				} else {
					SoundPlayer.stopAll();
					changeScene(10, Strings.strings[17], null);
				}
			}
		}
	}

	private void refreshSettingsLabels()
	{
		if (optionLabels != null) {
			// Rebuilds all labels and menu items from the current flags while keeping the cursor
			// on the entry just changed.
			optionLabels[0] = Strings.strings[8]
					+ Strings.strings[soundOn ? 9 : 10];
			optionLabels[1] = Strings.strings[60]
					+ Strings.strings[vibrationOn ? 9 : 10];
			if (optionLabels.length >= 3) {
				optionLabels[2] = difficultyNames[GameView.difficulty];
			}
			setMenuItems(optionLabels, optionIndex);
			needsRedraw = true;
		}
	}

	private final void drawSettingsScreen(Graphics g)
	{
		drawMenuScreen(g);
	}

	private static void updateRecords()
	{
		switch (sceneStep) {
		case 0:
			clearList();
			// listItems holds the day column. The month and value columns go to their own arrays,
			// and drawRecords draws all three with the same scroll.
			listItems = new BitmapFont[recordMonthLabels.length];
			titleLabel = new BitmapFont(Strings.strings[2], 0);
			Calendar calendar = Calendar.getInstance();
			for (int i = 0; i < recordMonthLabels.length; ++i) {
				recordMonthLabels[i] = null;
				recordValueLabels[i] = null;
				if (recordScores[i] > 0) {
					calendar.setTime(new Date(recordDates[i]));
					// MONTH counts from 0, as monthNames does.
					int month = calendar.get(Calendar.MONTH);
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					listItems[i] = new BitmapFont("" + day, 0);
					// The four leading spaces push the month text right of the day number, since
					// both columns are drawn left-aligned at x 4.
					recordMonthLabels[i] = new BitmapFont("    " + monthNames[month], 0);
					String levelMarks;
					// One mark character per level, followed by the score padded with zeros to at
					// least 4 digits; for example, level 2 and score 57 give two marks then
					// "0057".
					for (levelMarks = ""; levelMarks.length() < recordLevels[i]; levelMarks += "\u2116") {
					}
					String score;
					for (score = "" + recordScores[i]; score.length() < 4; score = "0" + score) {
					}
					recordValueLabels[i] = new BitmapFont(levelMarks + score, 0);
				} else {
					recordMonthLabels[i] = new BitmapFont("--", 0);
					recordValueLabels[i] = new BitmapFont("---", 0);
				}
			}
			listScroll = 0;
			listVisible = 0;
			setHeaderFooter(Strings.strings[61], Strings.strings[18]);
			++sceneStep;
			needsRedraw = true;
			break;
		case 1:
			scrollList(listItems, listVisible);
			if ((pressedKeys & 4240) != 0) {
				clearList();
				// The select keys open a confirmation for clearing the table (step 2).
				setList(Strings.strings[41], Strings.strings[39]);
				setHeaderFooter(Strings.strings[20], Strings.strings[21]);
				++sceneStep;
			}
			if ((pressedKeys & 32) != 0) {
				clearList();
				changeScene(2, Strings.strings[17], null);
			}
			break;
		case 2:
			if ((pressedKeys & 4240) != 0) {
				setHeaderFooter(Strings.strings[61], Strings.strings[18]);
				sceneStep = 0;
				// Confirming clears every record and the saved-game flag and writes them out at
				// once; step 0 then rebuilds the now empty table.
				for (int i = 0; i < recordScores.length; ++i) {
					recordScores[i] = 0;
					recordLevels[i] = 0;
					recordDates[i] = 0L;
				}
				hasSavedGame = false;
				saveParams();
			}
			if ((pressedKeys & 32) != 0) {
				setHeaderFooter(Strings.strings[61], Strings.strings[18]);
				clearList();
				sceneStep = 0;
			}
			break;
		}
	}

	private void drawRecords(Graphics g)
	{
		switch (sceneStep) {
		case 1:
			drawBackdropAndTitle(g);
			// The three columns reuse drawScrollableList by swapping listItems in turn; it must be
			// restored afterwards because scrollList and clearList work on listItems.
			BitmapFont[] days = listItems;
			// три колонки: день, месяц, результат
			drawScrollableList(g, 4, 2 + BitmapFont.heightOf(0) + 4, 300, 4);
			listItems = recordMonthLabels;
			drawScrollableList(g, 4, 2 + BitmapFont.heightOf(0) + 4, 300, 4);
			listItems = recordValueLabels;
			drawScrollableList(g, 236, 2 + BitmapFont.heightOf(0) + 4, 300, 8);
			listItems = days;
			break;
		case 2:
			drawListScreen(g);
			break;
		}
	}

	static void insertRecord(int score, int level)
	{
		// Finds the first slot with a strictly lower score, shifts it and the slots below down one
		// place, dropping the last, and writes the new entry there. A tie goes below the existing
		// equal score: inserting 300 into [500, 300, 0, …] fills index 2. A score not above any
		// entry is not stored. Only the arrays in memory change.
		for (int i = 0; i < recordScores.length; ++i)
			if (recordScores[i] < score) {
				for (int j = recordScores.length - 1; j > i; --j) {
					recordScores[j] = recordScores[j - 1];
					recordDates[j] = recordDates[j - 1];
					recordLevels[j] = recordLevels[j - 1];
				}
				recordLevels[i] = level;
				recordScores[i] = score;
				// The entry is stamped with the current time in milliseconds; updateRecords turns
				// it back into a day and month.
				recordDates[i] = Calendar.getInstance().getTime().getTime();
				return;
			}
	}

	private static void updateConnect()
	{
		switch (sceneStep) {
		case 0:
			// Stays in this scene only if openSiteUrl set connectionReady during the call;
			// otherwise it returns to the main menu.
			connectionReady = false;
			GMidlet.instance.openSiteUrl();
			if (!connectionReady) {
				changeScene(2, Strings.strings[17], null);
			} else {
				++sceneStep;
			}
			break;
		case 1:
			setList(null, Strings.strings[34]);
			setHeaderFooter(null, Strings.strings[23]);
			++sceneStep;
			needsRedraw = true;
		// Step 1 has no break, so on the tick the text is set up, the scroll and back-key handling
		// below run as well.
		case 2:
			scrollList(listItems, listVisible);
			if ((pressedKeys & 32) != 0) {
				clearList();
				++sceneStep;
			}
			break;
		case 3:
			// After the first text is dismissed, the site URL is loaded and shown under the title
			// strings[13].
			GMidlet.instance.loadSiteUrl();
			setList(Strings.strings[13], Strings.strings[35] + GMidlet.siteUrl);
			setHeaderFooter(null, Strings.strings[18]);
			++sceneStep;
			needsRedraw = true;
			break;
		case 4:
			scrollList(listItems, listVisible);
			if ((pressedKeys & 32) != 0) {
				clearList();
				changeScene(2, null, null);
			}
			break;
		}
	}

	private final void drawConnectScreen(Graphics g)
	{
		drawListScreen(g);
	}

	private final void drawSiteOffer(Graphics g)
	{
		drawListScreen(g);
	}

	private static void updateSiteOffer()
	{
		if (sceneStep == 0) {
			// Sets the site URL each time this scene opens. Confirming goes to the connection
			// scene, and cancelling goes to the exit confirmation (scene 9).
			GMidlet.siteUrl = Strings.strings[89];
			setList(Strings.strings[41], Strings.strings[88]);
			setHeaderFooter(Strings.strings[20], Strings.strings[21]);
			++sceneStep;
			needsRedraw = true;
		} else {
			scrollList(listItems, listVisible);
			needsRedraw = true;
			if ((pressedKeys & 4240) != 0) {
				changeScene(13, null, null);
			}
			if ((pressedKeys & 32) != 0) {
				changeScene(9, Strings.strings[20], Strings.strings[21]);
			}
		}
	}
}
