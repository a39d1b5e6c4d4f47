package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Text and stream helpers of the MIDlet.
 */
public class Util
{
	/**
	 * Splits text at each delimiter, keeping empty fields: "x;;y" gives three.
	 */
	public static String[] split(String text, String delimiter, int delimiterLength)
	{
		Vector parts = new Vector();
		int start = 0;
		// Each next field starts delimiterLength chars after a delimiter. Empty text gives one
		// empty field, and a trailing delimiter gives an empty last field.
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
	public static int parseInt(String text)
	{
		return Integer.parseInt(text);
	}

	/**
	 * Percent-encodes text, as UTF-8, for a URL's query: all but letters, digits and "-_.~".
	 */
	public static String encode(String text)
	{
		byte[] bytes;
		try
		{
			// String.valueOf makes a null text the four letters "null".
			bytes = String.valueOf(text).getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			bytes = String.valueOf(text).getBytes();
		}
		StringBuffer result = new StringBuffer();
		for (int n = 0; n < bytes.length; n++)
		{
			// The mask keeps bytes in 0..255, so the bytes of non-ASCII chars index the hex table
			// properly. Example: '+' is 0x2B and gives %2B.
			int c = bytes[n] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0)
			{
				result.append((char) c);
			}
			else
			{
				result.append('%');
				result.append("0123456789ABCDEF".charAt(c >> 4));
				result.append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return result.toString();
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
			// read gives -1 at the end, and it never gives 0 for a non-empty buffer.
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
