import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The HTTP side of a picture source: reads a page and finds which page of listPages a camera
 * answers with a picture.
 */
abstract class AbstractHttpProbe implements ImageLoader {

	private HttpConnection connection;

	/**
	 * The body of url when the answer is 200 with the primary or the alternative content type,
	 * else null.
	 */
	byte[] read(String url) throws IOException {
		HttpConnection c = (HttpConnection) Connector.open(url);
		connection = c;
		try {
			String type = c.getType();
			if (c.getResponseCode() != HttpConnection.HTTP_OK || type == null
					|| !(type.equals(getPrimaryContentType()) || type.equals(getAltContentType()))) {
				return null;
			}
			InputStream in = c.openInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toByteArray();
		} finally {
			c.close();
		}
	}

	/** The URL of the first page of listPages(id, params) that address answers with a picture, or null. */
	String probe(String address, int id, Hashtable params) {
		Vector pages = listPages(id, params);
		for (int i = 0; i < pages.size(); i++) {
			String url = "http://" + address + pages.elementAt(i);
			try {
				if (read(url) != null) {
					return url;
				}
			} catch (Exception e) {
				ErrorLog.log("pr", url, e);
			}
		}
		return null;
	}

	/** Closes the connection of the read under way. */
	void close() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
		}
	}
}
