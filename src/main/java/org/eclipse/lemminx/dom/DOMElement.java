package org.eclipse.lemminx.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An element. Its start is the offset of {@code <}; its end is after the end
 * tag or {@code />}, or where an unclosed element was closed implicitly.
 */
public class DOMElement extends DOMNode {

	private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

	private final String tagName;
	private final List<DOMAttr> attributes = new ArrayList<>();
	int startTagCloseOffset = -1;
	int endTagOpenOffset = -1;
	boolean selfClosed;

	DOMElement(DOMDocument ownerDocument, String tagName, int start) {
		super(ownerDocument, start, start + 1 + tagName.length());
		this.tagName = tagName;
	}

	public String getTagName() {
		return tagName;
	}

	/**
	 * Returns true when the offset lies on the name of the start tag, its ends
	 * included.
	 */
	public boolean isInStartTagName(int offset) {
		int nameStart = getStart() + 1;
		return offset >= nameStart && offset <= nameStart + getTagName().length();
	}

	public String getPrefix() {
		int colon = tagName.indexOf(':');
		return colon > 0 ? tagName.substring(0, colon) : null;
	}

	public String getLocalName() {
		return tagName.substring(tagName.indexOf(':') + 1);
	}

	public String getNamespaceURI() {
		return getNamespaceURI(getPrefix());
	}

	/**
	 * Looks up the namespace bound to the prefix (null for the default namespace)
	 * by the xmlns declarations of this element and its ancestors.
	 */
	public String getNamespaceURI(String prefix) {
		if ("xml".equals(prefix)) {
			return XML_NAMESPACE;
		}
		String attrName = prefix == null ? "xmlns" : "xmlns:" + prefix;
		for (DOMNode node = this; node instanceof DOMElement; node = node.getParentNode()) {
			DOMAttr attr = ((DOMElement) node).getAttributeNode(attrName);
			if (attr != null) {
				String value = attr.getValue();
				return value == null || value.isEmpty() ? null : value;
			}
		}
		return null;
	}

	public List<DOMAttr> getAttributeNodes() {
		return Collections.unmodifiableList(attributes);
	}

	public DOMAttr getAttributeNode(String name) {
		for (DOMAttr attr : attributes) {
			if (attr.getName().equals(name)) {
				return attr;
			}
		}
		return null;
	}

	public List<DOMElement> getChildElements() {
		List<DOMElement> elements = new ArrayList<>();
		for (DOMNode child : getChildren()) {
			if (child instanceof DOMElement) {
				elements.add((DOMElement) child);
			}
		}
		return elements;
	}

	/**
	 * The offset of the start tag's {@code >}, or of the {@code /} of
	 * {@code />}; -1 when the start tag is not closed.
	 */
	public int getStartTagCloseOffset() {
		return startTagCloseOffset;
	}

	/**
	 * The offset of the end tag's {@code </}, or -1 without end tag.
	 */
	public int getEndTagOpenOffset() {
		return endTagOpenOffset;
	}

	public boolean isSelfClosed() {
		return selfClosed;
	}

	public boolean hasEndTag() {
		return endTagOpenOffset != -1;
	}

	void addAttribute(DOMAttr attr) {
		attributes.add(attr);
	}
}
