package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The wait screen: a turning arc, moved on by the loader as the answer comes in.
 */
public class WaitScreen extends Canvas
{
	private final int foreground;
	private final int background;
	private int step;

	public WaitScreen(int foreground, int background)
	{
		this.foreground = foreground;
		this.background = background;
	}

	/**
	 * Shows that more of the answer has come.
	 */
	void advance()
	{
		// Called from the loader's thread. Each step turns the 90-degree arc by 45 degrees, so 8
		// steps make a full turn.
		step++;
		repaint();
	}

	protected void paint(Graphics g)
	{
		g.setColor(background);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(foreground);
		g.fillArc(getWidth() / 2 - 20, getHeight() / 2 - 20, 40, 40, step * 45, 90);
	}
}
