/*
 * Runs the MIDlet against stubs/StandIn.java, started as a child java process on its default port
 * 8765. The stub prints one line per request, "GET uri status". A reader thread collects those
 * lines into requests. served counts exact matches, so tests can check each URL the phone fetched,
 * down to the format, live, proxy and encoded login parameters. The tests cover the two camera
 * lists, PIN login, paging, and both viewers with their InitCam and InitEyeCam steps.
 */
package lanvirel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The parts that talk to the servers, against the stand-in of stubs/, started here on the JAD's port.
 */
public class ServerTest
{
	static final String CAM = "http://127.0.0.1:8765/cam/";
	/**
	 * The trailing bar asks for one more entry after Ring Road on page 1.
	 */
	static final String CTM_PAGE_1 = "List Page 1 of 2|Harbour Gate|Town Square|Ring Road|";
	static final String EYE_LIST = "List Page 1 of 1|Dock Crane|Shop Door|Back Yard|Hill Top";

	static Process standIn;
	static final List<String> requests = new ArrayList<String>();

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		// Runs the single-file source with the JVM running the tests. Headless mode suits the
		// stub's AWT frame drawing, and merged stderr means a startup failure shows up as the
		// first line.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "stubs/StandIn.java").redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
		// readLine blocks until the stub prints, so no test starts before the server listens.
		String line = out.readLine();
		if (line == null || !line.startsWith("listening"))
		{
			throw new AssertionError("stand-in did not start: " + line);
		}
		// Drains all later output so served can read it; without a reader the child process could
		// stall on a full pipe.
		new Thread()
		{
			public void run()
			{
				try
				{
					for (String line = out.readLine(); line != null; line = out.readLine())
					{
						// The list is shared with served on the test thread, hence the lock on
						// both sides.
						synchronized (requests)
						{
							requests.add(line);
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}.start();
	}

	@AfterClass
	public static void stopStandIn() throws Exception
	{
		// Waiting for the process to end releases port 8765.
		standIn.destroy();
		standIn.waitFor();
	}

	/** Waits until the stand-in has answered the request that many times. */
	static void served(final String request, final int times) throws Exception
	{
		Phone.until(100, () ->
		{
			int count = 0;
			synchronized (requests)
			{
				for (String line : requests)
				{
					// The raw URI must match exactly, so parameter order and encoding count, e.g.
					// "GET /cam/1?format=0 200".
					count += line.equals("GET " + request + " 200") ? 1 : 0;
				}
			}
			// The viewer fetches a frame every 250 ms, so reaching 2 shows it keeps looping.
			return count >= times;
		}, () -> request + " not served " + times + " times: " + requests);
	}

	static void type(Phone phone, int field, String text)
	{
		((TextField) ((Form) phone.current()).get(field)).setString(text);
	}

	@Test
	public void ctmList() throws Exception
	{
		Phone phone = CoreTest.main(true);
		phone.select(0);
		phone.waitFor(CTM_PAGE_1);
	}

	@Test
	public void eyeList() throws Exception
	{
		Phone phone = CoreTest.main(true);
		phone.select(1);
		phone.waitFor(EYE_LIST);
	}

	@Test
	public void myCamerasAfterPin() throws Exception
	{
		Phone phone = CoreTest.main(true);
		phone.select(2);
		phone.waitFor("|Password:");
		type(phone, 0, "1111");
		phone.press("Login");
		phone.waitFor("Alert Error: Login refused: wrong PIN or password.");
		phone.press("OK");
		phone.waitFor(CoreTest.MAIN_MENU);
		phone.select(2);
		phone.waitFor("|Password:");
		type(phone, 0, "1234");
		phone.press("Login");
		String mine = "List Page 1 of 1|Harbour Gate|Shop Door|Back Yard";
		phone.waitFor(mine);
		phone.press("Back");
		phone.waitFor(CoreTest.MAIN_MENU);
		phone.select(2);
		phone.waitFor(mine);
	}

	@Test
	public void pagingOpensTheRightCameraOnPageTwo() throws Exception
	{
		Phone phone = CoreTest.main(true);
		phone.select(0);
		phone.waitFor(CTM_PAGE_1);
		phone.press("Next");
		String page2 = "List Page 2 of 2|Airport Road|Lighthouse";
		phone.waitFor(page2);
		phone.select(1);
		phone.waitFor("unnamed.Viewer");
		// Entry 1 of page 2 must open camera 22, not page 1's entry 1. format=0 is the JPEG
		// default.
		served("/cam/22?format=0", 1);
		phone.press("Back");
		phone.waitFor(page2);
		phone.press("Prev");
		phone.waitFor(CTM_PAGE_1);
	}

	@Test
	public void ctmCamerasShowTheirFrames() throws Exception
	{
		Phone phone = CoreTest.main(true);
		phone.select(0);
		phone.waitFor(CTM_PAGE_1);
		phone.select(0);
		phone.waitFor("unnamed.Viewer");
		served("/cam/1?format=0", 2);
		phone.press("Back");

		phone.waitFor(CTM_PAGE_1);
		phone.select(2);
		// Ring Road needs InitCam. Its answer ".../cam/3?live=1" already holds "?", so the Viewer
		// appends "&format=0".
		served("/eyemobi/InitCam?address=" + CAM + "3", 1);
		phone.waitFor("unnamed.Viewer");
		served("/cam/3?live=1&format=0", 2);
		phone.press("Back");

		phone.waitFor(CTM_PAGE_1);
		// This camera has a username and password. A wrong pair makes the stub answer 404 to the
		// frame, and the viewer shows its alert.
		phone.select(1);
		phone.waitFor("|Username:|Password:");
		type(phone, 0, "admin");
		type(phone, 1, "wrong");
		phone.press("Login");
		phone.waitFor("Alert Error: The camera could not be shown.");
		phone.press("OK");
		phone.waitFor(CTM_PAGE_1);
		phone.select(1);
		phone.waitFor("|Username:admin|Password:");
		type(phone, 1, "se+cret");
		phone.press("Login");
		phone.waitFor("unnamed.Viewer");
		// Util.encode turns "+" into %2B; the stub decodes it before comparing with cameras.txt.
		served("/cam/2?format=0&username=admin&password=se%2Bcret", 2);
		phone.press("Back");
		phone.waitFor(CTM_PAGE_1);
	}

	@Test
	public void eyeCamerasShowTheirFramesInTheFormatOfTheSettings() throws Exception
	{
		Phone phone = CoreTest.main(true);
		phone.select(3);
		((ChoiceGroup) ((Form) phone.waitFor("|Image format:JPEG")).get(1)).setSelectedIndex(1, true);
		phone.press("Save");
		phone.waitFor(CoreTest.MAIN_MENU);
		phone.select(1);
		phone.waitFor(EYE_LIST);
		phone.select(0);
		// A PTZ camera goes through InitEyeCam. With no proxy the stub answers OK, so the
		// EyeViewer uses the record's address.
		served("/eyemobi/InitEyeCam?address=" + CAM + "23&type=axis&proxy=", 1);
		phone.waitFor("unnamed.EyeViewer");
		served("/cam/23?format=1", 2);
		phone.press("Back");

		phone.waitFor(EYE_LIST);
		phone.select(1);
		// A camera without PTZ goes through InitEyeCam2; the stub refuses the other call.
		served("/eyemobi/InitEyeCam2?address=" + CAM + "24&type=mobotix&proxy=", 1);
		served("/cam/24?format=1", 2);
		phone.press("Back");

		phone.waitFor(EYE_LIST);
		phone.select(2);
		phone.waitFor("|Password:");
		type(phone, 0, "wrong");
		// The stub's /eyemobi/Login answers failed unless the camera's password matches.
		phone.press("Login");
		phone.waitFor("Alert Error: Login refused: wrong PIN or password.");
		phone.press("OK");
		phone.waitFor(EYE_LIST);
		phone.select(2);
		phone.waitFor("|Password:");
		type(phone, 0, "yard+42");
		phone.press("Login");
		served("/eyemobi/InitEyeCam2?address=" + CAM + "25&type=axis&proxy=", 1);
		served("/cam/25?format=1", 2);
		phone.waitFor("unnamed.EyeViewer");
		phone.press("Back");

		phone.waitFor(EYE_LIST);
		phone.select(3);
		// With a proxy, InitEyeCam answers an address carrying proxy=relay1. The viewer fetches
		// from it, and the stub serves such a camera only with that proxy.
		served("/eyemobi/InitEyeCam?address=" + CAM + "26&type=axis&proxy=relay1", 1);
		served("/cam/26?proxy=relay1&format=1", 2);
		phone.press("Back");
		phone.waitFor(EYE_LIST);
	}
}
