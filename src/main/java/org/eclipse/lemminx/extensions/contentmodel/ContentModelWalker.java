package org.eclipse.lemminx.extensions.contentmodel;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.uriresolver.URIResolverExtensionManager;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Finds the grammar bound to a document, and walks its elements in document order, each with its
 * declaration. The walk does not enter an element the grammar does not declare.
 */
final class ContentModelWalker {

	/**
	 * Receives a declared element.
	 */
	@FunctionalInterface
	interface Visitor {

		/**
		 * @param required true for the root and for the children that their parent's content
		 *                 model requires
		 */
		void visit(DOMElement element, CMElementDeclaration declaration, boolean required);
	}

	private final ContentModelManager contentModelManager;
	private final URIResolverExtensionManager resolver;

	ContentModelWalker(ContentModelManager contentModelManager, URIResolverExtensionManager resolver) {
		this.contentModelManager = contentModelManager;
		this.resolver = resolver;
	}

	/**
	 * Returns the grammar bound to the document, or null.
	 */
	CMDocument findCMDocument(DOMDocument document) {
		return contentModelManager.findCMDocument(document, resolver);
	}

	/**
	 * Visits the declared elements of a document bound to a grammar.
	 */
	void walk(DOMDocument document, Visitor visitor, CancelChecker cancelChecker) {
		DOMElement root = document.getDocumentElement();
		CMDocument grammar = root != null ? findCMDocument(document) : null;
		if (grammar != null) {
			boolean dtd = grammar instanceof CMDTDDocument;
			walk(root, grammar.findCMElement(name(root, dtd), root.getNamespaceURI()), true, dtd, visitor,
					cancelChecker);
		}
	}

	private static void walk(DOMElement element, CMElementDeclaration declaration, boolean required, boolean dtd,
			Visitor visitor, CancelChecker cancelChecker) {
		cancelChecker.checkCanceled();
		if (declaration == null) {
			return;
		}
		visitor.visit(element, declaration, required);
		for (DOMElement child : element.getChildElements()) {
			String name = name(child, dtd);
			String namespace = child.getNamespaceURI();
			walk(child, declaration.findCMElement(name, namespace), declaration.isRequiredChild(name, namespace),
					dtd, visitor, cancelChecker);
		}
	}

	/**
	 * DTDs declare elements by their tag name; XML Schemas by local name and
	 * namespace.
	 */
	private static String name(DOMElement element, boolean dtd) {
		return dtd ? element.getTagName() : element.getLocalName();
	}
}
