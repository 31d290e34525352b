package preload;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the images the camera canvas draws into a cache shared by all instances.
 */
public final class Preloader {

	private static Hashtable images = new Hashtable();

	public Preloader() {
		load(20); // stylus cursor
	}

	private static void load(int n) {
		if (images.get(new Integer(n)) == null) {
			try {
				images.put(new Integer(n), Image.createImage("/r/" + n + ".png"));
			} catch (Exception e) {
				System.out.println("preload " + n + " " + e);
			}
		}
	}

	/** The loaded image n, or null. */
	public static Image getImage(int n) {
		return (Image) images.get(new Integer(n));
	}
}
