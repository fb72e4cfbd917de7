/*
 * Checks each item of the pause menu opened during a game: resuming keeps the same view and its
 * aim, settings shows only two items, help opens, and quitting drops the view.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
	/**
	 * Presses the right soft key and waits for the given scene, which from a game or a submenu is
	 * the pause menu, scene 10.
	 */
	private static void back(int scene) throws Exception
	{
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScene(scene);
	}

	@Test
	public void pauseSubmenu() throws Exception
	{
		Phone.toMenu(Phone.LEFT_SOFT);
		GameView v = Phone.newGame(0);
		Phone.press(Phone.FIRE);
		int angle = v.cueAngle;
		back(10);
		assertTrue(GameScreen.hasSavedGame);
		assertTrue(GameScreen.extraData.length > 1);
		String[] items = { Strings.strings[11], Strings.strings[3], Strings.strings[4], Strings.strings[6] };
		for (int i = 0; i < items.length; i++)
			assertEquals(items[i], Phone.text(GameScreen.menuItems[i]));

		Phone.choose(0);
		Phone.waitScene(3);
		assertSame(v, Phone.view());
		assertEquals(GameView.ST_AIM, v.state);
		assertEquals(angle, v.cueAngle);

		back(10);
		Phone.choose(1);
		Phone.waitScene(5);
		// no difficulty item in a game
		assertEquals(2, GameScreen.menuItems.length);
		back(10);
		Phone.choose(2);
		Phone.waitScene(7);
		assertEquals(Strings.strings[4], Phone.text(GameScreen.titleLabel));
		back(10);
		Phone.choose(3);
		Phone.waitScene(2);
		assertNull(Phone.view());
	}
}
