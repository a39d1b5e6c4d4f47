package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lanvirel.PhoneStreamFX;

/**
 * The camera viewer: shows a camera's frames one after another, in a thread of
 * its own, until Back. This one is for CTM cameras; EyeViewer, for Eye cameras, builds on it.
 */
public class Viewer extends Canvas implements Runnable, CommandListener
{
	/**
	 * The label is looked up once, when the class loads.
	 */
	private static final Command BACK_CMD = new Command(Messages.get("Back"), Command.BACK, 1);

	private final String url;
	private final Displayable returnScreen;
	private Image frame;
	private volatile boolean running = true;

	/**
	 * The frames come from data (InitCam's answer) when given, else from the
	 * record's CTM camera address; a username and password go with each request.
	 */
	public Viewer(String[] entry, String username, String password, String data, Displayable returnScreen)
	{
		StringBuffer url = new StringBuffer(data != null ? data : entry[1]);
		// An InitCam answer may already carry a query, as in /cam/3?live=1, so format then follows
		// with &: /cam/3?live=1&format=0.
		url.append(url.toString().indexOf('?') < 0 ? "?format=" : "&format=");
		url.append(PhoneStreamFX.imageFormat);
		// Either one given adds both. Util.encode turns a null one into the text null.
		if (username != null || password != null)
		{
			url.append("&username=");
			url.append(Util.encode(username));
			url.append("&password=");
			url.append(Util.encode(password));
		}
		this.url = url.toString();
		this.returnScreen = returnScreen;
		addCommand(BACK_CMD);
		setCommandListener(this);
		// The frame thread starts here, before the viewer is ever shown.
		new Thread(this).start();
	}

	public void run()
	{
		while (running)
		{
			try
			{
				byte[] image = Loader.fetch(url);
				frame = Image.createImage(image, 0, image.length);
				repaint();
				// About 250 ms between frames, plus the time of the fetch.
				Thread.sleep(250);
			}
			catch (InterruptedException e)
			{
				return;
			}
			catch (Exception e)
			{
				System.out.println(url + ": " + e);
				// Only the first failure alerts, and the loop ends with it. A fetch that fails
				// after Back shows nothing.
				if (running)
				{
					running = false;
					PhoneStreamFX.showAlert(Messages.get("Error"), Messages.get("A_ERR_2"), AlertType.ERROR, Alert.FOREVER, returnScreen);
				}
			}
		}
	}

	public void commandAction(Command c, Displayable d)
	{
		// The thread stops at its next check of running; a fetch under way still finishes.
		running = false;
		PhoneStreamFX.display.setCurrent(returnScreen);
	}

	protected void paint(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The thumbnail is shown until the first frame arrives.
		Image image = frame != null ? frame : PhoneStreamFX.thumbnail;
		if (image != null)
		{
			g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
