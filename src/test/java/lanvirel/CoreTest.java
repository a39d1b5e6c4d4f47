/*
 * JUnit tests that drive the MIDlet through Phone with no camera server answering. Each test
 * starts the MIDlet and waits for the splash and the main menu, then picks list entries by index
 * and presses commands by label. Every check is a substring of the text that Phone.describe builds
 * for the current screen. Settings live in the record store under Phone.HOME, so a start with
 * fresh set to false sees what the previous start saved.
 */
package lanvirel;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The parts that need no server: start, settings, help, webcam, about, cancel, errors and exit.
 * The JAD's server port must be free while they run.
 */
public class CoreTest
{
	/**
	 * describe gives the class name, the title, then "|" and each entry, so
	 * "javax.microedition.lcdui.List Phone StreamFX|CTM cameras|..." contains this. Entry indexes
	 * run 0 CTM, 1 Eye, 2 My cameras, 3 Settings, 4 Help, 5 Webcam, 6 About.
	 */
	static final String MAIN_MENU = "List Phone StreamFX|CTM cameras|Eye cameras|My cameras|Settings|Help|Webcam|About";

	static Phone main(boolean fresh) throws Exception
	{
		Phone phone = new Phone(fresh);
		phone.waitFor("unnamed.Splash");
		phone.waitFor(MAIN_MENU);
		return phone;
	}

	@Test
	public void startShowsSplashThenMainMenu() throws Exception
	{
		main(true);
	}

	@Test
	public void settingsAreSavedOnExitAndReadOnTheNextStart() throws Exception
	{
		Phone phone = main(true);
		phone.select(3);
		// Item 0 is Save PIN and item 1 is Image format; choosing index 1 in each gives the Yes
		// and PNG that the second start expects.
		Form settings = (Form) phone.waitFor("|Save PIN:No|Image format:JPEG");
		((ChoiceGroup) settings.get(0)).setSelectedIndex(1, true);
		((ChoiceGroup) settings.get(1)).setSelectedIndex(1, true);
		phone.press("Save");
		phone.waitFor(MAIN_MENU);
		phone.select(2);
		((TextField) ((Form) phone.waitFor("|Password:")).get(0)).setString("4321");
		phone.press("Login");
		// With no server the login fails, but the PIN typed is what the next start must show,
		// since Save PIN is now Yes.
		phone.waitFor("Alert Error: The server could not be reached.");
		phone.press("OK");
		phone.waitFor(MAIN_MENU);
		phone.press("Exit");

		// Not fresh: target/phone is kept, so the saved settings are read back.
		phone = main(false);
		phone.select(3);
		phone.waitFor("|Save PIN:Yes|Image format:PNG");
		phone.press("Back");
		phone.waitFor(MAIN_MENU);
		phone.select(2);
		phone.waitFor("|Password:4321");
	}

	@Test
	public void helpShowsItsFivePages() throws Exception
	{
		Phone phone = main(true);
		phone.select(4);
		String topics = "|Camera lists|My cameras|Viewing a camera|Settings|Trouble";
		phone.waitFor(topics);
		for (int i = 0; i < 5; i++)
		{
			phone.select(i);
			// Help pages are Forms with one unlabelled item, hence "null:", and their text is
			// compared with messages.txt entries HELP_FORM1 to HELP_FORM5.
			phone.waitFor("|null:" + unnamed.Messages.get("HELP_FORM" + (i + 1)));
			phone.press("Back");
			phone.waitFor(topics);
		}
		phone.press("Back");
		phone.waitFor(MAIN_MENU);
	}

	@Test
	public void webcamPageAndBack() throws Exception
	{
		Phone phone = main(true);
		phone.select(5);
		phone.waitFor("|null:Own a webcam?");
		phone.press("Back");
		phone.waitFor(MAIN_MENU);
	}

	@Test
	public void aboutShowsTheVersionOfTheJad() throws Exception
	{
		Phone phone = main(true);
		phone.select(6);
		phone.waitFor("|Phone StreamFX: Version1.0.0. MicroEmulator");
		phone.waitFor("|Copyright :Lanvirel");
	}

	@Test
	public void cancelReturnsAndDropsTheLateAnswer() throws Exception
	{
		// Binding the port here lets the Loader connect but get no answer until the test writes
		// one.
		ServerSocket server = new ServerSocket(8765);
		try
		{
			Phone phone = main(true);
			Displayable menu = phone.current();
			phone.select(0);
			phone.waitFor("unnamed.WaitScreen");
			// accept blocks until the Loader's request arrives, so Cancel is pressed while that
			// request is under way.
			Socket request = server.accept();
			phone.press("Cancel");
			phone.waitFor(MAIN_MENU);
			// A well-formed list answer; if it were not dropped, dataReceived could replace the
			// menu shown.
			request.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nCTM||1||Late||;a;;0;;;0;1".getBytes());
			request.close();
			Thread.sleep(1000);
			assertSame(menu, phone.current());
		}
		finally
		{
			server.close();
		}
	}

	@Test
	public void listWithServerDownShowsError() throws Exception
	{
		Phone phone = main(true);
		phone.select(0);
		phone.waitFor("Alert Error: The camera list could not be loaded.");
	}

	@Test
	public void exitStopsTheLoaderAndEndsTheMidlet() throws Exception
	{
		Phone phone = main(true);
		// Waiting for the Loader first makes sure it is running before Exit, so the second wait
		// shows Exit ended it.
		waitForLoader(phone, true);
		phone.press("Exit");
		waitForLoader(phone, false);
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}

	private static void waitForLoader(final Phone phone, final boolean running) throws Exception
	{
		Phone.until(50, () ->
		{
			boolean found = false;
			for (Thread thread : Thread.getAllStackTraces().keySet())
			{
				// Comparing class loaders counts only this MIDlet's Loader, not Loader threads
				// left from earlier starts.
				found |= thread.getClass().getName().equals("unnamed.Loader") && thread.getClass().getClassLoader() == phone.midlet.getClass().getClassLoader();
			}
			return found == running;
		}, () -> "loader running: " + !running);
	}
}
