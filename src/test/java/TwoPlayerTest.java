/*
 * Starts the two-player mode. After red's shot, side 0 gets a turn by keys, RIGHT moves its choice
 * to another even-indexed piece, and that piece's shot hands the turn back to side 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TwoPlayerTest
{
	@Test
	public void secondItemHandsSideZeroToTheKeys() throws Exception
	{
		Phone.toMenu(Phone.LEFT_SOFT);
		final GameView v = Phone.newGame(1);
		assertFalse(GameView.againstComputer);
		Phone.pressAll(Phone.FIRE, Phone.FIRE);
		Phone.waitFor(new Phone.Condition() { public boolean holds() { return v.turnPlayer == 0 && v.state == GameView.ST_SELECT; } });
		int first = v.activeBall;
		assertEquals(0, first & 1);
		Phone.press(Phone.RIGHT);
		assertNotEquals(first, v.activeBall);
		assertEquals(0, v.activeBall & 1);
		final int shooter = v.activeBall, y = v.ballY[shooter];
		Phone.pressAll(Phone.FIRE, Phone.FIRE);
		Phone.waitFor(new Phone.Condition() { public boolean holds() { return v.ballY[shooter] != y; } });
		Phone.waitFor(new Phone.Condition() { public boolean holds() { return v.turnPlayer == 1 && v.state == GameView.ST_SELECT; } });
	}
}
