package lib.xml.dom;

import java.util.Vector;

/**
 * A node holding child elements and text, in document order. Whitespace between elements is a
 * text child too.
 */
public class XmlNode {

	/** getType of an element child */
	public static final int ELEMENT = 4;
	/** getType of a text child */
	public static final int TEXT = 5;

	private Vector children = new Vector();

	void addChild(Object child) {
		children.addElement(child);
	}

	public int getChildCount() {
		return children.size();
	}

	public int getType(int i) {
		return children.elementAt(i) instanceof XmlElement ? ELEMENT : TEXT;
	}

	public Object getChild(int i) {
		return children.elementAt(i);
	}

	public XmlElement getElement(int i) {
		return (XmlElement) children.elementAt(i);
	}

	/** The first child element with this name, or null. */
	public XmlElement getElement(String name) {
		for (int i = 0; i < children.size(); i++) {
			if (getType(i) == ELEMENT && getElement(i).getName().equals(name)) {
				return getElement(i);
			}
		}
		return null;
	}

	/** The text children joined. */
	public String getText() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < children.size(); i++) {
			if (getType(i) == TEXT) {
				text.append((String) children.elementAt(i));
			}
		}
		return text.toString();
	}
}
