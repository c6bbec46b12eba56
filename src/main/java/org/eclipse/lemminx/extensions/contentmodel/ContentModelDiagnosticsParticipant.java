/*
 * Puts one diagnostic on the root's start-tag name when the document names no grammar.
 * doDiagnostics first maps the settings' noGrammar string to a severity and returns early when
 * that, the document kind or a missing root rules the check out. Only then does hasGrammar look
 * for a binding, in order: DOCTYPE or catalog, root xsi attributes, top-level xml-model
 * instructions.
 */
package org.eclipse.lemminx.extensions.contentmodel;

import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.dom.DOMProcessingInstruction;
import org.eclipse.lemminx.extensions.catalog.CatalogUtils;
import org.eclipse.lemminx.extensions.contentmodel.settings.XMLValidationRootSettings;
import org.eclipse.lemminx.services.extensions.diagnostics.IDiagnosticsParticipant;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Reports, on the root's start-tag name, an XML document that names no grammar: no DOCTYPE, no
 * {@code xsi:schemaLocation} or {@code xsi:noNamespaceSchemaLocation} on the root and no
 * {@code xml-model} processing instruction; an OASIS catalog has the grammar of its namespace.
 * The severity is the validation settings' {@code noGrammar}; "ignore" reports nothing.
 */
class ContentModelDiagnosticsParticipant implements IDiagnosticsParticipant {

	/**
	 * Keys are exact lowercase strings, so "ignore", "Warning" or any other value gives no
	 * severity and turns the check off.
	 */
	private static final Map<String, DiagnosticSeverity> SEVERITIES = Map.of("hint", DiagnosticSeverity.Hint, "info",
			DiagnosticSeverity.Information, "warning", DiagnosticSeverity.Warning, "error", DiagnosticSeverity.Error);

	@Override
	public void doDiagnostics(DOMDocument document, XMLValidationRootSettings validationSettings,
			List<Diagnostic> diagnostics, CancelChecker cancelChecker) {
		DiagnosticSeverity severity = SEVERITIES.get(validationSettings.getNoGrammar());
		DOMElement root = document.getDocumentElement();
		// A DTD file has nothing to bind, and an empty document has no root tag to place the range
		// on.
		if (severity == null || document.isDTD() || root == null || hasGrammar(document, root)) {
			return;
		}
		Diagnostic diagnostic = new Diagnostic(XMLPositionUtility.createSelectionRange(root),
				"No grammar (DTD, XML Schema or RELAX NG) is bound to the document.", severity, "xml");
		// The code is XMLGrammarErrorCode's enum name, "noGrammar", so other code can match this
		// diagnostic by that string.
		diagnostic.setCode(XMLGrammarErrorCode.noGrammar.getCode());
		diagnostics.add(diagnostic);
	}

	private static boolean hasGrammar(DOMDocument document, DOMElement root) {
		// A catalog counts as bound because its namespace already selects a grammar.
		if (document.getDoctype() != null || CatalogUtils.isCatalog(document)) {
			return true;
		}
		for (DOMAttr attr : root.getAttributeNodes()) {
			// Matches on namespace URI and local name, so any prefix bound to the XSI namespace
			// counts; the attribute value is not read, so an empty one still counts.
			if (XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(attr.getNamespaceURI())
					&& ("schemaLocation".equals(attr.getLocalName())
							|| "noNamespaceSchemaLocation".equals(attr.getLocalName()))) {
				return true;
			}
		}
		// Only the document's direct children are scanned, so an xml-model instruction inside the
		// root does not count.
		for (DOMNode child : document.getChildren()) {
			if (child instanceof DOMProcessingInstruction pi && "xml-model".equals(pi.getTarget())) {
				return true;
			}
		}
		return false;
	}
}
