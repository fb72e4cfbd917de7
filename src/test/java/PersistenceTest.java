/*
 * Changes settings, adds a record and saves a game over the file-backed record store, then exits
 * through the confirmation. It restarts the MIDlet and checks that vibration, difficulty, the
 * record and the saved game come back.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PersistenceTest
{
	@Test
	public void writtenOnExitAndReadOnTheNextStart() throws Exception
	{
		// the file store keeps "chap" between the two starts
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		Phone.rms = "file";
		Phone.toMenu(Phone.LEFT_SOFT);
		Phone.choose(2);
		Phone.waitScene(5);
		Phone.choose(1);
		Phone.choose(2);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScene(2);
		GameScreen.insertRecord(42, 1);
		Phone.newGame(0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScene(10);
		byte[] savedGame = GameScreen.extraData;
		Phone.choose(3);
		Phone.waitScene(2);
		Phone.choose(6);
		Phone.waitScene(14);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScene(9);
		Phone.press(Phone.LEFT_SOFT);
		// The wait lasts until the ended MIDlet leaves GMidlet.instance null.
		Phone.waitFor(new Phone.Condition() { public boolean holds() { return GMidlet.instance == null; } });

		// the emulator fails to close the ended MIDlet's players, which would stop the next start
		((java.util.List) Phone.get(MIDletBridge.class, "players")).clear();
		// These fields are set away from the saved values, so the assertions below can pass only
		// if the restart reads them back from the store.
		GameScreen.vibrationOn = true;
		GameView.difficulty = 0;
		GameScreen.recordScores[0] = 0;
		GameScreen.hasSavedGame = false;
		GameScreen.extraData = new byte[] { 0 };
		Phone.start();
		assertFalse(GameScreen.vibrationOn);
		assertEquals(1, GameView.difficulty);
		assertEquals(42, GameScreen.recordScores[0]);
		assertTrue(GameScreen.hasSavedGame);
		assertArrayEquals(savedGame, GameScreen.extraData);
	}
}
