/*
 * Shows the application's name, under PhoneStreamFX.thumbnail when there is one, on black. The
 * first time the canvas is shown, it starts a thread that sleeps 1.5 seconds and then calls
 * midlet.startMain.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import lanvirel.PhoneStreamFX;

/**
 * The splash screen: the application's name, then, a short while after it is shown, the main menu.
 */
public class Splash extends Canvas implements Runnable
{
	private final PhoneStreamFX midlet;
	private boolean started;

	public Splash(PhoneStreamFX midlet)
	{
		this.midlet = midlet;
	}

	protected void showNotify()
	{
		// showNotify runs each time the canvas comes back on screen, so started keeps it to one
		// timer thread and to at most one startMain call.
		if (!started)
		{
			started = true;
			new Thread(this).start();
		}
	}

	public void run()
	{
		try
		{
			Thread.sleep(1500);
		}
		catch (InterruptedException e)
		{
			return;
		}
		midlet.startMain();
	}

	protected void paint(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The thumbnail's bottom and the text's top both sit at the centre, which stacks the
		// picture above the name.
		if (PhoneStreamFX.thumbnail != null)
		{
			g.drawImage(PhoneStreamFX.thumbnail, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
		}
		g.setColor(0xFFFFFF);
		g.drawString("Phone StreamFX", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
	}
}
