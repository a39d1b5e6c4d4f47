package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Text and stream helpers of the MIDlet.
 */
public class a
{
	/**
	 * Splits text at each delimiter, keeping empty fields: "x;;y" gives three.
	 */
	public static String[] a(String text, String delimiter, int delimiterLength)
	{
		Vector parts = new Vector();
		int start = 0;
		int end = text.indexOf(delimiter);
		while (end >= 0)
		{
			parts.addElement(text.substring(start, end));
			start = end + delimiterLength;
			end = text.indexOf(delimiter, start);
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Reads a whole number.
	 */
	public static int a_5(String text)
	{
		return Integer.parseInt(text);
	}

	/**
	 * Reads a stream to its end and closes it.
	 */
	static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		try
		{
			while ((n = in.read(buffer)) > 0)
			{
				bytes.write(buffer, 0, n);
			}
		}
		finally
		{
			in.close();
		}
		return bytes.toByteArray();
	}
}
