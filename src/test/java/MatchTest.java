/*
 * Plays a full match against the computer after typing the cheat code on the about screen, ending
 * rounds with the unlocked digit keys. It then checks the row moves, the match result, the records
 * table and the reset for a new match.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MatchTest
{
	// empties the white side with the unlocked key and waits for the round's result
	private static void winRound(final GameView v, int cheatKey) throws Exception
	{
		Phone.pressAll(Phone.FIRE, cheatKey);
		Phone.waitFor(new Phone.Condition() { public boolean holds() { return v.state == GameView.ST_ROUND_OVER; } });
		assertEquals(0, v.roundResult);
		assertEquals(Strings.strings[24], Phone.text(GameScreen.headerLabel));
	}

	@Test
	public void roundsMatchAndRecord() throws Exception
	{
		Phone.toMenu(Phone.LEFT_SOFT);
		Phone.choose(4);
		Phone.waitScene(8);
		Phone.type(Strings.strings[48]);
		assertTrue(GameScreen.cheatUnlocked);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScene(2);
		final GameView v = Phone.newGame(0);
		Phone.knockOff();
		assertEquals(10, v.score);
		Phone.waitFor(new Phone.Condition() { public boolean holds() { return v.turnPlayer == 1 && v.state == GameView.ST_SELECT; } });

		winRound(v, '0');
		assertTrue(v.textIndex >= 62 && v.textIndex <= 71);
		assertEquals(6, v.redRow);
		Phone.press(Phone.FIRE);
		assertEquals(GameView.ST_SELECT, v.state);
		// After red wins with its row at 6, red's pieces sit at 24 * 6 - 84 = 60 and white's stay
		// at row 0, y -84.
		assertEquals((24 * 6 - 84) << 16, v.ballY[1]);
		assertEquals(-84 << 16, v.ballY[0]);

		winRound(v, '7');
		assertEquals(1, v.redRow);
		Phone.press(Phone.FIRE);
		winRound(v, '0');
		assertEquals(72, v.textIndex);
		Phone.press(Phone.FIRE);
		assertEquals(GameView.ST_MATCH_OVER, v.state);
		assertEquals(Strings.strings[85], Phone.text(v.resultLabel));
		// The match's 10 points, from the single knock-off, take the top place in the records.
		assertEquals(10, GameScreen.recordScores[0]);

		Phone.press(Phone.FIRE);
		assertEquals(GameView.ST_SELECT, v.state);
		assertEquals(0, v.whiteRow);
		assertEquals(7, v.redRow);
		assertEquals(84 << 16, v.ballY[1]);
	}
}
