package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * The Eye camera viewer: its frames come from data (an InitEyeCam answer other
 * than OK) when given, else from the record's Eye camera address.
 */
public class EyeViewer extends Viewer
{
	public EyeViewer(String[] entry, String data, Displayable returnScreen)
	{
		// No username or password: Eye camera frame requests carry neither.
		super(entry, null, null, data != null ? data : entry[2], returnScreen);
	}
}
