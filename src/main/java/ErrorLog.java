import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import preload.Preloader;

/**
 * Console logging, and the helpers for commands and images that the screens share.
 */
final class ErrorLog {

	static void log(String tag, Object where, Throwable e) {
		System.out.println(tag + " " + where + " " + e);
	}

	static void logError(String tag, Object where, Throwable e) {
		log(tag, where, e);
	}

	static void log(String text) {
		System.out.println(text);
	}

	/** A command labelled with the text of the label key; added to d unless d is null. */
	static Command createCommand(Displayable d, String label, int type, int priority) {
		Command command = new Command(main.strings.get(label), type, priority);
		if (d != null) {
			d.addCommand(command);
		}
		return command;
	}

	static Command addCommand(Displayable d, String label, int type, int priority) {
		return createCommand(d, label, type, priority);
	}

	static void setListener(Displayable d, CommandListener listener) {
		d.setCommandListener(listener);
	}

	/** Image /r/n.png, or null when it can't be read. */
	static Image loadImage(int n) {
		try {
			return Image.createImage("/r/" + n + ".png");
		} catch (Exception e) {
			log("img" + n, null, e);
			return null;
		}
	}

	static Image getImage(int n) {
		return Preloader.getImage(n);
	}
}
