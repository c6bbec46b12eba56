package org.eclipse.lemminx.extensions.contentmodel;

/**
 * A grammar (DTD or XML Schema) seen as a content model.
 */
public interface CMDocument {

	/**
	 * Returns the declaration of an element allowed as document root, or null.
	 *
	 * @param name      the local name (XSD) or the tag name as written (DTD)
	 * @param namespace the namespace URI, null for none (ignored by DTD)
	 */
	CMElementDeclaration findCMElement(String name, String namespace);
}
