import static org.junit.Assert.*;

import org.junit.Test;

public class AboutTest
{
	@Test
	public void versionAndCode() throws Exception
	{
		Phone.toMenu(Phone.LEFT_SOFT);
		Phone.choose(4);
		Phone.waitScene(8);
		assertEquals(Strings.strings[7], Phone.text(GameScreen.titleLabel));
		boolean version = false;
		for (int i = 0; i < GameScreen.listItems.length; i++)
			version |= (Strings.strings[44] + "1.0.0").equals(Phone.text(GameScreen.listItems[i]));
		assertTrue(version);
		String code = Strings.strings[48];
		// a wrong sequence of the code's length does not unlock, and one more digit starts over
		Phone.type(code.substring(1) + code.charAt(0) + "1");
		assertFalse(GameScreen.cheatUnlocked);
		Phone.type(code);
		assertTrue(GameScreen.cheatUnlocked);
	}
}
