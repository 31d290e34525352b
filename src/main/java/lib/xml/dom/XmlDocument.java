/*
 * parse turns pull-parser events into the tree using a stack of open elements: a start tag
 * attaches its element to the top one or makes it the root, an end tag pops, and text goes to the
 * top element, or is dropped outside any.
 */
package lib.xml.dom;

import java.io.IOException;
import java.util.Stack;

import lib.xml.parser.XmlReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The element tree of a whole document.
 */
public class XmlDocument {

	private XmlElement root;

	public void parse(XmlReader reader) throws XmlPullParserException, IOException {
		Stack open = new Stack();
		int event;
		while ((event = reader.next()) != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				XmlElement element = new XmlElement(reader.getName());
				for (int i = 0; i < reader.getAttributeCount(); i++) {
					element.addAttribute(new XmlAttribute(reader.getAttributeName(i), reader.getAttributeValue(i)));
				}
				if (open.empty()) {
					root = element;
				} else {
					((XmlNode) open.peek()).addChild(element);
				}
				open.push(element);
			} else if (event == XmlPullParser.END_TAG) {
				// Pops the element its matching start tag pushed, leaving its parent on top.
				open.pop();
			} else if (event == XmlPullParser.TEXT && !open.empty()) {
				((XmlNode) open.peek()).addChild(reader.getText());
			}
		}
	}

	/** The document element. */
	public XmlElement getRoot() {
		return root;
	}
}
