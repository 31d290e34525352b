/*
 * Calls that ImageFetcher's thread makes on the canvas: an event per picture, fitImage for layout,
 * updateView when pictures stop, and a command flag set once.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas calls that ImageFetcher makes.
 */
interface ImageListener {

	void dispatchEvent(int method, Command com, Displayable dis, Graphics g, int a, int b);

	void fitImage(Image image);

	void updateView(int method);

	void enterState(int s);

	boolean isCommandHandled();

	void markCommandHandled();
}
