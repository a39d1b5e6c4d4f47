/*
 * Runs a phone client that fetches paged lists of camera entries from a server, asks for a PIN or
 * credentials when needed, and opens a viewer for the chosen entry. startApp loads stored settings
 * and shows a Splash, and startMain later shows the main menu and starts the Loader. Each network
 * action records returnScreen, shows the wait screen and hands the Loader a URL plus a flag.
 * dataReceived branches on that flag (1 PIN login, 2 list, 3 camera init, 4 camera login).
 * commandAction routes every command by comparing the source screen with the cached screens, and
 * settings are written back only in exit.
 */
package lanvirel;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.EyeViewer;
import unnamed.Loader;
import unnamed.Messages;
import unnamed.Splash;
import unnamed.Util;
import unnamed.Viewer;
import unnamed.WaitScreen;

/**
 * Every screen built here registers this object as its listener, so commandAction tells screens
 * apart by reference, not by title.
 */
public class PhoneStreamFX extends MIDlet implements CommandListener
{

	/****************************************************************************************/
	/*  Static Strings                                                                      */
	/****************************************************************************************/

	// Error messages
	private static final String ERROR_TITLE = Messages.get("Error");
	/**
	 * Used by dataReceived: 1 when a list request returns null, 2 when a camera init returns null,
	 * 3 when a login request returns null, and 4 when the server rejects a login.
	 */
	private static final String ERR_MSG_1 = Messages.get("A_ERR_1");
	private static final String ERR_MSG_2 = Messages.get("A_ERR_2");
	private static final String ERR_MSG_3 = Messages.get("A_ERR_3");
	private static final String ERR_MSG_4 = Messages.get("A_ERR_4");

	// Command labels
	private static final String EXIT_LABEL = Messages.get("Exit");
	private static final String BACK_LABEL = Messages.get("Back");
	private static final String CANCEL_LABEL = Messages.get("Cancel");
	private static final String LOGIN_LABEL = Messages.get("Login");
	private static final String OK_LABEL = Messages.get("OK");
	private static final String SELECT_LABEL = Messages.get("Select");
	private static final String SAVE_LABEL = Messages.get("Save");
	private static final String NEXT_PAGE_LABEL = Messages.get("Next_Page");
	private static final String PREV_PAGE_LABEL = Messages.get("Prev_Page");

	// Commands
	private static final Command EXIT_CMD = new Command(EXIT_LABEL, Command.BACK, 1);
	private static final Command BACK_CMD = new Command(BACK_LABEL, Command.BACK, 1);
	private static final Command CANCEL_CMD = new Command(CANCEL_LABEL, Command.CANCEL, 1);
	private static final Command LOGIN_CMD = new Command(LOGIN_LABEL, Command.OK, 2);
	private static final Command OK_CMD = new Command(OK_LABEL, Command.OK, 2);
	private static final Command SAVE_CMD = new Command(SAVE_LABEL, Command.OK, 2);
	private static final Command SELECT_CMD = new Command(SELECT_LABEL, Command.SCREEN, 2);
	private static final Command NEXT_CMD = new Command(NEXT_PAGE_LABEL, Command.SCREEN, 3);
	private static final Command PREV_CMD = new Command(PREV_PAGE_LABEL, Command.SCREEN, 4);

	// Menus
	private static final String MAIN_MENU = Messages.get("MAIN_MENU");
	private static final String WEBCAM_TEXT = Messages.get("WEBCAM_TEXT");
	private static final String HELP_MENU = Messages.get("HELP_MENU");
	/**
	 * HELP_FORM1 to HELP_FORM5 are shown for help list rows 0 to 4 in that order.
	 */
	private static final String HELP_FORM1 = Messages.get("HELP_FORM1");
	private static final String HELP_FORM2 = Messages.get("HELP_FORM2");
	private static final String HELP_FORM3 = Messages.get("HELP_FORM3");
	private static final String HELP_FORM4 = Messages.get("HELP_FORM4");
	private static final String HELP_FORM5 = Messages.get("HELP_FORM5");
	private static final String LANVIREL = Messages.get("LANVIREL");
	private static final String SETT_PASS = Messages.get("SETT_PASS");
	private static final String SETT_FORMAT = Messages.get("SETT_FORMAT");
	/**
	 * The positions of the ';'-separated entries are the stored values: row 1 of the password menu
	 * turns PIN remembering on, and the row chosen in the format menu becomes imageFormat.
	 */
	private static final String SETT_PASS_MENU = Messages.get("SETT_PASS_MENU");
	private static final String SETT_FORMAT_MENU = Messages.get("SETT_FORMAT_MENU");
	private static final String PASS = Messages.get("PASS");

	/****************************************************************************************/
	/*  Variables                                                                           */
	/****************************************************************************************/

	// Main
	public static Display display;
	/**
	 * display and the settings fields are static and public, and showAlert depends on display
	 * having been set by startApp.
	 */
	public static String appVersion;
	public static String tomcatUrl;
	public static String phpUrl;
	/**
	 * The remembered PIN, kept as the second settings record; it is only filled from the PIN form
	 * while savePassword is 1.
	 */
	public static String savedPassword;
	
	/**
	 * 1 means remember the PIN and any other value means don't; this is the first settings record
	 * and the selected row of the password menu.
	 */
	public static int savePassword;
	
	/**
	 * Loaded once from the JAR resource; stays null if the resource can't be read.
	 */
	public static Image thumbnail;
	/**
	 * Selected row of the format menu and the third settings record.
	 */
	public static int imageFormat;
	
	// Screens
	private Splash splash;
	private Form aboutForm;
	private Form credentialsForm;
	private Form pinForm;
	private Form webcamForm;
	private Form settingsForm;
	private Form messageForm;
	private List mainList;
	private List pageList;
	private List helpList;
	private Loader loader;
	private WaitScreen waitScreen;
	
	// Components
	private ChoiceGroup passwordChoice;
	private ChoiceGroup formatChoice;
	private TextField passwordField;
	private TextField usernameField;
	private TextField pinField;
	
	// Page/comms
	private Displayable returnScreen;
	/**
	 * The most recently built page list, which viewers and camera errors return to.
	 */
	private Displayable pageScreen;
	/**
	 * pageNames and pageData are parallel arrays of totalItems length; row j of the list shows
	 * pageNames[j], and pageData[j] holds that entry's ';'-separated fields.
	 */
	private String pageNames[];
	private String pageData[];
	/**
	 * Fields of the selected entry: [7] gives entryType, [0] is a proxy, and [1] or [2] is the
	 * address. For type 2, [4] asks for a password and [5] chooses PTZ; for other types, [3] asks
	 * for credentials and [6] asks for a camera init.
	 */
	private String entry[];
	/**
	 * Reply to the PIN login; [0] is the status, and [1] is passed as the ID when loading the user
	 * list.
	 */
	private String reply[];
	private String username;
	private String password;
	private String pin;
	private String url;
	private int entryType;
	/**
	 * Set only by the flag 1 reply; it decides whether main menu row 2 loads the user list or asks
	 * for the PIN.
	 */
	private boolean loggedIn;
	private int totalItems;
	private int pageCount;
	/**
	 * One-based index of the page shown, clamped to 1..pageCount by the paging commands.
	 */
	private int currentPage;

	/****************************************************************************************/
	/*  Lifecycle                                                                           */
	/****************************************************************************************/

	public void startApp()
	{
		display = Display.getDisplay(this);
		appVersion = this.getAppProperty("MIDlet-Version");
		tomcatUrl = this.getAppProperty("Server-Tomcat-URL");
		phpUrl = this.getAppProperty("Server-PHP-URL");
		// Reset on every startApp, so resuming the MIDlet after a pause requires the PIN again.
		loggedIn = false;
		
		// Must run before any settings or PIN screen is built, because those screens read
		// savePassword, savedPassword and imageFormat only when first created.
		loadSettings();
		
		System.out.println("savePassword = " + savePassword);
		System.out.println("savedPassword set = " + (savedPassword != null && savedPassword.length() > 0));
		System.out.println("imageFormat = " + imageFormat);
		
		loadThumbnail();
		
		// The Splash gets this MIDlet so it can call the public startMain once it is done.
		splash = new Splash(this);
		display.setCurrent(splash);
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}

	/****************************************************************************************/
	/*  Command handler                                                                     */
	/****************************************************************************************/

	public void commandAction(Command c, Displayable d)
	{
		if (d == mainList)
		{
			if (c == List.SELECT_COMMAND || c == SELECT_CMD)
			{
				// Rows follow the order of MAIN_MENU: 0 loads the ctm list, 1 the eye list, 2 the
				// user list (after a PIN login), then settings, help, webcam text and about.
				switch (mainList.getSelectedIndex())
				{
				case 0:
					loadList(3, d);
					break;
				case 1:
					loadList(2, d);
					break;
				case 2:
					if (loggedIn) {
						loadList(1, d);
					} else {
						display.setCurrent(getPinForm());
					}
					break;
				case 3:
					display.setCurrent(getSettingsForm());
					break;
				case 4:
					display.setCurrent(getHelpList());
					break;
				case 5:
					display.setCurrent(getWebcamForm());
					break;
				case 6:
					display.setCurrent(getAboutForm());
					break;
				}
			}
			else
			{
				// Any other command on the main list, in practice EXIT_CMD, saves the settings and
				// ends the app.
				exit();
			}
		}
		else if (d == pageList)
		{
			if (c == List.SELECT_COMMAND || c == SELECT_CMD)
			{
				if (pageData != null)
				{
					// Turns the row on the current page into an index over all items, with 20 rows
					// per page; for example, row 5 on page 3 becomes 5 + 2 * 20 = 45.
					int dataIndex = pageList.getSelectedIndex();
					if (pageCount > 1)
					{
						dataIndex = dataIndex + ((currentPage - 1) * 20);
					}
					entry = Util.split(pageData[dataIndex], ";", 1);
					entryType = Util.parseInt(entry[7]);
					// Type 2 entries go through initEyeCam or a server login. All other types
					// either open the Viewer directly or go through initCam first.
					if (entryType == 2)
					{
						// The password flag may arrive as "1" or "True"; form type 1 shows only
						// the password field.
						if (entry[4].equals("1") || entry[4].equals("True"))
						{
							returnScreen = display.getCurrent();
							display.setCurrent(getCredentialsForm(1));	
						}
						else
						{
							if (entry[5].equals("1"))
							{
								startInitEyeCam(true);
							}
							else
							{
								startInitEyeCam(false);
							}
						}
					}
					else
					{
						if (entry[3].equals("1"))
						{
							returnScreen = display.getCurrent();
							// Form type 0 shows both username and password fields.
							display.setCurrent(getCredentialsForm(0));
						}
						else
						{
							if (entry[6].equals("1"))
							{
								startInitCam();
							}
							else
							{
								display.setCurrent(new Viewer(entry, null, null, null, pageScreen));
							}
						}
					}								
				}
			}
			else if (c == NEXT_CMD)
			{
				// Moves the page and clamps it at the last page, then rebuilds the list for the
				// new slice.
				currentPage++;
				if (currentPage > pageCount)
				{
					currentPage = pageCount;
				}
				display.setCurrent(getPageList());
			}
			else if (c == PREV_CMD)
			{
				currentPage--;
				if (currentPage < 1)
				{
					currentPage = 1;
				}
				display.setCurrent(getPageList());
			}
			else
			{
				// Back from a page list always goes to the main menu.
				display.setCurrent(getMainList());
			}
		}
		else if (d == helpList)
		{
			if (c == List.SELECT_COMMAND || c == SELECT_CMD)
			{
				switch (helpList.getSelectedIndex())
				{
				case 0:
					display.setCurrent(showMessage(HELP_FORM1));
					break;
				case 1:
					display.setCurrent(showMessage(HELP_FORM2));
					break;
				case 2:
					display.setCurrent(showMessage(HELP_FORM3));
					break;
				case 3:
					display.setCurrent(showMessage(HELP_FORM4));
					break;
				case 4:
					display.setCurrent(showMessage(HELP_FORM5));
					break;
				}
			}
			else
			{
				display.setCurrent(getMainList());
			}
		}
		else if (d == aboutForm)
		{
			if (c == BACK_CMD)
			{
				display.setCurrent(getMainList());
			}
		}
		else if (d == webcamForm)
		{
			if (c == BACK_CMD)
			{
				display.setCurrent(getMainList());
			}
		}
		
		else if (d == settingsForm)
		{
			if (c == BACK_CMD)
			{
				display.setCurrent(getMainList());
			} else if (c == SAVE_CMD)
			{
				// Only updates the static fields; they reach the record store when exit calls
				// saveSettings. The PIN field already built keeps its earlier prefill.
				savePassword = passwordChoice.getSelectedIndex();
				imageFormat = formatChoice.getSelectedIndex();
				display.setCurrent(getMainList());
			}
		}
		else if (d == messageForm)
		{
			if (c == BACK_CMD)
			{
				display.setCurrent(getHelpList());
			}
		}
		else if (d == waitScreen)
		{
			if (c == CANCEL_CMD)
			{
				// Cancels the pending request and returns to the screen the request started from.
				loader.cancel();
				display.setCurrent(returnScreen);
			}
		}
		else if (d == pinForm)
		{			
			if (c == BACK_CMD)
			{
				display.setCurrent(getMainList());
			} else if (c == LOGIN_CMD)
			{
				pin = pinField.getString();
				// The typed PIN becomes the remembered one only while remembering is on, and it is
				// persisted at exit.
				if (savePassword == 1) {
					savedPassword = pin;
				}
				startUserLogin(d);
			}
		}
		else if (d == credentialsForm)
		{
			if (c == BACK_CMD)
			{
				display.setCurrent(pageScreen);
			}
			else if (c == LOGIN_CMD)
			{
				// usernameField stays null until a type 0 form has been built once; after that it
				// keeps its last text, even when the form shows only the password.
				if (usernameField != null)
				{
					username = usernameField.getString();
				}
				password = passwordField.getString();
				// Type 2 credentials are first checked by the server (flag 4); other types go
				// straight to the camera init or the viewer.
				if (entryType == 2)
				{
					startLogin();
				}
				else
				{
					if (entry[6].equals("1"))
					{
						startInitCam();
					}
					else
					{
						display.setCurrent(new Viewer(entry, username, password, null, pageScreen));
					}
				}					
			}
		}
	}

	private String initCamUrl()
	{
		// Each URL joins a configured base and a path with no separator, so the base from the
		// application properties has to end with one.
		StringBuffer url = new StringBuffer();
		url.append(tomcatUrl);
		url.append("eyemobi/InitCam?address=");
		url.append(entry[1]);
		return url.toString();
	}
	
	private String ctmListUrl()
	{
		StringBuffer url = new StringBuffer();
		url.append(phpUrl);
		url.append("j2me2/ctm_list.php");
		return url.toString();
	}
	
	/**
	 * The ptz flag, taken from entry[5], picks between the two init endpoints; the address, type
	 * and proxy come from the entry's fields.
	 */
	private String initEyeCamUrl(boolean ptz)
	{
		StringBuffer url = new StringBuffer();
		url.append(tomcatUrl);
		if (ptz)
		{
			url.append("eyemobi/InitEyeCam?address=");
		}
		else
		{
			url.append("eyemobi/InitEyeCam2?address=");	
		}
		url.append(entry[2]);
		url.append("&type=");
		url.append(entry[3]);		
		url.append("&proxy=");
		url.append(entry[0]);
		System.out.println(url.toString());
		return url.toString();
	}
	
	/**
	 * Only username and password pass through Util.encode; the entry fields are appended as they
	 * arrive from the list data.
	 */
	private String loginUrl()
	{
		StringBuffer url = new StringBuffer();
		url.append(tomcatUrl);
		url.append("eyemobi/Login?address=");
		url.append(entry[2]);
		url.append("&username=");
		url.append(Util.encode(username));
		url.append("&password=");
		url.append(Util.encode(password));
		url.append("&type=");
		url.append(entry[3]);
		url.append("&proxy=");
		url.append(entry[0]);
		url.append("&ptz=");
		url.append(entry[5]);
		return url.toString();
	}
	
	private String eyeListUrl()
	{
		StringBuffer url = new StringBuffer();
		url.append(phpUrl);
		url.append("j2me2/eye_list.php");
		return url.toString();
	}
	
	/**
	 * Needs the reply from a successful PIN login, because reply[1] supplies the ID.
	 */
	private String userListUrl()
	{
		StringBuffer url = new StringBuffer();
		url.append(phpUrl);
		url.append("j2me2/user_list.php?ID=");
		url.append(reply[1]);
		return url.toString();
	}
	
	private String userLoginUrl()
	{
		StringBuffer url = new StringBuffer();
		url.append(phpUrl);
		url.append("j2me2/user_login.php?pin=");
		url.append(Util.encode(pin));
		return url.toString();
	}
	
	/**
	 * A one-shot Timer waits 1000 ms and then sends the camera init from the timer thread.
	 * Cancelling the timer inside the task lets its thread finish after this single run.
	 */
	public void continueEyeLogin(final boolean eyeFlag)
	{
		System.out.println("continueEyeLogin called");
		final Timer timer = new Timer();
		TimerTask task = new TimerTask()
		        {
		            public void run()
		            {
		            	timer.cancel();
		            	startInitEyeCam(eyeFlag);
		            }
		        };
		timer.schedule( task, 1000 );
	}
	
	/**
	 * Same delayed pattern, loading the user list. returnScreen is then still the PIN form set by
	 * startUserLogin, so cancelling that load returns there.
	 */
	public void continueLogin()
	{
		System.out.println("continueLogin called");
		final Timer timer = new Timer();
		TimerTask task = new TimerTask()
		        {
		            public void run()
		            {
		            	timer.cancel();
		            	loadList(1, returnScreen);
		            }
		        };
		timer.schedule( task, 1000 );
	}
	
	public void dataReceived(String data, int flag)
	{
		System.out.println("dataReceived called");
		// The flag matches the value given to loader.setRequest; null data means the request
		// failed, and flags outside 1 to 4 are ignored.
		switch (flag)
		{
		case 1:
			if (data == null)
			{
				showAlert(ERROR_TITLE, ERR_MSG_3, AlertType.ERROR, Alert.FOREVER, getMainList());
			}
			else
			{
				reply = Util.split(data, "||", 2);
				// Only a first field of exactly "SUCCESS" counts as a login; anything else clears
				// loggedIn.
				if (reply[0].equals("SUCCESS"))
				{
					loggedIn = true;
					continueLogin();
				}
				else
				{
					loggedIn = false;
					showAlert(ERROR_TITLE, ERR_MSG_4, AlertType.ERROR, Alert.FOREVER, getMainList());
				}
			}
			break;
		case 2:
			if (data == null)
			{
				showAlert(ERROR_TITLE, ERR_MSG_1, AlertType.ERROR, Alert.FOREVER, getMainList());
			}
			else
			{
				parsePageData(data);
				display.setCurrent(getPageList());
			}
			break;
		case 3:
			if (data == null)
			{
				showAlert(ERROR_TITLE, ERR_MSG_2, AlertType.ERROR, Alert.FOREVER, pageScreen);
			}
			else
			{
				if (entryType == 2)
				{
					// A type 2 init reply equal to the localized OK label means there is no extra
					// data for the EyeViewer; any other reply is passed on to it.
					if (data.equals(OK_LABEL))
					{
						display.setCurrent(new EyeViewer(entry, null, pageScreen));
					}
					else
					{
						display.setCurrent(new EyeViewer(entry, data, pageScreen));
					}
				}
				else
				{
					display.setCurrent(new Viewer(entry, username, password, data, pageScreen));	
				}
			}
			break;
		case 4:
			if (data == null)
			{
				showAlert(ERROR_TITLE, ERR_MSG_3, AlertType.ERROR, Alert.FOREVER, getMainList());
			}
			else
			{
				System.out.println(data);
				// Only the reply "passed" accepts the credentials; the camera init then follows
				// after the one-second delay.
				if (data.equals("passed"))
				{
					if (entry[5].equals("1"))
					{
						continueEyeLogin(true);
					}
					else
					{
						continueEyeLogin(false);
					}
				}
				else
				{
					showAlert(ERROR_TITLE, ERR_MSG_4, AlertType.ERROR, Alert.FOREVER, pageScreen);
				}
			}
			break;
		}
	}
	
	/****************************************************************************************/
	/*  Activity methods                                                                    */
	/****************************************************************************************/

	public final void startMain()
	{
		// Creates and starts the Loader that all requests share; the other request starters create
		// it only if it is still null. Dropping the splash reference lets it be collected.
		display.setCurrent(getMainList());
		loader = new Loader(this, getWaitScreen());
		loader.start();
		splash = null;
		System.gc();
	}
	
	private void startLogin()
	{
		if (loader == null)
		{
			loader = new Loader(this, getWaitScreen());
			loader.start();
		}
		// The wait screen's Cancel and the error alerts both lead back to the page list.
		returnScreen = pageScreen;
		display.setCurrent(getWaitScreen());
		loader.setRequest(loginUrl(), 4);
		loader.send();
	}

	private Form getAboutForm()
	{
		if (aboutForm == null)
		{
			aboutForm = new Form("Phone StreamFX");
			aboutForm.addCommand(BACK_CMD);
			aboutForm.setCommandListener(this);

			// Built only once, so the version and platform text are read when the about form is
			// first shown.
			StringBuffer versionInfo = new StringBuffer();
			versionInfo.append(" Version");
			versionInfo.append(appVersion);
			versionInfo.append(". ");
			versionInfo.append(System.getProperty("microedition.platform"));
			StringItem version = new StringItem("Phone StreamFX", versionInfo.toString());
			aboutForm.append(version);
			StringItem copyright = new StringItem("Copyright ", LANVIREL);
			aboutForm.append(copyright);
		}
		return aboutForm;
	}
	
	private List getPageList()
	{
		String[] page = null;
		
		// A single page shows the whole name array; otherwise a slice of up to 20 names is copied.
		// For example, with 45 items on page 3, k is 40, 3 * 20 exceeds 45, and names 40 to 44
		// fill a 5-row page.
		if (pageCount == 1)
		{
			page = pageNames;
				
		}
		else
		{
			int i = 0;
			int j = 0;
			int k = (currentPage - 1) * 20;
			if ((currentPage * 20) > totalItems)
			{
				page = new String[(totalItems - k)];
				i = totalItems - k;
			}
			else
			{
				page = new String[20];
				i = 20;
			}
			while (j < i)
			{
				page[j] = pageNames[k];
				k++;
				j++;
			}
		}

		StringBuffer titleBuffer = new StringBuffer();
		titleBuffer.append(Messages.get("Page_"));
		titleBuffer.append(currentPage);
		titleBuffer.append(Messages.get("_of_"));
		titleBuffer.append(pageCount);
		String title = titleBuffer.toString();
		
		// A new List is built on every call, and pageList and pageScreen are replaced, so
		// commandAction matches only the latest one.
		pageList = new List(title, Choice.IMPLICIT, page, null);
		pageList.addCommand(BACK_CMD);
		pageList.setSelectCommand(SELECT_CMD);
		if (pageCount > 1)
		{
			pageList.addCommand(NEXT_CMD);
			pageList.addCommand(PREV_CMD);
		}
		pageList.setCommandListener(this);
		pageList.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
		pageScreen = pageList;

		return pageList;
	}
	
	private ChoiceGroup getFormatChoice()
	{
		if (formatChoice == null)
		{
			String[] formatMenu = Util.split(SETT_FORMAT_MENU, ";", 1);
			formatChoice = new ChoiceGroup(SETT_FORMAT, Choice.EXCLUSIVE, formatMenu, null);
			// imageFormat must be a valid row of the format menu, or setSelectedIndex fails.
			formatChoice.setSelectedIndex(imageFormat, true);
		}
		return formatChoice;
	}
	
	private Form showMessage(String text)
	{
		if (messageForm == null)
		{
			messageForm = new Form("Phone StreamFX");
			messageForm.addCommand(BACK_CMD);
			messageForm.setCommandListener(this);
		}
		// One form is reused for every help text, so it is cleared before the new text is added.
		messageForm.deleteAll();
		messageForm.append(text);
		return messageForm;
	}
	
	private List getHelpList()
	{
		if (helpList == null)
		{
			String[] help = Util.split(HELP_MENU, ";", 1);
			helpList = new List("Phone StreamFX", Choice.IMPLICIT, help, null);
			helpList.addCommand(BACK_CMD);
			helpList.setSelectCommand(SELECT_CMD);
			helpList.setCommandListener(this);
			helpList.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
		}
		return helpList;
	}
	
	private Form getCredentialsForm(int type)
	{
		if (credentialsForm == null)
		{
			credentialsForm = new Form("Phone StreamFX");
			credentialsForm.addCommand(BACK_CMD);
			credentialsForm.addCommand(LOGIN_CMD);
			credentialsForm.setCommandListener(this);
			// Type 0 adds the username field before the password field; each later call clears the
			// form and adds the fields again for the requested type.
			if (type == 0)
			{
				credentialsForm.append(getUsernameField());
			}
			credentialsForm.append(getPasswordField());
		}
		else
		{
			credentialsForm.deleteAll();
			if (type == 0)
			{
				credentialsForm.append(getUsernameField());
			}
			credentialsForm.append(getPasswordField());
		}

		return credentialsForm;
	}
	
	private TextField getPinField()
	{
		if (pinField == null)
		{
			// The prefill happens only when the field is first created; the field holds at most 10
			// characters.
			if (savePassword == 1) {
				pinField = new TextField(PASS, savedPassword, 10, TextField.PASSWORD);
			} else {
				pinField = new TextField(PASS, null, 10, TextField.PASSWORD);
			}
		}
		return pinField;
	}
	
	private List getMainList()
	{
		if (mainList == null)
		{
			// The order of the ';'-separated menu items must match the row numbers in
			// commandAction's switch.
			String[] menu = Util.split(MAIN_MENU, ";", 1);
			mainList = new List("Phone StreamFX", Choice.IMPLICIT, menu, null);
			mainList.addCommand(EXIT_CMD);
			mainList.setSelectCommand(SELECT_CMD);
			mainList.setCommandListener(this);
			mainList.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
		}
		return mainList;
	}
	
	private Form getPinForm()
	{
		if (pinForm == null)
		{
			pinForm = new Form("Phone StreamFX");
			pinForm.addCommand(BACK_CMD);
			pinForm.addCommand(LOGIN_CMD);
			pinForm.setCommandListener(this);
			pinForm.append(getPinField());
		}
		return pinForm;
	}
	
	private ChoiceGroup getPasswordChoice()
	{
		if (passwordChoice == null)
		{
			String[] passwordMenu = Util.split(SETT_PASS_MENU, ";", 1);
			passwordChoice = new ChoiceGroup(SETT_PASS, Choice.EXCLUSIVE, passwordMenu, null);
			// savePassword must be a valid row of the password menu.
			passwordChoice.setSelectedIndex(savePassword, true);
		}
		return passwordChoice;
	}
	
	private TextField getPasswordField()
	{
		if (passwordField == null)
		{
			passwordField = new TextField(PASS, null, 50, TextField.PASSWORD);
		}
		return passwordField;
	}
	
	private Form getSettingsForm()
	{
		if (settingsForm == null)
		{
			settingsForm = new Form("Phone StreamFX");
			settingsForm.addCommand(SAVE_CMD);
			settingsForm.addCommand(BACK_CMD);
			settingsForm.setCommandListener(this);
			settingsForm.append(getPasswordChoice());
			settingsForm.append(getFormatChoice());
		}
		return settingsForm;
	}
	
	private TextField getUsernameField()
	{
		if (usernameField == null)
		{
			usernameField = new TextField("Username", null, 50, TextField.ANY);
		}
		return usernameField;
	}
	
	private WaitScreen getWaitScreen()
	{
		if (waitScreen == null)
		{
			// Takes the display's foreground and background colors, so display must already be
			// set.
			waitScreen = new WaitScreen(display.getColor(Display.COLOR_FOREGROUND), display.getColor(Display.COLOR_BACKGROUND));
			waitScreen.addCommand(CANCEL_CMD);
			waitScreen.setCommandListener(this);
		}
		return waitScreen;
	}
	
	private Form getWebcamForm()
	{
		if (webcamForm == null)
		{
			webcamForm = new Form("Phone StreamFX");
			webcamForm.addCommand(BACK_CMD);
			webcamForm.setCommandListener(this);
			webcamForm.append(WEBCAM_TEXT);
		}
		return webcamForm;
	}
	
	private void startInitCam()
	{
		if (loader == null)
		{
			loader = new Loader(this, getWaitScreen());
			loader.start();
		}
		// Flag 3 makes dataReceived open a Viewer with the init reply, or alert and return to the
		// page list.
		returnScreen = pageScreen;
		display.setCurrent(getWaitScreen());
		loader.setRequest(initCamUrl(), 3);
		loader.send();
	}
	
	private void startInitEyeCam(boolean ptz)
	{
		if (loader == null)
		{
			loader = new Loader(this, getWaitScreen());
			loader.start();
		}
		returnScreen = pageScreen;
		display.setCurrent(getWaitScreen());
		loader.setRequest(initEyeCamUrl(ptz), 3);
		loader.send();
	}
	
	// 1 = users
	// 2 = eyes
	// 3 = ctm
	private void loadList(int listType, Displayable d)
	{	
		System.out.println("loading called");
		if (loader == null)
		{
			loader = new Loader(this, getWaitScreen());
			loader.start();
		}
		// List type 1 is users, 2 is eyes and 3 is ctm; any other value sends nothing.
		switch (listType)
		{
		case 1:
			url = userListUrl();
			break;
		case 2:
			url = eyeListUrl();
			break;
		case 3:
			url = ctmListUrl();
			break;
		default:
			url = null;
			break;
		}
		if (url != null)
		{
			returnScreen = d;
			display.setCurrent(getWaitScreen());
			// Every list uses flag 2, so the reply goes through parsePageData whichever list was
			// asked for.
			loader.setRequest(url, 2);
			loader.send();
		}
	}
	
	private void loadSettings()
	{
		RecordStore settings = null;
		int recId = 0;
		
		try
		{
			// Opening with create set to true makes an empty store on first run, and that case
			// gets the defaults.
			settings = RecordStore.openRecordStore("psfx", true);
			String[] oldSettings = new String[settings.getNumRecords()];
			if (settings.getNumRecords() == 0)
			{
				savePassword = 0;
				savedPassword = "";
				imageFormat = 0;
			}
			else
			{
				for (int i = 0; i < oldSettings.length; i++)
				{
					// Reads record ids 1..n in order, which matches saveSettings adding three
					// records to a new store. Indices 0 to 2 then map to savePassword,
					// savedPassword and imageFormat, so at least three records are expected.
					recId = i + 1;
					byte[] recData = new byte[settings.getRecordSize(recId)];
					settings.getRecord(recId, recData, 0);
					oldSettings[i] = new String(recData);
				}
				savePassword = Util.parseInt(oldSettings[0]);
				savedPassword = oldSettings[1];
				imageFormat = Util.parseInt(oldSettings[2]);
			}
		}
		catch (RecordStoreException e)
		{
			// Any store error falls back to the same defaults as an empty store.
			System.out.println(e.getMessage());
			savePassword = 0;
			savedPassword = "";
			imageFormat = 0;
		}
		finally
		{
			// The store is always closed, and a failure while closing is ignored.
			if (settings != null)
			{
				try
				{
					settings.closeRecordStore();
				}
				catch (RecordStoreException e)
				{
				}
			}
			settings = null;
		}
	}
	
	private void loadThumbnail()
	{
		if (thumbnail == null)
		{
			try
			{
				thumbnail = Image.createImage("/thumb.png");
			}
			catch (IOException e)
			{
				thumbnail = null;
			}
		}
	}
	
	private void startUserLogin(Displayable d)
	{
		// Setup loading object
		if (loader == null)
		{
			loader = new Loader(this, getWaitScreen());
			loader.start();
		}
		
		// userLoginUrl always returns a string, so the request is always sent.
		url = userLoginUrl();
		
		if (url != null)
		{
			returnScreen = d;
			display.setCurrent(getWaitScreen());
			// Flag 1 leads to the loggedIn check in dataReceived. On success, continueLogin loads
			// the user list.
			loader.setRequest(url, 1);
			loader.send();
		}
	}
	
	private final void parsePageData(String data)
	{
		// With empty data both arrays become null, while totalItems, pageCount and currentPage
		// keep their earlier values.
		if (data == null || data.equals(""))
		{
			pageNames = null;
			pageData = null;
		}
		else
		{
			int i = 0;
			// temp[1] holds the item count and name/data pairs follow from index 2; temp[0] is not
			// read.
			String[] temp = Util.split(data, "||", 2);
			i++;
			totalItems = Util.parseInt(temp[i]);
			currentPage = 1;
			// Ceiling division by 20: 45 items give 2 pages plus 1 for the remainder, which is 3
			// pages, while 40 items give exactly 2.
			pageCount = Math.abs(totalItems / 20);
			if (totalItems % 20 != 0)
			{
				pageCount++;
			}
			i++;
			
			pageNames = new String[totalItems];
			pageData = new String[totalItems];
			for (int j = 0; j < pageNames.length; j++)
			{
				pageNames[j] = temp[i];
				i++;
				pageData[j] = temp[i];
				i++;
			}
		}
	}

	/****************************************************************************************/
	/*  Custom Exit method                                                                  */
	/****************************************************************************************/

	public void exit()
	{
		// Stops the shared Loader before saving settings and notifying the platform.
		if (loader != null)
		{
			loader.end();
			loader = null;
		}
		
		saveSettings();
		
		destroyApp(true);
		notifyDestroyed();
	}
	
	private void saveSettings()
	{
		RecordStore settings = null;
		int recId = 0;
		try
		{
			settings = RecordStore.openRecordStore("psfx", true);
			// On first run three records are added in order, which gives ids 1 to 3. Later runs
			// overwrite those same ids, so the order must match loadSettings.
			if (settings.getNumRecords() == 0)
			{
				byte[] typeData = Integer.toString(savePassword).getBytes();
				settings.addRecord(typeData, 0, typeData.length);
				// savedPassword is written whatever savePassword holds; it only changes while
				// remembering is on.
				byte[] valData = savedPassword.getBytes();
				settings.addRecord(valData, 0, valData.length);
				byte[] formatData = Integer.toString(imageFormat).getBytes();
				settings.addRecord(formatData, 0, formatData.length);
			}
			else
			{
				recId++;
				byte[] typeData = Integer.toString(savePassword).getBytes();
				settings.setRecord(recId, typeData, 0, typeData.length);
				recId++;
				byte[] valData = savedPassword.getBytes();
				settings.setRecord(recId, valData, 0, valData.length);
				recId++;
				typeData = Integer.toString(imageFormat).getBytes();
				settings.setRecord(recId, typeData, 0, typeData.length);
			}
		}
		catch (RecordStoreException e)
		{
		}
		finally
		{
			if (settings != null)
			{
				try
				{
					settings.closeRecordStore();
				}
				catch (RecordStoreException e)
				{
				}
			}
			settings = null;
		}
	}

	/****************************************************************************************/
	/*  Public helper methods                                                               */
	/****************************************************************************************/

	public static void showAlert(String title, String message, AlertType type, int timeOut, Displayable nextDisplay)
	{
		// display must already be set; with Alert.FOREVER the alert stays until dismissed, and
		// then nextDisplay is shown.
		Alert alert = new Alert(title, message, null, type);
		alert.setTimeout(timeOut);
		display.setCurrent(alert, nextDisplay);
	}
}
