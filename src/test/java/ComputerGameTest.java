/*
 * Plays one shot against the computer and waits for its reply, checking the opening table first.
 * Even-indexed pieces belong to side 0 and odd ones to side 1, which the keys move.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ComputerGameTest
{
	@Test
	public void shotAndTheComputersAnswer() throws Exception
	{
		Phone.toMenu(Phone.LEFT_SOFT);
		final GameView v = Phone.newGame(0);
		for (int i = 0; i < 16; i++)
		{
			assertTrue(v.ballActive[i]);
			assertEquals((i % 2 == 0 ? -84 : 84) << 16, v.ballY[i]);
		}
		assertEquals(1, v.turnPlayer);
		Phone.press(Phone.FIRE);
		assertEquals(GameView.ST_AIM, v.state);
		final int angle = v.cueAngle;
		// Holding LEFT until the angle changes and then DOWN until power drops below 0x78 in 16.16
		// fixed point gives a shot with a new direction.
		Phone.hold(Phone.LEFT, new Phone.Condition() { public boolean holds() { return v.cueAngle != angle; } });
		Phone.hold(Phone.DOWN, new Phone.Condition() { public boolean holds() { return v.power < 0x78 << 16; } });
		final int shooter = v.activeBall, x = v.ballX[shooter], y = v.ballY[shooter];
		final int[] whiteY = new int[8];
		for (int i = 0; i < 8; i++)
			whiteY[i] = v.ballY[i * 2];
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() { public boolean holds() { return v.ballX[shooter] != x || v.ballY[shooter] != y; } });
		// the computer plays side 0, then the turn comes back
		Phone.waitFor(new Phone.Condition() { public boolean holds()
		{
			boolean moved = false;
			for (int i = 0; i < 8; i++)
				moved |= v.ballY[i * 2] != whiteY[i];
			return moved && v.turnPlayer == 1 && v.state == GameView.ST_SELECT;
		} });
		// The piece selected for the player's next shot is an odd one.
		assertEquals(1, v.activeBall & 1);
	}
}
