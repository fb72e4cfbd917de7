import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn from glyph strip images. Each char maps to a charset row and an x range inside that
 * row's image.
 */
public final class BitmapFont
{
	// sets of characters per font
	private final static String[][] charsets = 
		{
			// font 1
			{
					"АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ"
					, "абвгдежзийклмнопрстуфхцчшщыъьэюя"
					, "0123456789();:.,!?-+*\"#@<>"
					, "№"
			}

			// font 2
			,{
					"АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ"
					, "абвгдежзийклмнопрстуфхцчшщыъьэюя"
					, "0123456789();:.,!?-+*\"#@<>/"
					, "abcdefghijklmnopqrstuvwxyz©"
			},
	}
	;

	// line height (in pixels) per font
	public final static int[] lineHeights = {24, 20};

	// spaces between letters per font
	public final static int[] letterSpacing = {-1, 2};

	// space widths per font
	public final static int[] spaceWidths = {7, 5};

	// x-coordinates array
	private final static short[][][] glyphX =
		{
				// font 1
				{
						{0, 16, 31, 46, 58, 77, 89, 112, 125, 141, 157, 174, 192, 213, 229, 246, 262, 277, 290, 305, 320,
						341, 355, 373, 388, 409, 432, 453, 470, 485, 498, 521, 536}
						, {0, 13, 26, 38, 47, 61, 74, 94, 104, 117, 130, 144, 158, 175, 188, 201, 214, 228, 238, 250, 263,
						279, 292, 306, 319, 337, 356, 373, 387, 399, 409, 426, 438}
						, {0, 14, 23, 36, 49, 64, 77, 91, 105, 119, 133, 140, 147, 155, 162, 169, 177, 184, 196, 205, 217,
						228, 243, 259, 276, 286, 296}
						, {0, 18}
				}

				// font 2
				,{
						{0, 12, 21, 30, 38, 51, 59, 74, 84, 94, 104, 115, 126, 139, 149, 162, 172, 182, 192, 203, 213,
						228, 238, 250, 259, 272, 287, 301, 313, 323, 332, 349, 359},
						{0, 9, 18, 26, 32, 42, 52, 67, 74, 83, 92, 101, 111, 123, 132, 142, 151, 160, 168, 177, 186,
						199, 208, 219, 228, 241, 256, 267, 277, 285, 292, 306, 314},

						{0, 11, 16, 26, 36, 47, 56, 66, 76, 84, 94, 99, 104, 109, 113, 117, 122, 125, 134, 141, 151,
						159, 169, 183, 198, 206, 214, 222},
						{0, 9, 18, 26, 35, 45, 51, 60, 69, 72, 77, 86, 89, 101,
						110, 120, 129, 138, 144, 151, 158, 167, 176, 189, 198, 207, 214, 229}
				}
		}
	;

	// glyph images per charset
	private static Image[][] glyphImages = {{null, null, null, null}, {null, null, null, null}};

	// image locations per charset (two values each)
	private static int[][] glyphOffsets =
		{
				{0, 2579, 2579, 1793, 4372, 1503, 124045, 366}
                , {5875, 526, 6401, 449, 6850, 595, 7445, 391}
		}
	;

	// array of glyph indexes
	private int[] glyphIndices;

	// text line
	private String text;

	// current font
	public int fontId;

	// text width
	private int width;

	// create bitmap text from the String
	public BitmapFont(String s, int ind)
	{
		layout(s, ind);
	}

	// load images
	private static void loadImages(int font_id)
	{
		for (int i = 0; i < charsets[font_id].length; i++)
		{
			// Images are loaded lazily and stay cached across every instance that uses the same
			// font.
			if (glyphImages[font_id][i] == null)
				glyphImages[font_id][i] = GameScreen.loadImage(glyphOffsets[font_id][i*2], glyphOffsets[font_id][i*2+1], 0);
		}
	}

	// static version
	public final static int heightOf(int ind)
	{
		return lineHeights[ind];
	}

	// get line height
	public final int getLineHeight()
	{
		return lineHeights[fontId];
	}

	// get text width
	public final int getWidth()
	{
		return width;
	}

	// the text
	public final String toString()
	{
		return text;
	}

	// set new text with the current font
	public final void setText(String s)
	{
		layout(s, fontId);
	}

	// "unload"-clean internal arrays
	public final void clear()
	{
		text = null;
		glyphIndices = null;
	}

	// transfer string to the array of indexes
	private void layout(String s, int ind)
	{
		clear();

		// A null string leaves the object cleared, so draw does nothing.
		if (s == null)
			return;

		fontId = ind;

		// load necessary images
		loadImages(ind);

		text = s;

		int ls = letterSpacing[ind];
		glyphIndices = new int[text.length()];
		// Width starts at minus one spacing so that n glyphs add only n-1 gaps.
		width = -ls;

		// one run for indexes and width
		for (int i = 0; i < glyphIndices.length; i++)
		{
			width += ls;
			final char ch = text.charAt(i);

			if (ch != ' ')
			{
				int y = 0;

				// search current character in charsets
				for (; y < charsets[ind].length; y++)
				{
					glyphIndices[i] = charsets[ind][y].indexOf(ch);

					if (glyphIndices[i] >= 0)
						break;
				}

				if (glyphIndices[i] < 0)
				{
					// unknown character, display like space
					glyphIndices[i] = -1;
					width += spaceWidths[ind];
				}
				else
				{
					// store charset index in the high byte
					width += glyphX[ind][y][glyphIndices[i]+1] - glyphX[ind][y][glyphIndices[i]];
					// The charset row goes into bits 24 and up, and the glyph index stays in the
					// low bits; -1 marks a space or an unknown char.
					glyphIndices[i] |= (y << 24);
				}
			}
			else
			{
				// space, do not search in charset, just set index to -1
				glyphIndices[i] = -1;
				width += spaceWidths[ind];
			}
		}
	}

	//
	// display text with the appropriate font
	public final void draw(Graphics g, int x, int y, int flags)
	{
		if (text == null)
			return;

		// Drawing is bounded to a 240x320 area.
		g.clipRect(0, 0, 240, 320);

		// store active clip
		final int cx = g.getClipX();
		final int cy = g.getClipY();
		final int cw = g.getClipWidth();
		final int ch = g.getClipHeight();

		int px = x;
		int py = y;
		final int lh = lineHeights[fontId];
		final int ls = letterSpacing[fontId];

		if (((flags & Graphics.BOTTOM) != 0))
			py -= lh; // equal to: py += (-lh)

		if (((flags & Graphics.HCENTER) != 0))
			px -= (width >> 1);
		else if (((flags & Graphics.RIGHT) != 0))	
			px -= width; // equal to: px += (-width)

		// loop through characters
		for (int y2 = 0, x2 = 0, i = 0; i < glyphIndices.length; i++)
		{
			// Only -1 has the sign bit set, since the row indexes are small; those entries advance
			// by one space width.
			if ((glyphIndices[i] & 0xffff0000) < 0)
			{
				// character in string not found in charset -> space character
				px += spaceWidths[fontId];
				continue;
			}

			// The mask 0xfff0000 keeps bits 24 to 27 before the shift, which covers row indexes 0
			// to 15.
			int k = (glyphIndices[i] & 0xfff0000) >> 24;
			Image fi = glyphImages[fontId][k];

			x2 = glyphX[fontId][k][(glyphIndices[i] & 0xffff)];
			int w = glyphX[fontId][k][(glyphIndices[i] & 0xffff)+1] - x2;

			// Clipping to a single glyph cell, within the active clip, lets the whole strip image
			// be drawn shifted left by x2.
			g.setClip(cx, cy, cw, ch);
			g.clipRect(px, py, w, lh);

			if (fi != null)
				g.drawImage(fi, px - x2, py, Graphics.TOP | Graphics.LEFT);

			px += w + ls;
		}

		// restore clip
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Advance of one char including letter spacing; unknown chars count as a space. Font 1 'А'
	 * gives 16 + (-1) = 15.
	 */
	public final static int charAdvance(char c, int ind)
	{
		int k = ind;
		int i;

		if (c != ' ')
		{
			// loop through all of the charsets until the character is found
			for (i = 0; i < charsets[k].length; i++)
			{
				int n = charsets[k][i].indexOf(c);

				if (n >= 0)
					return glyphX[k][i][n+1] - glyphX[k][i][n] + letterSpacing[k];
			}
		}

		return spaceWidths[k] + letterSpacing[k];
	}
}
