/*
 * Checks the exit offer screen: its right soft key leads to a confirmation and then back to the
 * menu, and its left soft key makes the emulator receive a platform request ending with a string
 * from the table.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void offerThenConfirmation() throws Exception
	{
		SiteTest.listen();
		Phone.toMenu(Phone.LEFT_SOFT);
		Phone.choose(6);
		Phone.waitScene(14);
		assertEquals(Strings.strings[41], Phone.text(GameScreen.titleLabel));
		assertTrue(Strings.strings[88].startsWith(Phone.text(GameScreen.listItems[0])));
		assertEquals(Strings.strings[20], Phone.text(GameScreen.headerLabel));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScene(9);
		assertEquals(Strings.strings[5], Phone.text(GameScreen.titleLabel));
		assertEquals(Strings.strings[21], Phone.footer());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScene(2);

		Phone.choose(6);
		Phone.waitScene(14);
		Phone.press(Phone.LEFT_SOFT);
		SiteTest.waitRequest(Strings.strings[89]);
	}
}
