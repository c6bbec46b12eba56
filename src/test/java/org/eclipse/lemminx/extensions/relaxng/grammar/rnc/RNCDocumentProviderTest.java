/*
 * Exercises the RNC language service's completion, hover, definition, code action and
 * completion-resolve features when included grammars are looked up through a function backed by an
 * in-memory map instead of being read from disk. Before each test the map is emptied and a fresh
 * service is built around a lambda that reads from it. Tests that need an included grammar
 * register it under BASE_URI first. The main grammar is parsed but never stored, so it reaches the
 * service only as a direct argument. Tests that register nothing check that a null from the lookup
 * degrades to an empty or fallback result rather than an exception.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.lemminx.XMLAssert;
import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCParser;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests that RNC language features work correctly when the RNCDocument
 * (from RNCParser.parse()) is used with a documentProvider.
 */
public class RNCDocumentProviderTest {

	/**
	 * Both URIs sit in the same directory, so the relative include "base.rnc" in the main grammar
	 * is expected to resolve to BASE_URI; the definition tests assert exactly that target URI.
	 */
	private static final String MAIN_URI = "file:///test/main.rnc";
	private static final String BASE_URI = "file:///test/base.rnc";
	/**
	 * Cancel checker whose check does nothing, so no request in these tests is ever cancelled.
	 */
	private static final CancelChecker NULL_CHECKER = () -> {};

	// In-memory store for documents
	private final Map<String, RNCDocument> inMemoryDocuments = new HashMap<>();
	/**
	 * Rebuilt in setup for every test so it always closes over the freshly cleared store.
	 */
	private RNCLanguageService languageService;

	/**
	 * Runs before each test so every test starts with an empty store and a new service.
	 */
	@BeforeEach
	void setup() {
		inMemoryDocuments.clear();
		// HashMap.get returns null for a URI that was never registered, which is how the
		// null-provider tests simulate an unresolvable include.
		languageService = new RNCLanguageService(uri -> inMemoryDocuments.get(uri));
	}

	/**
	 * Parses the content, attaches its text and stores the result under the URI, so the provider
	 * lambda can hand it back when an include resolves to that URI.
	 */
	private RNCDocument registerDocument(String uri, String content) {
		RNCDocument doc = RNCParser.getInstance().parse(content, uri);
		// The parsed document is paired with a TextDocument of the same content and URI, so it
		// carries its source text as well as its parse result.
		doc.setTextDocument(new TextDocument(content, uri));
		inMemoryDocuments.put(uri, doc);
		return doc;
	}

	/**
	 * Same parse-and-attach steps as registerDocument, but the result is not stored, so the main
	 * grammar can never be returned by the provider.
	 */
	private RNCDocument parseMainDocument(String content) {
		RNCDocument doc = RNCParser.getInstance().parse(content, MAIN_URI);
		doc.setTextDocument(new TextDocument(content, MAIN_URI));
		return doc;
	}

	// ---- Completion tests ----

	@Test
	public void completionIncludesDefineRefsFromProvider() throws BadLocationException {
		// The included grammar defines three patterns; the test asserts only the two non-start
		// names.
		registerDocument(BASE_URI, "start = element doc { text }\nparagraph = element p { text }\nheading = element h1 { text }");

		// '|' marks the caret: its index is taken and then the marker is stripped, so here the
		// offset is 25, the end of the 25-character text "include \"base.rnc\"\nfoo = ".
		String mainContent = "include \"base.rnc\"\nfoo = |";
		int offset = mainContent.indexOf('|');
		mainContent = mainContent.replace("|", "");

		RNCDocument mainDoc = parseMainDocument(mainContent);
		SharedSettings settings = XMLAssert.createSharedSettings(false, false);
		Position position = mainDoc.getTextDocument().positionAt(offset);

		CompletionList list = languageService.doComplete(mainDoc, position, settings, NULL_CHECKER);

		assertNotNull(list);
		List<String> labels = list.getItems().stream()
			.map(CompletionItem::getLabel)
			.collect(Collectors.toList());
		// These names exist only in the registered base grammar, so finding them proves the
		// include was resolved through the provider.
		assertTrue(labels.contains("paragraph"),
			"Expected 'paragraph' from included file via provider");
		assertTrue(labels.contains("heading"),
			"Expected 'heading' from included file via provider");
	}

	@Test
	public void completionIncludeOverridesFromProvider() throws BadLocationException {
		registerDocument(BASE_URI, "start = element doc { text }\nparagraph = element p { text }\nheading = element h1 { text }");

		// The caret sits on the indented blank line inside the include block, where overrides of
		// the included defines are expected, including start.
		String mainContent = "include \"base.rnc\" {\n  |\n}";
		int offset = mainContent.indexOf('|');
		mainContent = mainContent.replace("|", "");

		RNCDocument mainDoc = parseMainDocument(mainContent);
		SharedSettings settings = XMLAssert.createSharedSettings(false, false);
		Position position = mainDoc.getTextDocument().positionAt(offset);

		CompletionList list = languageService.doComplete(mainDoc, position, settings, NULL_CHECKER);

		assertNotNull(list);
		List<String> labels = list.getItems().stream()
			.map(CompletionItem::getLabel)
			.collect(Collectors.toList());
		assertTrue(labels.contains("start"),
			"Expected 'start' override from included file via provider");
		assertTrue(labels.contains("paragraph"),
			"Expected 'paragraph' override from included file via provider");
		assertTrue(labels.contains("heading"),
			"Expected 'heading' override from included file via provider");
	}

	/**
	 * No document is registered, so resolving "base.rnc" yields null from the lookup.
	 */
	@Test
	public void completionWithNullProviderResponseDoesNotCrash() throws BadLocationException {
		// Include references a file NOT in the document store
		String mainContent = "include \"base.rnc\" {\n  |\n}";
		int offset = mainContent.indexOf('|');
		mainContent = mainContent.replace("|", "");

		RNCDocument mainDoc = parseMainDocument(mainContent);
		SharedSettings settings = XMLAssert.createSharedSettings(false, false);
		Position position = mainDoc.getTextDocument().positionAt(offset);

		// Should not throw
		CompletionList list = languageService.doComplete(mainDoc, position, settings, NULL_CHECKER);
		// Only a non-null list is required here; its contents are not checked.
		assertNotNull(list);
	}

	// ---- Hover tests ----

	@Test
	public void hoverOnOverrideShowsOriginalFromProvider() throws BadLocationException {
		registerDocument(BASE_URI, "start = element doc { text }\nparagraph = element p { text }");

		// The include block overrides paragraph with a different body than the one in the base
		// grammar.
		String mainContent = "include \"base.rnc\" {\n  paragraph = element p { mixed { text } }\n}";
		RNCDocument mainDoc = parseMainDocument(mainContent);

		// The first "paragraph" is the override's name, since the include path "base.rnc" does not
		// contain it; adding 2 puts the caret inside that name.
		int offset = mainContent.indexOf("paragraph");
		Position position = mainDoc.getTextDocument().positionAt(offset + 2);

		SharedSettings sharedSettings = new SharedSettings();
		// Enable markdown hover contents
		HoverCapabilities capabilities = new HoverCapabilities(Arrays.asList("markdown"), Boolean.FALSE);
		// Markdown is requested so the hover comes back as MarkupContent, which getRight reads
		// below.
		sharedSettings.getHoverSettings().setCapabilities(capabilities);

		Hover hover = languageService.doHover(mainDoc, position, sharedSettings, NULL_CHECKER);

		assertNotNull(hover, "Expected hover on override");
		String hoverText = hover.getContents().getRight().getValue();
		assertTrue(hoverText.contains("Original"),
			"Expected 'Original' label in hover: " + hoverText);
		// This exact text occurs only in the base grammar, so its presence shows the hover read
		// the original define from the provider document.
		assertTrue(hoverText.contains("paragraph = element p { text }"),
			"Expected original define text from provider: " + hoverText);
	}

	@Test
	public void hoverOnIncludeShowsDefinitionsFromProvider() throws BadLocationException {
		registerDocument(BASE_URI, "start = element doc { text }\nparagraph = element p { text }");

		String mainContent = "include \"base.rnc\"";
		RNCDocument mainDoc = parseMainDocument(mainContent);

		// Hover on the keyword "include"
		Position position = new Position(0, 2);
		// Position (0, 2) falls inside the include keyword on the first line.
		Hover hover = languageService.doHover(mainDoc, position, new SharedSettings(), NULL_CHECKER);

		assertNotNull(hover, "Expected hover on include");
		String hoverText = hover.getContents().getRight().getValue();
		assertTrue(hoverText.contains("start"),
			"Expected 'start' from included file: " + hoverText);
		assertTrue(hoverText.contains("paragraph"),
			"Expected 'paragraph' from included file: " + hoverText);
	}

	@Test
	public void hoverOnIncludeWithNullProviderFallsBackToKeyword() throws BadLocationException {
		// The file name is never registered, so the lookup returns null for it.
		String mainContent = "include \"nonexistent.rnc\"";
		RNCDocument mainDoc = parseMainDocument(mainContent);

		Position position = new Position(0, 2);
		Hover hover = languageService.doHover(mainDoc, position, new SharedSettings(), NULL_CHECKER);

		// Should fall back to keyword hover since provider can't find the file
		assertNotNull(hover, "Expected fallback to keyword hover");
		String hoverText = hover.getContents().getRight().getValue();
		// Keyword documentation is expected to name the keyword itself when no included
		// definitions are available.
		assertTrue(hoverText.contains("include"),
			"Expected keyword documentation: " + hoverText);
	}

	// ---- Definition tests ----

	@Test
	public void definitionNavigatesToIncludedFileFromProvider() throws BadLocationException {
		registerDocument(BASE_URI, "start = element doc { text }\nparagraph = element p { text }");

		String mainContent = "include \"base.rnc\"\nfoo = paragraph";
		RNCDocument mainDoc = parseMainDocument(mainContent);

		// Position on "paragraph" in the body
		int offset = mainContent.lastIndexOf("paragraph");
		// The only "paragraph" in this text is the reference after "foo = "; adding 2 places the
		// caret inside it.
		Position position = mainDoc.getTextDocument().positionAt(offset + 2);

		List<? extends LocationLink> links = languageService.findDefinition(mainDoc, position, NULL_CHECKER);

		assertFalse(links.isEmpty(), "Expected definition link to included file");
		// The first link must point into the registered base grammar rather than the main one.
		assertEquals(BASE_URI, links.get(0).getTargetUri());
	}

	@Test
	public void definitionOverrideGoesToOriginalFromProvider() throws BadLocationException {
		registerDocument(BASE_URI, "start = element doc { text }\nparagraph = element p { text }");

		String mainContent = "include \"base.rnc\" {\n  paragraph = element p { mixed { text } }\n}";
		RNCDocument mainDoc = parseMainDocument(mainContent);

		// Position on "paragraph" in the override
		int offset = mainContent.indexOf("paragraph");
		// The caret is on the override's name, and the link is expected to lead to the define it
		// replaces in the base grammar.
		Position position = mainDoc.getTextDocument().positionAt(offset + 2);

		List<? extends LocationLink> links = languageService.findDefinition(mainDoc, position, NULL_CHECKER);

		assertFalse(links.isEmpty(), "Expected definition link to original in included file");
		assertEquals(BASE_URI, links.get(0).getTargetUri());
	}

	@Test
	public void definitionWithNullProviderReturnsEmpty() throws BadLocationException {
		// Include references a file NOT in the store
		String mainContent = "include \"base.rnc\"\nfoo = paragraph";
		RNCDocument mainDoc = parseMainDocument(mainContent);

		int offset = mainContent.lastIndexOf("paragraph");
		Position position = mainDoc.getTextDocument().positionAt(offset + 2);

		// With nothing registered the include cannot be resolved, so an empty list is required
		// rather than an exception.
		List<? extends LocationLink> links = languageService.findDefinition(mainDoc, position, NULL_CHECKER);

		// The included file can't be resolved, so no link
		assertTrue(links.isEmpty(), "Expected no definition when provider returns null");
	}

	// ---- CodeAction tests ----

	@Test
	public void codeActionIncludeNotOverridingUsesProvider() throws BadLocationException {
		registerDocument(BASE_URI, "start = element doc { text }\nparagraph = element p { text }");

		// xparagraph matches no define in the base grammar, so it overrides nothing.
		String mainContent = "include \"base.rnc\" {\n  xparagraph = element p { text }\n}";
		RNCDocument mainDoc = parseMainDocument(mainContent);

		Range diagRange = new Range(new Position(1, 2), new Position(1, 12));
		Diagnostic diag = new Diagnostic(diagRange,
			"definition of \"xparagraph\" in \"include\" does not override anything");
		// The diagnostic is built by hand rather than produced by validation, so its code and
		// range are what tie it to the action under test.
		diag.setCode("include-not-overriding");

		CodeActionContext context = new CodeActionContext();
		context.setDiagnostics(Arrays.asList(diag));

		List<CodeAction> actions = languageService.doCodeActions(
			mainDoc, diagRange, context, false, false, NULL_CHECKER);

		// Suggestions can only come from the base grammar's defines, which are reached through the
		// provider.
		assertFalse(actions.isEmpty(), "Expected code actions from provider-resolved included file");
		// Should suggest "paragraph" as alternative
		List<String> titles = actions.stream()
			.map(CodeAction::getTitle)
			.collect(Collectors.toList());
		assertTrue(titles.stream().anyMatch(t -> t.contains("paragraph")),
			"Expected 'paragraph' suggestion from included file: " + titles);
	}

	@Test
	public void codeActionUndefinedPatternIncludesDefinesFromProvider() throws BadLocationException {
		registerDocument(BASE_URI, "start = element doc { text }\nparagraph = element p { text }");

		String mainContent = "include \"base.rnc\"\nstart = paragrph";
		RNCDocument mainDoc = parseMainDocument(mainContent);

		Range diagRange = new Range(new Position(1, 8), new Position(1, 16));
		Diagnostic diag = new Diagnostic(diagRange,
			"reference to undefined pattern \"paragrph\"");
		diag.setCode("undefined-pattern");

		CodeActionContext context = new CodeActionContext();
		context.setDiagnostics(Arrays.asList(diag));

		// Only titles are checked; the list may contain other actions besides the suggestion.
		List<CodeAction> actions = languageService.doCodeActions(
			mainDoc, diagRange, context, false, false, NULL_CHECKER);

		List<String> titles = actions.stream()
			.map(CodeAction::getTitle)
			.collect(Collectors.toList());
		// Should suggest "paragraph"
		assertTrue(titles.stream().anyMatch(t -> t.contains("paragraph")),
			"Expected 'Did you mean paragraph?' from included file via provider: " + titles);
	}

	// ---- Resolve completion tests ----

	@Test
	public void resolveCompletionUsesProvider() throws BadLocationException {
		// Base grammar that supplies the "paragraph" item to be resolved.
		registerDocument(BASE_URI, "start = element doc { text }\nparagraph = element p { text }");

		String mainContent = "include \"base.rnc\" {\n  \n}";
		RNCDocument mainDoc = parseMainDocument(mainContent);
		// The first flag is true here, unlike in the earlier completion tests.
		SharedSettings settings = XMLAssert.createSharedSettings(true, false);

		// Get completion list to find "paragraph"
		Position position = mainDoc.getTextDocument().positionAt(mainContent.indexOf('\n') + 3);
		CompletionList list = languageService.doComplete(mainDoc, position, settings, NULL_CHECKER);

		// Find "paragraph" completion item
		CompletionItem paragraphItem = list.getItems().stream()
			.filter(i -> "paragraph".equals(i.getLabel()))
			.findFirst().orElse(null);

		// Resolution needs an item that came from the provider-backed include, so its absence
		// fails early with a clear message.
		assertNotNull(paragraphItem, "Expected 'paragraph' completion item");

		// Resolve it — should get documentation from provider
		CompletionItem resolved = languageService.resolveCompletionItem(
			paragraphItem, mainDoc, settings, NULL_CHECKER);
		// Only the presence of documentation is checked, not its text.
		assertNotNull(resolved.getDocumentation(),
			"Expected resolved documentation from provider-served document");
	}
}
