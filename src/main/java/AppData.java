import lib.xml.dom.XmlDocument;

/**
 * Data loaded once at start and shared.
 */
final class AppData {

	/** the parsed /r/models.xml */
	static XmlDocument modelDocument = null;
}
