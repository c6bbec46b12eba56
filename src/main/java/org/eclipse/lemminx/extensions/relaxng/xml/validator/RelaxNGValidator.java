package org.eclipse.lemminx.extensions.relaxng.xml.validator;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.dom.DOMProcessingInstruction;
import org.eclipse.lemminx.uriresolver.URIResolverExtensionManager;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.IncorrectSchemaException;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.SchemaReader;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.Validator;
import com.thaiopensource.validate.rng.CompactSchemaReader;
import com.thaiopensource.validate.rng.SAXSchemaReader;

/**
 * Validates with Jing a document bound to a RELAX NG schema (.rng, or .rnc for
 * the compact syntax) by {@code <?xml-model href="..."?>}. Schemas are cached
 * by URI.
 */
public class RelaxNGValidator {

	private static final String SOURCE = "relaxng";

	private static final Pattern HREF = Pattern.compile("(?:^|\\s)href\\s*=\\s*([\"'])(.*?)\\1");

	private final Map<String, Schema> schemas = new ConcurrentHashMap<>();

	/**
	 * The diagnostics of the document, in Jing's order; none when the document
	 * is not bound to a RELAX NG schema, the schema cannot be loaded or the
	 * document is not well-formed enough to be read.
	 */
	public List<Diagnostic> validate(DOMDocument document, CancelChecker cancelChecker) {
		String schemaURI = getSchemaURI(document);
		Schema schema = schemaURI != null ? getSchema(schemaURI) : null;
		List<Diagnostic> diagnostics = new ArrayList<>();
		if (schema == null) {
			return diagnostics;
		}
		cancelChecker.checkCanceled();
		PropertyMapBuilder properties = new PropertyMapBuilder();
		properties.put(ValidateProperty.ERROR_HANDLER, new DefaultHandler() {
			@Override
			public void error(SAXParseException e) {
				diagnostics.add(toDiagnostic(e, document));
			}
		});
		Validator validator = schema.createValidator(properties.toPropertyMap());
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(validator.getContentHandler());
			// Well-formedness errors are not RELAX NG errors: a fatal one ends the
			// validation.
			reader.setErrorHandler(new DefaultHandler());
			reader.parse(new InputSource(new StringReader(document.getText())));
		} catch (SAXException | IOException | ParserConfigurationException e) {
			// The document is not well-formed: keep the errors found before.
		}
		return diagnostics;
	}

	/**
	 * The arguments of Jing's message for the diagnostic of the document that has
	 * the code and range of the given one (which may have no message), found by
	 * validating again; null when there is none.
	 */
	public List<String> getMessageArguments(DOMDocument document, Diagnostic diagnostic,
			CancelChecker cancelChecker) {
		for (Diagnostic found : validate(document, cancelChecker)) {
			if (found.getRange().equals(diagnostic.getRange()) && found.getCode() != null
					&& found.getCode().equals(diagnostic.getCode())) {
				return RelaxNGErrorCode.valueOf(found.getCode().getLeft()).getArguments(found.getMessage().getLeft());
			}
		}
		return null;
	}

	/**
	 * The resolved URI of the first {@code xml-model} href that names a .rng or
	 * .rnc file, or null.
	 */
	private static String getSchemaURI(DOMDocument document) {
		for (DOMNode child : document.getChildren()) {
			if (child instanceof DOMProcessingInstruction
					&& "xml-model".equals(((DOMProcessingInstruction) child).getTarget())) {
				Matcher href = HREF.matcher(((DOMProcessingInstruction) child).getData());
				if (href.find() && (href.group(2).endsWith(".rng") || href.group(2).endsWith(".rnc"))) {
					return URIResolverExtensionManager.expand(document.getDocumentURI(), href.group(2));
				}
			}
		}
		return null;
	}

	private Schema getSchema(String uri) {
		Schema schema = schemas.get(uri);
		if (schema != null) {
			return schema;
		}
		SchemaReader reader = uri.endsWith(".rnc") ? CompactSchemaReader.getInstance() : SAXSchemaReader.getInstance();
		PropertyMapBuilder properties = new PropertyMapBuilder();
		properties.put(ValidateProperty.ERROR_HANDLER, new DefaultHandler());
		try {
			schema = reader.createSchema(new InputSource(uri), properties.toPropertyMap());
		} catch (IOException | SAXException | IncorrectSchemaException e) {
			return null;
		}
		schemas.put(uri, schema);
		return schema;
	}

	private static Diagnostic toDiagnostic(SAXParseException e, DOMDocument document) {
		String message = e.getMessage();
		RelaxNGErrorCode code = RelaxNGErrorCode.of(message);
		Range range = RelaxNGErrorRange.of(code, code != null ? code.getArguments(message) : null,
				offsetAt(e, document), document);
		Diagnostic diagnostic = new Diagnostic(range, message, DiagnosticSeverity.Error, SOURCE);
		if (code != null) {
			diagnostic.setCode(code.getCode());
		}
		return diagnostic;
	}

	/**
	 * The offset of the error's 1-based line and column.
	 */
	private static int offsetAt(SAXParseException e, DOMDocument document) {
		try {
			return document.getTextDocument()
					.offsetAt(new Position(Math.max(0, e.getLineNumber() - 1), Math.max(0, e.getColumnNumber() - 1)));
		} catch (BadLocationException ex) {
			return document.getText().length();
		}
	}
}
