/*
 * Checks the settings menu opened from the main menu: the sound item toggles the volume and the
 * looping tune, the vibration item toggles vibration, and the difficulty item cycles through three
 * labels. At the hardest level a knock-off then scores 30.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SettingsTest
{
	// the looping tune; all eight players exist
	static Player music()
	{
		// Reads SoundPlayer's private players array by reflection, and index 0 is taken as the
		// tune.
		Player[] players = (Player[]) Phone.get(SoundPlayer.instance, "players");
		for (int i = 0; i < players.length; i++)
			assertNotNull(players[i]);
		return players[0];
	}

	private static String label(int item)
	{
		return Phone.text(GameScreen.menuItems[item]);
	}

	@Test
	public void soundVibrationAndDifficulty() throws Exception
	{
		Phone.toMenu(Phone.LEFT_SOFT);
		assertEquals(Player.STARTED, music().getState());
		Phone.choose(2);
		Phone.waitScene(5);
		assertEquals(3, GameScreen.menuItems.length);
		assertEquals(Strings.strings[8] + Strings.strings[9], label(0));

		Phone.press(Phone.FIRE);
		assertFalse(SoundPlayer.isVolumeOn());
		assertEquals(Strings.strings[8] + Strings.strings[10], label(0));
		assertNotEquals(Player.STARTED, music().getState());
		Phone.press(Phone.FIRE);
		assertTrue(SoundPlayer.isVolumeOn());
		assertEquals(Player.STARTED, music().getState());

		Phone.choose(1);
		assertFalse(GameScreen.vibrationOn);
		assertEquals(Strings.strings[60] + Strings.strings[10], label(1));
		Phone.press(Phone.FIRE);
		assertTrue(GameScreen.vibrationOn);

		assertEquals(Strings.strings[57], label(2));
		Phone.choose(2);
		assertEquals(Strings.strings[58], label(2));
		Phone.choose(2);
		assertEquals(Strings.strings[59], label(2));
		Phone.choose(2);
		assertEquals(Strings.strings[57], label(2));
		// Two more presses move from the first label to the third, which is difficulty 2.
		Phone.choose(2);
		Phone.choose(2);
		assertEquals(2, GameView.difficulty);

		// the hardest setting triples the points of a knock-off
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScene(2);
		Phone.newGame(0);
		Phone.knockOff();
		// A knock-off that scores 10 at difficulty 0 scores three times that here.
		assertEquals(30, Phone.view().score);
	}
}
