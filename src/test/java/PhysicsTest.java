import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class PhysicsTest
{
	@BeforeClass
	public static void phone() throws Exception
	{
		// GameView draws with the phone's images, so the MIDlet runs
		Phone.start();
	}

	// a table with no pieces, in the middle of red's shot
	private static GameView table()
	{
		// With the computer on side 0, a passed turn goes to its planning state.
		GameView.againstComputer = true;
		GameView v = new GameView(GMidlet.canvas);
		for (int i = 0; i < 16; i++)
			v.ballActive[i] = false;
		v.turnPlayer = 1;
		v.state = GameView.ST_SIMULATION;
		return v;
	}

	/**
	 * Positions and speeds are whole units, turned into 16.16 fixed point.
	 */
	private static void put(GameView v, int ball, int x, int y, int velX, int velY)
	{
		v.ballActive[ball] = true;
		v.ballX[ball] = x << 16;
		v.ballY[ball] = y << 16;
		v.ballVelX[ball] = velX << 16;
		v.ballVelY[ball] = velY << 16;
	}

	private static void settle(GameView v)
	{
		// Up to 2000 steps of 25 ms, 50 simulated seconds; still moving after that fails.
		for (int i = 0; i < 2000 && v.state == GameView.ST_SIMULATION; i++)
			v.update(25, 0, 0);
		assertNotEquals(GameView.ST_SIMULATION, v.state);
	}

	@Test
	public void equalPiecesHeadOnExchangeSpeeds()
	{
		GameView v = table();
		put(v, 0, 0, 0, 0, 0);
		put(v, 1, 0, 40, 0, -60);
		int speed = 0;
		// Piece 1 starts 40 away at speed -60; small steps catch its speed just before contact.
		for (int i = 0; i < 400 && v.ballVelY[0] == 0; i++)
		{
			speed = v.ballVelY[1];
			v.update(5, 0, 0);
		}
		// The tolerance, 1 << 16, is one unit.
		assertEquals(speed, v.ballVelY[0], 1 << 16);
		assertEquals(0, v.ballVelY[1], 1 << 16);
		assertEquals(0, v.ballVelX[0], 1 << 16);
	}

	@Test
	public void frictionStopsAPieceAndPassesTheTurn()
	{
		GameView v = table();
		// A white piece in a corner keeps side 0 on the table, so the round does not end.
		put(v, 0, -84, -84, 0, 0);
		put(v, 1, 0, 60, 0, -30);
		settle(v);
		assertEquals(0, v.ballVelY[1]);
		assertTrue(v.ballActive[1]);
		assertTrue(v.ballY[1] < 40 << 16 && v.ballY[1] > 0);
		// the computer plays side 0
		assertEquals(0, v.turnPlayer);
		assertEquals(GameView.ST_COMPUTER_PLAN, v.state);
	}

	@Test
	public void knockOffPointsAndStages()
	{
		GameView.difficulty = 0;
		GameView v = table();
		put(v, 1, 0, 80, 0, 0);
		put(v, 6, -90, 80, 0, 0);
		for (int i = 0; i < 3; i++)
			put(v, i * 2, 90, i * 30 - 60, 60, 0);
		settle(v);
		// At difficulty 0 the n-th knock-off of a shot scores 10 * n * n: 10, 40, 90.
		assertEquals(10 + 40 + 90, v.score);
		assertEquals(1, v.stage);

		// a new round's shot: four more reach the next stage
		v.bonusFlag = 0;
		v.knockOffs = 0;
		v.turnPlayer = 1;
		v.state = GameView.ST_SIMULATION;
		for (int i = 0; i < 4; i++)
			put(v, 8 + i * 2, 90, i * 30 - 60, 60, 0);
		settle(v);
		// 140 from before, plus 10 + 40 + 90 + 160 for four = 440.
		assertEquals(140 + 10 + 40 + 90 + 160, v.score);
		assertEquals(2, v.stage);

		// white's knock-offs score nothing
		v.turnPlayer = 0;
		v.state = GameView.ST_SIMULATION;
		put(v, 8, 90, 0, 60, 0);
		settle(v);
		assertEquals(440, v.score);
	}

	@Test
	public void rowsAfterARound()
	{
		GameView v = table();
		put(v, 1, 0, 84, 0, 0);
		v.update(25, 0, 0);
		assertEquals(GameView.ST_ROUND_OVER, v.state);
		assertEquals(0, v.roundResult);
		assertEquals(6, v.redRow);
		// 0x80 in the second argument moves on from the round's result.
		v.update(25, 0x80, 0);
		assertEquals(GameView.ST_SELECT, v.state);
		// Red's row 6 puts piece 1 at 24 * 6 - 84 = 60.
		assertEquals((24 * 6 - 84) << 16, v.ballY[1]);
		assertEquals(-84 << 16, v.ballY[0]);

		// red's win pushes white's row where they meet
		v = table();
		v.whiteRow = 5;
		v.redRow = 6;
		put(v, 1, 0, 84, 0, 0);
		v.update(25, 0, 0);
		assertEquals(4, v.whiteRow);
		assertEquals(5, v.redRow);

		// white's win moves its row and takes back the round's points and stage
		v = table();
		v.score = 50;
		v.stage = 1;
		v.bonusFlag = 1;
		put(v, 0, 0, -84, 0, 0);
		v.update(25, 0, 0);
		assertEquals(1, v.roundResult);
		assertEquals(1, v.whiteRow);
		assertEquals(0, v.score);
		assertEquals(0, v.stage);
		v.update(25, 0x80, 0);
		// After white's win, side 0, the computer, plays next.
		assertEquals(GameView.ST_COMPUTER_PLAN, v.state);

		// neither: the rows stay and red moves next
		v = table();
		v.update(25, 0, 0);
		assertEquals(-1, v.roundResult);
		assertEquals(84, v.textIndex);
		assertEquals(0, v.whiteRow);
		assertEquals(7, v.redRow);
		assertEquals(1, v.turnPlayer);
	}

	@Test
	public void windSpritesStepEvery220ms()
	{
		GameView v = table();
		v.state = GameView.ST_SELECT;
		v.windMode = 1;
		v.spriteFrame[0] = 0;
		for (int i = 0; i < 12; i++)
			v.update(50, 0, 0);
		assertEquals(2, v.spriteFrame[0]);
	}

	// the red pieces counted on the path from (0, 0) along (dx, dy) to the table's edge
	private static int reds(GameView v, int dx, int dy) throws Exception
	{
		// The private method leaves its count in redHits.
		Method m = GameView.class.getDeclaredMethod("countBallsOnSide", int.class, int.class, int.class, int.class);
		m.setAccessible(true);
		m.invoke(v, 0, 0, dx << 16, dy << 16);
		return ((Integer) Phone.get(v, "redHits")).intValue();
	}

	@Test
	public void computerAim() throws Exception
	{
		// a planned shot along +x shows its aim along +x
		GameView v = table();
		put(v, 0, 0, 0, 0, 0);
		v.turnPlayer = 0;
		v.state = GameView.ST_COMPUTER_PLAN;
		GameView.targetBall = 0;
		GameView.targetVelX = 60 << 16;
		GameView.targetVelY = 0;
		v.update(25, 0, 0);
		assertEquals(GameView.ST_COMPUTER_AIM, v.state);
		// cueAngle is in radians, 16.16; a cosine near 1 means along +x.
		assertEquals(1, Math.cos(v.cueAngle / 65536.0), 0.01);

		// a path that leaves by an edge on the negative side passes the pieces on it
		v = table();
		put(v, 1, 20, -40, 0, 0);
		put(v, 3, -40, 20, 0, 0);
		// (1, -2) times 20 reaches piece 1 at (20, -40); (-2, 1) times 20 reaches piece 3 at (-40,
		// 20).
		assertEquals(1, reds(v, 1, -2));
		assertEquals(1, reds(v, -2, 1));
	}
}
