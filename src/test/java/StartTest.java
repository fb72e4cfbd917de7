/*
 * Walks the start-up path: the splash (scene 0), whose left soft key turns sound on; the loading
 * screen (scene 1), which ignores keys until its countdown runs out; and the main menu (scene 2)
 * with its seven item labels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void splashLoadingAndMainMenu() throws Exception
	{
		Phone.start();
		assertEquals(0, Phone.scene());
		assertEquals(Strings.strings[37], Phone.text(GameScreen.titleLabel));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitScene(1);
		assertTrue(GameScreen.soundOn);
		// a key before the three seconds are up does not leave the loading screen
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.scene());
		Phone.waitFor(new Phone.Condition() { public boolean holds() { return GameScreen.countdown <= 0; } });
		Phone.press(Phone.FIRE);
		Phone.waitScene(2);
		String[] labels = { Strings.strings[1], Strings.strings[2], Strings.strings[3], Strings.strings[4], Strings.strings[7], Strings.strings[13], Strings.strings[5] };
		assertEquals(labels.length, GameScreen.menuItems.length);
		for (int i = 0; i < labels.length; i++)
			assertEquals(labels[i], Phone.text(GameScreen.menuItems[i]));
	}
}
