package lanvirel;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletTimer;

/**
 * Test helper: the MIDlet started from its JAD and JAR in MicroEmulator without a window,
 * driven as a user does, with the commands that its screens carry.
 */
class Phone
{
	/**
	 * Deleted on a fresh start, so record stores of earlier starts are gone.
	 */
	static final File HOME = new File("target/phone");

	static
	{
		// MicroEmulator keeps its record stores under user.home
		System.setProperty("user.home", HOME.getAbsolutePath());
	}

	private static Phone last;

	final MIDlet midlet;

	/** Starts the MIDlet; fresh forgets the settings of earlier starts. */
	Phone(boolean fresh) throws Exception
	{
		// The previous MIDlet is ended while it is still current, so only one runs and its stores
		// are not in use when they are deleted.
		if (last != null && MIDletBridge.getCurrentMIDlet() == last.midlet)
		{
			last.midlet.notifyDestroyed();
		}
		if (fresh)
		{
			delete(HOME);
		}
		// --rms file keeps record stores as files under user.home. This lets settings reach a
		// start made with fresh false.
		Headless.main(new String[] {"--rms", "file", "PhoneStreamFX.jad"});
		midlet = MIDletBridge.getCurrentMIDlet();
		last = this;
	}

	private static void delete(File file)
	{
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			delete(files[i]);
		}
		file.delete();
	}

	Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the screen shown, as describe() gives it, holds the text, and gives it. */
	Displayable waitFor(final String text) throws Exception
	{
		final Displayable[] shown = new Displayable[1];
		// shown[0] keeps the last screen looked at, so the failure shows it. 100 tries make about
		// 10 seconds.
		until(100, () -> describe(shown[0] = current()).contains(text), () -> "no " + text + " shown; shown: " + describe(shown[0]));
		return shown[0];
	}

	/** Waits, a tenth of a second a try, until the condition holds; after the tries, fails with the message. */
	static void until(int tries, BooleanSupplier done, Supplier<String> failure) throws Exception
	{
		// A condition that already holds returns at once, with no pause.
		for (int i = 0; i < tries; i++)
		{
			if (done.getAsBoolean())
			{
				return;
			}
			pause();
		}
		throw new AssertionError(failure.get());
	}

	/**
	 * Waits a little. MicroEmulator runs the MIDlet's java.util.Timer as a MIDletTimer, which misses a task
	 * scheduled while its thread starts (as PhoneStreamFX's continueLogin does) and then waits for ever:
	 * this wakes the timers, so that they look at their tasks again.
	 */
	private static void pause() throws Exception
	{
		// MicroEmulator's private fields are read by name, so the names must match the
		// MicroEmulator on the classpath.
		Field midlets = MIDletTimer.class.getDeclaredField("midlets");
		Field tasks = MIDletTimer.class.getDeclaredField("tasks");
		midlets.setAccessible(true);
		tasks.setAccessible(true);
		try
		{
			// If midlets or a timer's tasks were not a Map, these casts would throw.
			for (Object timers : ((Map) midlets.get(null)).values())
			{
				for (Object timer : ((Map) timers).keySet())
				{
					Object lock = tasks.get(timer);
					// notifyAll needs the lock's monitor. Waking a timer with no due task only
					// makes it wait again.
					synchronized (lock)
					{
						lock.notifyAll();
					}
				}
			}
		}
		catch (ConcurrentModificationException e)
		{
			// a timer came or went: the next pause wakes it
		}
		Thread.sleep(100);
	}

	/** Gives the command with that label on the screen shown. */
	void press(String label) throws Exception
	{
		Displayable d = current();
		// Displayable's command list and listener are read by reflection from MicroEmulator's
		// Displayable.
		Vector commands = (Vector) call(d, "getCommands");
		for (int i = 0; i < commands.size(); i++)
		{
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label))
			{
				((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + describe(d));
	}

	/** Chooses an entry of the list shown, with the list's select command. */
	void select(int index) throws Exception
	{
		List list = (List) current();
		// setSelectedIndex fires no command, so the list's select command is taken from the
		// private selCommand field and given as a user's press would.
		list.setSelectedIndex(index, true);
		Field select = List.class.getDeclaredField("selCommand");
		select.setAccessible(true);
		((CommandListener) call(list, "getCommandListener")).commandAction((Command) select.get(list), list);
	}

	private static Object call(Displayable d, String name) throws Exception
	{
		Method m = Displayable.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(d);
	}

	/** The title and texts of a screen. */
	static String describe(Displayable d)
	{
		if (d == null)
		{
			return "nothing";
		}
		// The full class name comes first, so texts like "List Page 1" or "Alert Error" match its
		// tail and the title.
		StringBuffer text = new StringBuffer(d.getClass().getName() + " " + d.getTitle());
		if (d instanceof Alert)
		{
			text.append(": " + ((Alert) d).getString());
		}
		if (d instanceof List)
		{
			for (int i = 0; i < ((List) d).size(); i++)
			{
				text.append("|" + ((List) d).getString(i));
			}
		}
		if (d instanceof Form)
		{
			for (int i = 0; i < ((Form) d).size(); i++)
			{
				Item item = ((Form) d).get(i);
				// A null label prints as "null", as in "|null:Own a webcam?".
				text.append("|" + item.getLabel() + ":");
				if (item instanceof StringItem)
				{
					text.append(((StringItem) item).getText());
				}
				if (item instanceof TextField)
				{
					text.append(((TextField) item).getString());
				}
				if (item instanceof ChoiceGroup)
				{
					// Shows the selected entry's text, as in "Save PIN:No".
					text.append(((ChoiceGroup) item).getString(((ChoiceGroup) item).getSelectedIndex()));
				}
			}
		}
		return text.toString();
	}
}
