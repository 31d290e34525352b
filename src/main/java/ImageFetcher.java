import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Probes the camera, then reads its picture again and again until done, handing each to the
 * canvas.
 */
final class ImageFetcher extends Thread {

	volatile byte[] data;
	volatile boolean done = false;
	private ImageListener canvas;
	private String address;
	private int id;
	private Hashtable params;
	private ModelImageSource source = new ModelImageSource();

	ImageFetcher(ImageListener canvas, String address, int id, Hashtable params) {
		this.canvas = canvas;
		this.address = address;
		this.id = id;
		this.params = params;
	}

	public void run() {
		String url = source.probe(address, id, params);
		if (url == null) {
			if (!done) {
				main.cameraActive = false;
				main.session().loading = false;
				main.getController().showMain(-1);
				main.showMessage(2, main.strings.get("Nocam"));
			}
			return;
		}
		boolean layout = true;
		boolean lost = false;
		while (!done) {
			byte[] picture = null;
			try {
				picture = source.read(url);
			} catch (Exception e) {
				ErrorLog.log("rd", url, e);
			}
			if (done) {
				break;
			}
			if (picture == null) {
				if (!lost) {
					lost = true;
					canvas.updateView(100);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				continue;
			}
			if (lost) {
				lost = false;
				layout = true;
				main.session().modal = false;
				// back to the view once, unless the camera prompt is up
				if (!canvas.isCommandHandled()) {
					canvas.markCommandHandled();
					if (main.lastState != ImageCanvas.stateCamPrompt) {
						canvas.enterState(ImageCanvas.stateView);
					}
				}
			}
			data = picture;
			canvas.dispatchEvent(0, null, null, null, 0, 0);
			if (layout) {
				try {
					canvas.fitImage(Image.createImage(picture, 0, picture.length));
					layout = false;
				} catch (Exception e) {
					// not a picture: laid out with the next good one
				}
			}
			canvas.dispatchEvent(51, null, null, null, 0, 0);
		}
	}

	void close() {
		source.close();
	}
}
