package org.eclipse.lemminx.extensions.relaxng.xml.validator;

import java.util.List;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.Range;

/**
 * The range of a Jing error. Jing reports an error at the end of the start tag
 * (or of the end tag, or of an empty element) it was found in: the range is
 * the name of the attribute the error names, or else the start-tag name of the
 * element; an error outside any tag gets an empty range at its position.
 */
final class RelaxNGErrorRange {

	private RelaxNGErrorRange() {
	}

	static Range of(RelaxNGErrorCode code, List<String> arguments, int offset, DOMDocument document) {
		DOMElement element = findElementEndingAt(document, offset);
		if (element == null) {
			return XMLPositionUtility.createRange(offset, offset, document);
		}
		if (code == RelaxNGErrorCode.no_attributes_allowed || code == RelaxNGErrorCode.invalid_attribute_name
				|| code == RelaxNGErrorCode.invalid_attribute_value) {
			DOMAttr attr = findAttribute(element, RelaxNGErrorCode.getNames(arguments.get(0)));
			if (attr != null) {
				Range value = code == RelaxNGErrorCode.invalid_attribute_value
						? XMLPositionUtility.selectAttributeValue(attr, false)
						: null;
				return value != null ? value
						: XMLPositionUtility.createRange(attr.getNameStart(), attr.getNameEnd(), document);
			}
		}
		return XMLPositionUtility.createSelectionRange(element);
	}

	/**
	 * The element whose start tag, or whole text, ends at the offset.
	 */
	private static DOMElement findElementEndingAt(DOMNode node, int offset) {
		for (DOMNode child : node.getChildren()) {
			if (child instanceof DOMElement) {
				DOMElement element = (DOMElement) child;
				if (element.getEnd() == offset
						|| (!element.isSelfClosed() && element.getStartTagCloseOffset() != -1
								&& element.getStartTagCloseOffset() + 1 == offset)) {
					return element;
				}
				if (element.getStart() < offset && offset < element.getEnd()) {
					return findElementEndingAt(element, offset);
				}
			}
		}
		return null;
	}

	private static DOMAttr findAttribute(DOMElement element, List<String> names) {
		for (DOMAttr attr : element.getAttributeNodes()) {
			if (!names.isEmpty() && (names.get(0).equals(attr.getName()) || names.get(0).equals(attr.getLocalName()))) {
				return attr;
			}
		}
		return null;
	}
}
