/*
 * Builds the main form once and, on View, readies the shared canvas and starts an ImageFetcher
 * thread for the typed address. main.fetcher, main.cameraActive and the session's loading and
 * modal flags are the state it shares with the fetcher and the back handling.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The main screen: the camera's address, manufacturer and model, with View and Exit.
 */
final class Controller implements CommandListener {

	private Form form;
	TextField address;
	TextField manufacturer;
	TextField model;
	Command viewCommand;
	Command exitCommand;

	/**
	 * The form and its commands are made on the first call only, so commandAction's identity
	 * checks keep matching; n is not used.
	 */
	void showMain(int n) {
		if (form == null) {
			form = new Form(main.session().getAppProperty("MIDlet-Name"));
			address = new TextField(main.strings.get("Address"), "", 64, TextField.URL);
			manufacturer = new TextField(main.strings.get("Manufacturer"), "", 32, TextField.ANY);
			model = new TextField(main.strings.get("Model"), "", 32, TextField.ANY);
			form.append(address);
			form.append(manufacturer);
			form.append(model);
			viewCommand = ErrorLog.addCommand(form, "View", Command.SCREEN, 1);
			exitCommand = ErrorLog.addCommand(form, "Exit", Command.EXIT, 2);
			ErrorLog.setListener(form, this);
		}
		main.setCurrent(form, null);
	}

	/** Shows screen n; 0 is the main screen, the only one. */
	void showAlternate(int n) {
		showMain(n);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			// destroyApp(true) sets the fetcher's done flag before the MIDlet ends.
			main.session().destroyApp(true);
			main.session().notifyDestroyed();
		} else if (c == viewCommand) {
			view();
		}
	}

	/** Opens the camera view: id 2 with a model, 1 with only a manufacturer, 0 with neither. */
	private void view() {
		ImageCanvas canvas = main.canvas != null ? main.canvas : new ImageCanvas(main.session());
		canvas.resetSize();
		canvas.applyZoomMode(3);
		canvas.view = 1;
		canvas.returned = 0;
		Hashtable params = new Hashtable();
		params.put("manufip", manufacturer.getString());
		params.put("modip", model.getString());
		// Example: model "2100" gives 2 whatever the manufacturer; manufacturer "Axis" with an
		// empty model gives 1.
		int id = model.size() > 0 ? 2 : manufacturer.size() > 0 ? 1 : 0;
		main.fetcher = new ImageFetcher(canvas, address.getString(), id, params);
		main.cameraActive = true;
		main.session().loading = true;
		main.session().modal = false;
		// The canvas enters the view state before the thread starts, so the fetcher's first
		// callbacks find it ready.
		canvas.enterState(ImageCanvas.stateView);
		main.fetcher.start();
	}
}
