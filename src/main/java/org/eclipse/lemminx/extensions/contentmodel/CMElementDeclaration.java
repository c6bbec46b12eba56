package org.eclipse.lemminx.extensions.contentmodel;

import java.util.List;

/**
 * An element declaration of a {@link CMDocument}.
 */
public interface CMElementDeclaration {

	String getName();

	/**
	 * Returns the declaration of a child element, or null when it is not declared.
	 *
	 * @param name      the local name (XSD) or the tag name as written (DTD)
	 * @param namespace the namespace URI, null for none (ignored by DTD)
	 */
	CMElementDeclaration findCMElement(String name, String namespace);

	/**
	 * Returns true when the content model requires the named child: the child and every group
	 * enclosing it occur at least once, and no enclosing group is a choice.
	 */
	boolean isRequiredChild(String name, String namespace);

	/**
	 * Returns the attribute declarations in declaration order.
	 */
	List<CMAttributeDeclaration> getAttributes();

	/**
	 * Returns the declaration of the attribute with the given name as written, or null.
	 */
	default CMAttributeDeclaration findCMAttribute(String name) {
		for (CMAttributeDeclaration attribute : getAttributes()) {
			if (attribute.matches(name)) {
				return attribute;
			}
		}
		return null;
	}

	/**
	 * Returns the type label (XSD named types: "xs:int", "inputType"), or null (anonymous type,
	 * DTD).
	 */
	String getTypeLabel();

	/**
	 * Returns the location of the declared name (DTD), or null (XSD).
	 */
	CMLocation getLocation();
}
