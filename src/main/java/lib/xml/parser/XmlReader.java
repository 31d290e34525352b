package lib.xml.parser;

import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser over a character stream; the parsing itself is kXML 2's.
 */
public class XmlReader extends KXmlParser {

	public XmlReader(Reader reader) throws XmlPullParserException {
		setInput(reader);
	}
}
