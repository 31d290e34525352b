import java.io.InputStreamReader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import lib.xml.dom.XmlDocument;
import lib.xml.parser.XmlReader;

/**
 * The MIDlet: starts the splash, keeps the shared settings, strings and fetcher, and shows the
 * screens.
 */
public class main extends MIDlet {

	static Settings settings;
	static Translator strings;
	static Translator translator;
	static ImageFetcher fetcher;

	/** settings key of the full-screen profile; 1 turns on full screen and the drawn menu */
	static final String profileKey = "PROFILE";
	/** the device's menu key, the left soft key */
	static int menuKeyCode = -6;
	static int keyAlt = -6;

	static int screenWidth;
	static int screenHeight;
	static int displayHeight;
	static boolean pendingFullScreen = false;
	static boolean autoStart = false;
	static final String version = "1.0.0";
	static final String build = "1";
	static int debugLevel = 0;
	static boolean cameraActive = false;
	static int lastState;
	static int lastViewMode;

	static final String labelOk = "OK";
	static final String labelBack = "Back";
	static final String labelNo = "No";
	static final String labelYes = "Yes";
	static final String labelRetry = "Retry";
	static final String labelLoading = "Loadpic";
	static final String titleInfo = "Info";

	private static main session;
	private static Display display;
	private static Displayable current;
	static ImageCanvas canvas;
	private static Controller controller;

	public int stage = -1;
	public boolean modal = false;
	public boolean loading = false;
	public int pendingScreen = 0;
	private boolean started = false;

	protected void startApp() {
		if (started) {
			display.setCurrent(current);
			return;
		}
		started = true;
		session = this;
		display = Display.getDisplay(this);
		settings = new Settings();
		strings = new Translator();
		translator = strings;
		controller = new Controller();
		SplashCanvas splash = new SplashCanvas();
		try {
			XmlDocument document = new XmlDocument();
			document.parse(new XmlReader(new InputStreamReader(getClass().getResourceAsStream("/r/models.xml"))));
			AppData.modelDocument = document;
		} catch (Exception e) {
			ErrorLog.log("md", this, e);
		}
		splash.loaded = true;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		closeFetcher(true);
	}

	static main session() {
		return session;
	}

	static Controller getController() {
		return controller;
	}

	/** Shows d, with the alert first when one is given. */
	static void setCurrent(Displayable d, Alert alert) {
		current = d;
		if (alert == null) {
			display.setCurrent(d);
		} else {
			display.setCurrent(alert, d);
		}
	}

	static void setDisplay(Displayable d, Alert alert) {
		setCurrent(d, alert);
	}

	/** Records d as the current screen and its size as the screen size. */
	static void updateCurrent(Displayable d) {
		current = d;
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
		displayHeight = d.getHeight();
	}

	static void registerCanvas(ImageCanvas c) {
		canvas = c;
	}

	static boolean isFullScreenDisabled() {
		return settings.getInt("NOFULL") == 1;
	}

	static int getSelectKeyCode() {
		return -5;
	}

	/** The game action of the select key code; 0 for any other key, whose action the platform gives. */
	static int mapKey(int keyCode) {
		return keyCode == getSelectKeyCode() ? Canvas.FIRE : 0;
	}

	static int mapKeyToAction(int keyCode) {
		return mapKey(keyCode);
	}

	/** An alert (2: error) over the current screen. */
	static void showMessage(int type, String text) {
		final Alert alert = new Alert(null, text, null, type == 2 ? AlertType.ERROR : AlertType.INFO);
		// after the screen changes already asked for, which the display makes in turn
		display.callSerially(new Runnable() {
			public void run() {
				setCurrent(current, alert);
			}
		});
	}

	boolean isLowMemory() {
		return Runtime.getRuntime().freeMemory() < 50000;
	}

	void closeFetcher(boolean stop) {
		if (fetcher != null) {
			fetcher.done = stop;
		}
	}

	/** Back (127) closes the camera and shows the screen the canvas returns to. */
	boolean handleGlobalCommand(int id, ImageCanvas c) {
		if (id != 127) {
			return false;
		}
		cameraActive = false;
		loading = false;
		closeFetcher(true);
		if (fetcher != null) {
			fetcher.close();
		}
		showScreen(c.returned);
		return true;
	}

	void showScreen(int n) {
		controller.showAlternate(n);
	}
}
