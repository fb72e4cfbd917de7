/*
 * Checks game helpers directly: fixed-point trigonometry and roots, bitmap font widths, line
 * wrapping, sorted record insertion and the strings file's load errors.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class RulesTest
{
	/**
	 * Compares a 16.16 fixed-point value with a double to within 0.01, so 32768 stands for 0.5.
	 */
	private static void near(double expected, int fixed)
	{
		assertEquals(expected, fixed / 65536.0, 0.01);
	}

	@Test
	public void fixedMathAgainstKnownValues()
	{
		// Pi in 16.16 fixed point is 3.14159 * 65536 rounded, and pi / 6 truncates to 34314.
		int pi = 205887;
		near(0.5, FixedMath.sin(pi / 6));
		near(1, FixedMath.sin(pi / 2));
		near(-0.866, FixedMath.sin(pi * 5 / 3));
		near(1, FixedMath.cos(0));
		near(-0.5, FixedMath.cos(pi * 2 / 3));
		near(-1, FixedMath.cos(pi));
		near(0.5, FixedMath.cos(pi * 5 / 3));
		near(2, FixedMath.sqrt(4 << 16));
		near(1.4142, FixedMath.sqrt(2 << 16));
		near(Math.PI / 2, FixedMath.acos(0));
		near(Math.PI / 3, FixedMath.acos(32768));
		near(0, FixedMath.acos(65536));
		near(0, FixedMath.asin(0));
		near(Math.PI / 6, FixedMath.asin(32768));
		near(Math.PI / 2, FixedMath.asin(65536));
	}

	@Test
	public void bitmapFontWidths()
	{
		// 'А' 16 and 'Б' 15 wide, one pixel of negative spacing between them
		assertEquals(30, new BitmapFont("АБ", 0).getWidth());
		// a character the font lacks takes a space's width
		assertEquals(new BitmapFont("А А", 0).getWidth(), new BitmapFont("АZА", 0).getWidth());
		// 'А' is 16 wide but advances 15 because of the negative spacing, and the missing 'Z'
		// advances like a space, 6 in font 0.
		assertEquals(15, BitmapFont.charAdvance('А', 0));
		assertEquals(6, BitmapFont.charAdvance('Z', 0));
		assertEquals(7, BitmapFont.charAdvance(' ', 1));
	}

	private static String[] wrap(String text)
	{
		GameScreen.setList(null, text);
		String[] lines = new String[GameScreen.listItems.length];
		for (int i = 0; i < lines.length; i++)
			lines[i] = GameScreen.listItems[i].toString();
		return lines;
	}

	@Test
	public void lineWrapping()
	{
		assertArrayEquals(new String[] { "аб", "вг" }, wrap("аб\nвг"));
		// 'а' is 11 px with spacing: 20 fit in 228, the 21st overflows
		String twenty = "аааааааааааааааааааа";
		// The line breaks at the space, which is dropped. Without a space it breaks where the 21st
		// letter overflows, though a period still fits after twenty.
		assertArrayEquals(new String[] { "ааааааааааааааа", "ааааааааа" }, wrap("ааааааааааааааа ааааааааа"));
		assertArrayEquals(new String[] { twenty + ".", "аа" }, wrap(twenty + ".аа"));
		assertArrayEquals(new String[] { twenty, "аа" }, wrap(twenty + "аа"));
	}

	@Test
	public void recordsStaySorted()
	{
		int[] scores = GameScreen.recordScores;
		for (int i = 0; i < scores.length; i++)
			scores[i] = 100 - i * 10;
		GameScreen.insertRecord(75, 1);
		// 75 goes in between 80 and 70 and pushes 10 out. 20 ties the last place and 5 is lower,
		// so neither enters.
		assertArrayEquals(new int[] { 100, 90, 80, 75, 70, 60, 50, 40, 30, 20 }, scores);
		assertEquals(1, GameScreen.recordLevels[3]);
		GameScreen.insertRecord(20, 2);
		GameScreen.insertRecord(5, 2);
		assertArrayEquals(new int[] { 100, 90, 80, 75, 70, 60, 50, 40, 30, 20 }, scores);
		assertEquals(0, GameScreen.recordLevels[9]);
	}

	@Test
	public void stringsFileErrors()
	{
		try
		{
			// A missing resource and a file whose string count is wrong both fail with an
			// IOException.
			Strings.load("/none");
			fail();
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage().endsWith("File not found"));
		}
		try
		{
			Strings.load("/lng1");
			fail();
		}
		catch (IOException e)
		{
			assertEquals("Wrong string count: 1", e.getMessage());
		}
	}
}
