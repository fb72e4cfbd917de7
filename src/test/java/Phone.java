import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode inside the test JVM, presses
 * keys through the game's canvas and waits for the game loop by polling.
 */
final class Phone
{
	// key codes that GameScreen.keyCodeToFlag maps
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	// the record store the next start uses
	static String rms = "memory";

	interface Condition
	{
		boolean holds() throws Exception;
	}

	// starts the MIDlet with the descriptor (SiteURL and MIDlet-Version) and the record store rms
	static void start() throws Exception
	{
		Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "--propertiesjad", "game.jad", "GMidlet"});
		// listRecordStores gives null while no store exists, so this also waits until the game has
		// made its store.
		waitFor(new Condition() { public boolean holds() { return GMidlet.canvas != null && GameScreen.footerLabel != null && RecordStore.listRecordStores() != null; } });
		frames(3);
	}

	// lets the loop run a few whole frames, so the slow first frames and their paints are over
	static void frames(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
		{
			GameScreen.needsRedraw = true;
			// The loop clears needsRedraw when it draws, so each round waits out one frame.
			waitFor(new Condition() { public boolean holds() { return !GameScreen.needsRedraw; } });
		}
	}

	// starts the MIDlet and answers the splash and the loading screen up to the main menu
	static void toMenu(int splashKey) throws Exception
	{
		start();
		press(splashKey);
		waitScene(1);
		// The loading screen ignores a key before the countdown ends.
		waitFor(new Condition() { public boolean holds() throws Exception { return GameScreen.countdown <= 0; } });
		press(FIRE);
		waitScene(2);
	}

	static void waitFor(Condition c) throws Exception
	{
		// Every wait gives up after 20 seconds, polling every 10 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting, in scene " + scene());
			Thread.sleep(10);
		}
	}

	static void waitScene(final int scene) throws Exception
	{
		// sceneStep above 0 means the new scene has started, not only been switched to.
		waitFor(new Condition() { public boolean holds() { return scene() == scene && sceneStep() > 0; } });
	}

	// runs a key event on the display's event thread, in turn with paint, as the phone delivers it
	private static void key(final int keyCode, final boolean down) throws Exception
	{
		final boolean[] done = { false };
		// callSerially runs this on the event thread; the caller waits until it has run.
		Display.getDisplay(GMidlet.instance).callSerially(new Runnable() { public void run()
		{
			if (down)
				GMidlet.canvas.keyPressed(keyCode);
			else
				GMidlet.canvas.keyReleased(keyCode);
			done[0] = true;
		} });
		waitFor(new Condition() { public boolean holds() { return done[0]; } });
	}

	// a tap: down and up at once, then wait until the loop has seen it and let it go
	static void press(int keyCode) throws Exception
	{
		hold(keyCode, null);
	}

	// holds a key down until the condition holds
	static void hold(int keyCode, Condition until) throws Exception
	{
		// One frame first, so the loop has taken the previous key before this one goes down.
		frames(1);
		key(keyCode, true);
		if (until != null)
			waitFor(until);
		key(keyCode, false);
		// The press ends only when key state, pending and pressed keys are all 0 again, so the
		// next press is not merged with this one.
		waitFor(new Condition() { public boolean holds() throws Exception { return keysIdle(); } });
	}

	static void pressAll(int... keyCodes) throws Exception
	{
		for (int i = 0; i < keyCodes.length; i++)
			press(keyCodes[i]);
	}

	// moves the menu selection to the item and selects it
	static void choose(int item) throws Exception
	{
		// The selection steps one item per press, without wrapping round.
		while (GameScreen.selectedIndex > item)
			press(UP);
		while (GameScreen.selectedIndex < item)
			press(DOWN);
		press(FIRE);
	}

	// from the main menu: Play, then the mode item, up to the table waiting for the player
	static GameView newGame(int mode) throws Exception
	{
		choose(0);
		waitScene(16);
		choose(mode);
		waitFor(new Condition() { public boolean holds() { return view() != null && view().state == GameView.ST_SELECT && footer() != null; } });
		return view();
	}

	// aims the selected red piece straight up at the white one in its column and shoots
	static void knockOff() throws Exception
	{
		press(FIRE);
		waitFor(new Condition() { public boolean holds() { return view().state == GameView.ST_AIM; } });
		// 102943 is half of 205887, the fixed-point pi in RulesTest: a quarter turn.
		view().cueAngle = 102943;
		press(FIRE);
		waitFor(new Condition() { public boolean holds() { return view().score > 0; } });
	}

	// digits typed on the keypad
	static void type(String digits) throws Exception
	{
		for (int i = 0; i < digits.length(); i++)
			press(digits.charAt(i));
	}

	static String footer()
	{
		return text(GameScreen.footerLabel);
	}

	static GameView view()
	{
		return GMidlet.canvas.activeView;
	}

	static int scene()
	{
		return ((Integer) get(GameScreen.class, "scene")).intValue();
	}

	static int sceneStep()
	{
		return ((Integer) get(GameScreen.class, "sceneStep")).intValue();
	}

	static String text(BitmapFont label)
	{
		// A missing label gives null.
		return label == null ? null : label.toString();
	}

	private static boolean keysIdle()
	{
		return ((Integer) get(GameScreen.class, "keyState")) == 0 && ((Integer) get(GameScreen.class, "pendingKeys")) == 0
				&& ((Integer) get(GameScreen.class, "pressedKeys")) == 0;
	}

	// reads a private field: an instance's, or a static one when the target is a Class
	static Object get(Object target, String name)
	{
		try
		{
			Class c = target instanceof Class ? (Class) target : target.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			// A missing field or a wrong type ends in a RuntimeException.
			return f.get(target instanceof Class ? null : target);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
