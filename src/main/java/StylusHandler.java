import javax.microedition.lcdui.Command;

/**
 * Pointer events of the camera canvas: the cursor follows the pointer, a press on the open menu
 * fires the row hit, and a drag scrolls the full-size view.
 */
final class StylusHandler {

	boolean active = true;
	int cursorX;
	int cursorY;
	private ImageCanvas canvas;

	StylusHandler(main app, ImageCanvas canvas) {
		this.canvas = canvas;
	}

	/** type 3 press, 4 drag, 5 release */
	void handlePointer(int type, int x, int y) {
		int dx = x - cursorX;
		int dy = y - cursorY;
		cursorX = x;
		cursorY = y;
		active = type != 5;
		if (canvas.menuOpen) {
			if (type == 3 && canvas.handlePointerAt(x, y)) {
				Command command = canvas.handleKey(main.getSelectKeyCode());
				if (command != null) {
					canvas.commandAction(command, canvas);
				}
			}
		} else if (type == 4 && canvas.view == 2) {
			ImageCanvas.ax -= dx;
			ImageCanvas.ay -= dy;
			canvas.clampOffsetX();
			canvas.clampOffsetY();
		}
		canvas.repaint();
	}
}
