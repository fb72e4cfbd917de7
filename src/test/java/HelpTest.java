/*
 * Opens the help screen and checks that its text is wrapped to lines no wider than 228 pixels,
 * with more lines than fit at once.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest
{
	@Test
	public void wrappedTextPages() throws Exception
	{
		Phone.toMenu(Phone.LEFT_SOFT);
		Phone.choose(3);
		Phone.waitScene(7);
		Phone.waitFor(new Phone.Condition() { public boolean holds() { return GameScreen.listVisible > 0; } });
		assertTrue(GameScreen.listItems.length > GameScreen.listVisible);
		for (int i = 0; i < GameScreen.listItems.length; i++)
			assertTrue(GameScreen.listItems[i].getWidth() <= 228);
		// DOWN scrolls by a whole page of visible lines, and UP goes back to the top.
		Phone.press(Phone.DOWN);
		assertEquals(GameScreen.listVisible, GameScreen.listScroll);
		Phone.press(Phone.UP);
		assertEquals(0, GameScreen.listScroll);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScene(2);
	}
}
