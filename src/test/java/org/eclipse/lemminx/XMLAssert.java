package org.eclipse.lemminx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMParser;
import org.eclipse.lemminx.services.XMLLanguageService;
import org.eclipse.lemminx.services.extensions.save.ISaveContext;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lemminx.settings.XMLInlayHintSettings;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintKind;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SemanticTokens;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.junit.jupiter.api.Assertions;

/**
 * Helpers of the XML language service tests.
 */
public class XMLAssert {

	private static final String FILE_URI = "test.xml";

	/**
	 * A semantic token with absolute line and start character.
	 */
	public record ST(int line, int startChar, int length, int tokenType, int tokenModifiers) {
	}

	public static ST st(int line, int startChar, int length, int tokenType, int tokenModifiers) {
		return new ST(line, startChar, length, tokenType, tokenModifiers);
	}

	public static SemanticTokens testSemanticTokensFor(String xml, ST... expected) {
		return testSemanticTokensFor(xml, FILE_URI, expected);
	}

	public static SemanticTokens testSemanticTokensFor(String xml, String fileURI, ST... expected) {
		XMLLanguageService languageService = new XMLLanguageService();
		DOMDocument document = DOMParser.getInstance().parse(new TextDocument(xml, fileURI),
				languageService.getResolverExtensionManager());
		languageService.setDocumentProvider(uri -> document);
		SemanticTokens tokens = languageService.findSemanticTokens(document, () -> {
		});
		List<ST> actual = new ArrayList<>();
		List<Integer> data = tokens.getData();
		int line = 0, character = 0;
		for (int i = 0; i + 4 < data.size(); i += 5) {
			character = data.get(i) == 0 ? character + data.get(i + 1) : data.get(i + 1);
			line += data.get(i);
			actual.add(st(line, character, data.get(i + 2), data.get(i + 3), data.get(i + 4)));
		}
		Assertions.assertEquals(List.of(expected), actual);
		return tokens;
	}

	// ----- inlay hints

	/**
	 * Checks the inlay hints of the whole document, with default-value hints only.
	 */
	public static void testInlayHintFor(String xml, InlayHint... expected) {
		testInlayHintFor(xml, null, expected);
	}

	/**
	 * Checks the inlay hints of the whole document, with default-value hints only; a null URI means
	 * the default one.
	 */
	public static void testInlayHintFor(String xml, String fileURI, InlayHint... expected) {
		XMLInlayHintSettings settings = new XMLInlayHintSettings();
		settings.setShowAttributeType(false);
		settings.setShowElementType(false);
		testInlayHintFor(xml, fileURI, settings, expected);
	}

	public static void testInlayHintFor(String xml, String fileURI, XMLInlayHintSettings inlayHintSettings,
			InlayHint... expected) {
		XMLLanguageService languageService = new XMLLanguageService();
		DOMDocument document = DOMParser.getInstance().parse(new TextDocument(xml, fileURI != null ? fileURI : FILE_URI),
				languageService.getResolverExtensionManager());
		languageService.setDocumentProvider(uri -> document);
		SharedSettings settings = new SharedSettings();
		settings.setInlayHintSettings(inlayHintSettings);
		Range all = new Range(new Position(0, 0), new Position(Integer.MAX_VALUE, Integer.MAX_VALUE));
		assertInlayHint(languageService.getInlayHint(document, all, settings, () -> {
		}), expected);
	}

	/**
	 * Compares the count, then the position and the label of each hint, in order.
	 */
	public static void assertInlayHint(List<InlayHint> actual, InlayHint... expected) {
		Assertions.assertEquals(expected.length, actual.size(), "inlay hint count: " + actual);
		for (int i = 0; i < expected.length; i++) {
			Assertions.assertEquals(expected[i].getPosition(), actual.get(i).getPosition(), "position of hint " + i);
			Assertions.assertEquals(expected[i].getLabel().getLeft(), actual.get(i).getLabel().getLeft(),
					"label of hint " + i);
		}
	}

	/**
	 * A default-value hint.
	 */
	public static InlayHint ih(Position position, String label) {
		return new InlayHint(position, Either.forLeft(label));
	}

	/**
	 * A type hint.
	 */
	public static InlayHint ihType(Position position, String label) {
		InlayHint hint = ih(position, label);
		hint.setKind(InlayHintKind.Type);
		return hint;
	}

	// ----- type definition

	/**
	 * Checks the type definitions at the first "|" of the text, which is removed; a null URI means
	 * test://test/test.xml.
	 */
	public static void testTypeDefinitionFor(XMLLanguageService languageService, String xml, String fileURI,
			LocationLink... expected) throws BadLocationException {
		int offset = xml.indexOf('|');
		String text = xml.substring(0, offset) + xml.substring(offset + 1);
		TextDocument textDocument = new TextDocument(text, fileURI != null ? fileURI : "test://test/test.xml");
		DOMDocument document = DOMParser.getInstance().parse(textDocument,
				languageService.getResolverExtensionManager());
		languageService.setDocumentProvider(uri -> document);
		List<? extends LocationLink> actual = languageService.findTypeDefinition(document,
				textDocument.positionAt(offset), () -> {
				});
		Assertions.assertEquals(expected.length, actual.size(), "type definition count: " + actual);
		for (int i = 0; i < expected.length; i++) {
			Assertions.assertEquals(expected[i].getTargetUri().replace("file:///", "file:/"),
					actual.get(i).getTargetUri().replace("file:///", "file:/"), "target URI of link " + i);
			Assertions.assertEquals(expected[i].getOriginSelectionRange(), actual.get(i).getOriginSelectionRange(),
					"origin of link " + i);
			Assertions.assertEquals(expected[i].getTargetRange(), actual.get(i).getTargetRange(),
					"target range of link " + i);
			Assertions.assertEquals(expected[i].getTargetSelectionRange(), actual.get(i).getTargetSelectionRange(),
					"target selection of link " + i);
		}
	}

	/**
	 * A link whose target range and target selection are the same.
	 */
	public static LocationLink ll(String uri, Range origin, Range target) {
		return new LocationLink(uri, target, target, origin);
	}

	public static Range r(int startLine, int startCharacter, int endLine, int endCharacter) {
		return new Range(new Position(startLine, startCharacter), new Position(endLine, endCharacter));
	}

	/**
	 * A settings save holding the given settings.
	 */
	public static class SettingsSaveContext implements ISaveContext {

		private final Object settings;

		public SettingsSaveContext(Object settings) {
			this.settings = settings;
		}

		@Override
		public DOMDocument getDocument(String uri) {
			return null;
		}

		@Override
		public void refreshDiagnostics(Predicate<DOMDocument> predicate) {
		}

		@Override
		public SaveContextType getType() {
			return SaveContextType.SETTINGS;
		}

		@Override
		public String getUri() {
			return null;
		}

		@Override
		public Object getSettings() {
			return settings;
		}
	}
}
