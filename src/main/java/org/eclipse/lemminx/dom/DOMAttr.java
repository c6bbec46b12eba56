package org.eclipse.lemminx.dom;

/**
 * An attribute of an element. Its start and end are those of its name; the
 * value offsets cover the value as written, quotes included (-1 without a
 * value).
 */
public class DOMAttr extends DOMNode {

	private final String name;
	private int valueStart = -1;
	private int valueEnd = -1;

	DOMAttr(DOMElement ownerElement, String name, int nameStart, int nameEnd) {
		super(ownerElement.getOwnerDocument(), nameStart, nameEnd);
		this.name = name;
		setParent(ownerElement);
	}

	void setValue(int valueStart, int valueEnd) {
		this.valueStart = valueStart;
		this.valueEnd = valueEnd;
	}

	public DOMElement getOwnerElement() {
		return (DOMElement) getParentNode();
	}

	public String getName() {
		return name;
	}

	public String getPrefix() {
		int colon = name.indexOf(':');
		return colon > 0 ? name.substring(0, colon) : null;
	}

	public String getLocalName() {
		return name.substring(name.indexOf(':') + 1);
	}

	/**
	 * The namespace of a prefixed attribute name, looked up through the xmlns
	 * declarations in scope; null for an unprefixed name.
	 */
	public String getNamespaceURI() {
		String prefix = getPrefix();
		return prefix == null ? null : getOwnerElement().getNamespaceURI(prefix);
	}

	public boolean isXmlns() {
		return name.equals("xmlns") || name.startsWith("xmlns:");
	}

	public int getNameStart() {
		return getStart();
	}

	public int getNameEnd() {
		return getEnd();
	}

	public boolean hasValue() {
		return valueStart != -1;
	}

	public int getValueStart() {
		return valueStart;
	}

	public int getValueEnd() {
		return valueEnd;
	}

	/**
	 * The value without its quotes, as written (entity references not expanded),
	 * or null when the attribute has no value.
	 */
	public String getValue() {
		if (valueStart == -1) {
			return null;
		}
		String text = getOwnerDocument().getText();
		int from = valueStart, to = valueEnd;
		char first = text.charAt(from);
		if (first == '"' || first == '\'') {
			from++;
			if (to > from && text.charAt(to - 1) == first) {
				to--;
			}
		}
		return text.substring(from, to);
	}
}
