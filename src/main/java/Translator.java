/*
 * Reads the resource one character at a time, cutting lines at '\n' or at the end of the stream
 * and dropping '\r', so a last line without a newline still counts; get falls back to the key.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The texts of the strings resource /r/strings, one key=value a line. A key without a text
 * stands for itself.
 */
final class Translator {

	private Hashtable texts = new Hashtable();

	Translator() {
		try {
			InputStream is = getClass().getResourceAsStream("/r/strings");
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				if (c == '\n' || c == -1) {
					String s = line.toString();
					int eq = s.indexOf('=');
					// eq > 0 skips lines without '=' or with an empty key; "a=b=c" maps a to
					// "b=c".
					if (eq > 0) {
						texts.put(s.substring(0, eq), s.substring(eq + 1));
					}
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			} while (c != -1);
			reader.close();
		} catch (Exception e) {
			ErrorLog.log("tr", this, e);
		}
	}

	String get(String key) {
		String text = (String) texts.get(key);
		return text == null ? key : text;
	}

	String translate(String key) {
		return get(key);
	}
}
