/*
 * Fills the fixed table of 90 strings from a resource holding two UTF records: all texts joined
 * end to end, then one char per string giving its length.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// text strings loaded from a resource file
public final class Strings
{
	// text strings	
	public static String[] strings = new String[90];

	// static instance
	private final static Strings instance = new Strings();

	// load strings from the resource file
	public static void load(String fileName) throws IOException
	{
		InputStream is = null;

		if ((is = instance.getClass().getResourceAsStream(fileName)) != null)
		{
			DataInputStream dis = new DataInputStream(is);

			String allStrings;
			String lengths;

			try
			{
				allStrings = dis.readUTF();
				lengths = dis.readUTF();
			}
			finally
			{
				dis.close();
			}

			int n = lengths.length();

			// A count other than 90 is rejected before any entry is replaced.
			if (n != strings.length)
				throw new IOException("Wrong string count: "+n);

			for (int i=0, pos=0; i<n; i++)
			{
				// The char's code value is the length, so one text is at most 65535 chars.
				int len = lengths.charAt(i);
				strings[i] = allStrings.substring(pos, pos + len);				
				pos += len;
			}
		}
		else
			throw new IOException(fileName + ": File not found");
	}
}
