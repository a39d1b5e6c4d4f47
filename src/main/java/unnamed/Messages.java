package unnamed;

import java.util.Hashtable;

/**
 * The MIDlet's messages, read from the key=value lines of /messages.txt in the JAR.
 */
public class Messages
{
	private static Hashtable messages;

	/**
	 * The message for a key; a key with no message gives the key back.
	 */
	public static synchronized String get(String key)
	{
		// The file is read once, on first use. If reading fails, the table stays empty and every
		// key comes back unchanged.
		if (messages == null)
		{
			messages = new Hashtable();
			try
			{
				byte[] text = Util.read(Messages.class.getResourceAsStream("/messages.txt"));
				String[] lines = Util.split(new String(text, "UTF-8"), "\n", 1);
				for (int i = 0; i < lines.length; i++)
				{
					int equals = lines[i].indexOf('=');
					// A line needs a non-empty key, and # starts a comment line. Lines split at \n
					// only, so a \r stays at the end of the value.
					if (equals > 0 && !lines[i].startsWith("#"))
					{
						messages.put(lines[i].substring(0, equals), lines[i].substring(equals + 1));
					}
				}
			}
			catch (Exception e)
			{
				System.out.println("messages: " + e);
			}
		}
		String message = (String) messages.get(key);
		return message == null ? key : message;
	}
}
