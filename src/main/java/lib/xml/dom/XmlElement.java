/*
 * An element's name and attributes in parse order, with children from XmlNode; getAttribute
 * returns the first attribute whose name equals the given one exactly, or null.
 */
package lib.xml.dom;

import java.util.Vector;

public class XmlElement extends XmlNode {

	private String name;
	private Vector attributes = new Vector();

	XmlElement(String name) {
		this.name = name;
	}

	void addAttribute(XmlAttribute attribute) {
		attributes.addElement(attribute);
	}

	public String getName() {
		return name;
	}

	/** The attribute with this name, or null. */
	public XmlAttribute getAttribute(String name) {
		for (int i = 0; i < attributes.size(); i++) {
			XmlAttribute attribute = (XmlAttribute) attributes.elementAt(i);
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	public int getAttributeCount() {
		return attributes.size();
	}
}
