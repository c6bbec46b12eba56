package org.eclipse.lemminx.extensions.contentmodel;

import javax.xml.XMLConstants;

import org.apache.xerces.impl.xs.XSImplementationImpl;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSLoader;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.DOMErrorHandler;

/**
 * An XML Schema content model over a Xerces {@link XSModel}.
 */
final class CMXSDDocument implements CMDocument {

	private final XSModel model;

	private CMXSDDocument(XSModel model) {
		this.model = model;
	}

	/**
	 * Loads the schema at the given URI, or returns null when it cannot be loaded.
	 */
	static CMXSDDocument load(String uri) {
		try {
			XSLoader loader = new XSImplementationImpl().createXSLoader(null);
			loader.getConfig().setParameter("error-handler", (DOMErrorHandler) error -> true);
			XSModel model = loader.loadURI(uri);
			return model != null ? new CMXSDDocument(model) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	public CMElementDeclaration findCMElement(String name, String namespace) {
		XSElementDeclaration declaration = model.getElementDeclaration(name, namespace);
		return declaration != null ? new CMXSDElementDeclaration(declaration) : null;
	}

	/**
	 * Returns "xs:" + name for a type of the XML Schema namespace, the local name for another named
	 * type, or null for an anonymous type.
	 */
	static String typeLabel(XSTypeDefinition type) {
		if (type == null || type.getAnonymous() || type.getName() == null) {
			return null;
		}
		return XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(type.getNamespace()) ? "xs:" + type.getName()
				: type.getName();
	}
}
