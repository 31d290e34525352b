import java.util.Hashtable;
import java.util.Vector;

/**
 * A source of camera pictures: the page paths to try and the content types it accepts.
 */
interface ImageLoader {

	Vector listPages(int id, Hashtable params);

	String getPrimaryContentType();

	String getAltContentType();
}
