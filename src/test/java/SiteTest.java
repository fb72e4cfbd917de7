import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class SiteTest
{
	// what the emulator was asked to open through platformRequest
	static final Vector<String> requests = new Vector<String>();

	static void listen()
	{
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) { requests.addElement(text); }
		});
	}

	static void waitRequest(final String url) throws Exception
	{
		// Messages come from the emulator's thread; Vector's methods are synchronized.
		Phone.waitFor(new Phone.Condition() { public boolean holds() { return requests.size() > 0 && requests.lastElement().endsWith(url); } });
		// the emulator answers that it did not handle it, so the game goes back to the menu
		Phone.waitScene(2);
	}

	@Test
	public void siteItemOpensTheAddress() throws Exception
	{
		listen();
		Phone.toMenu(Phone.LEFT_SOFT);
		// SiteURL comes from game.jad, which start passes as the descriptor.
		assertEquals("http://localhost/", GMidlet.siteUrl);
		Phone.choose(5);
		waitRequest("http://localhost/");
	}
}
