import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Picture scaling, the info overlay and the size commands of the camera canvas.
 */
final class ImageUtil {

	/** The image at w x h, nearest pixel. */
	static Image scale(Image image, int w, int h) {
		int iw = image.getWidth();
		int ih = image.getHeight();
		if (iw == w && ih == h) {
			return image;
		}
		int[] source = new int[iw * ih];
		image.getRGB(source, 0, iw, 0, 0, iw, ih);
		int[] scaled = new int[w * h];
		for (int y = 0; y < h; y++) {
			int row = (y * ih / h) * iw;
			for (int x = 0; x < w; x++) {
				scaled[y * w + x] = source[row + x * iw / w];
			}
		}
		return Image.createRGBImage(scaled, w, h, false);
	}

	/** The picture's time in a box at the top. */
	static void drawInfo(Graphics g, String text) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(0xffffff);
		g.fillRect(0, 0, font.stringWidth(text) + 4, font.getHeight() + 2);
		g.setColor(0x000000);
		g.drawString(text, 2, 1, Graphics.TOP | Graphics.LEFT);
	}

	/** The 1:1 scroll buffer, or the 640x480 one for a source larger than that on both sides. */
	static void requestFullSize(ImageCanvas canvas) {
		if (canvas.getOrigWidth() > 640 && canvas.getOrigHeight() > 480) {
			canvas.applyZoomMode(4);
		} else {
			canvas.applyZoomMode(1);
		}
		canvas.removeMenuCommand(canvas.getOriginalCommand());
		canvas.setOriginalCommand(null);
		canvas.removeMenuCommand(canvas.getMediateCommand());
		canvas.setMediateCommand(null);
		canvas.setZoomCommand(canvas.addMenuCommand(canvas, "Zoom", Command.ITEM, 5));
	}

	/**
	 * Back to the fitted layout, offering "Original size" again. A small picture that the fit
	 * enlarged ("Original size" with id 5) is shown at its own size in the centre instead.
	 */
	static void requestFitSize(ImageCanvas canvas) {
		Command original = canvas.getOriginalCommand();
		if (original != null && original.getPriority() == 5) {
			canvas.applyZoomMode(2);
			canvas.removeMenuCommand(original);
			canvas.setOriginalCommand(null);
			canvas.setZoomCommand(canvas.addMenuCommand(canvas, "Zoom", Command.ITEM, 5));
		} else {
			canvas.applyZoomMode(3);
			canvas.removeMenuCommand(canvas.getZoomCommand());
			canvas.setZoomCommand(null);
			if (original == null) {
				canvas.setOriginalCommand(canvas.addMenuCommand(canvas, "Original size", Command.ITEM, 4));
			}
		}
	}
}
