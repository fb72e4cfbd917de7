/*
 * Leaves a game in progress through the pause menu, continues it from the main menu and checks
 * that the reloaded table matches. It then starts a new game over the saved one and checks that
 * confirming clears the save.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class ContinueTest
{
	/**
	 * Opens the pause menu (scene 10) with the right soft key and quits to the main menu (scene 2)
	 * by its fourth item.
	 */
	private static void leave() throws Exception
	{
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScene(10);
		Phone.choose(3);
		Phone.waitScene(2);
	}

	@Test
	public void continueOrNewGame() throws Exception
	{
		Phone.toMenu(Phone.LEFT_SOFT);
		final GameView v = Phone.newGame(0);
		Phone.press(Phone.FIRE);
		Phone.hold(Phone.LEFT, new Phone.Condition() { public boolean holds() { return v.cueAngle > 200000; } });
		leave();

		Phone.choose(0);
		Phone.waitScene(4);
		assertEquals(Strings.strings[1], Phone.text(GameScreen.titleLabel));
		Phone.choose(0);
		Phone.waitFor(new Phone.Condition() { public boolean holds() { return Phone.view() != null && Phone.footer() != null; } });
		GameView loaded = Phone.view();
		// Continuing builds a different GameView from the saved data, so only its values are
		// compared.
		assertNotSame(v, loaded);
		assertEquals(v.state, loaded.state);
		assertEquals(v.cueAngle, loaded.cueAngle);
		assertEquals(v.activeBall, loaded.activeBall);
		assertTrue(Arrays.equals(v.ballX, loaded.ballX));
		assertTrue(Arrays.equals(v.ballY, loaded.ballY));
		leave();

		Phone.choose(0);
		Phone.waitScene(4);
		Phone.choose(1);
		Phone.waitScene(22);
		assertTrue(Strings.strings[36].startsWith(Phone.text(GameScreen.listItems[0])));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitScene(16);
		assertFalse(GameScreen.hasSavedGame);
		assertEquals(Strings.strings[14], Phone.text(GameScreen.titleLabel));
	}
}
