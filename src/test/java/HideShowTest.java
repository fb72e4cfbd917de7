import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class HideShowTest
{
	@Test
	public void overlayUntilAKey() throws Exception
	{
		// the splash's "no" leaves the sound off
		Phone.toMenu(Phone.RIGHT_SOFT);
		assertFalse(GameScreen.soundOn);
		assertFalse(SoundPlayer.isVolumeOn());
		assertNotEquals(Player.STARTED, SettingsTest.music().getState());

		// another screen covers the canvas and goes, as a call would on a phone
		final Display display = Display.getDisplay(GMidlet.instance);
		// Covering the canvas pauses the loop and raises the overlay.
		display.setCurrent(new Form(""));
		Phone.waitFor(new Phone.Condition() { public boolean holds() { return GMidlet.canvas.paused && GameScreen.hidden; } });
		display.setCurrent(GMidlet.canvas);
		Phone.waitFor(new Phone.Condition() { public boolean holds() { return !GMidlet.canvas.paused; } });
		// The loop resumes, but the overlay stays until a key.
		assertTrue(GameScreen.hidden);
		// the key only takes the overlay away
		Phone.press(Phone.DOWN);
		assertFalse(GameScreen.hidden);
		// The key that removed the overlay did not move the selection.
		assertEquals(0, GameScreen.selectedIndex);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameScreen.selectedIndex);
	}
}
