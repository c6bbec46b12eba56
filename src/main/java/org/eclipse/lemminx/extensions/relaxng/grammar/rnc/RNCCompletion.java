/*
 * Produces the completion items of an RNC document and fills in their documentation on resolve.
 * doComplete asks RNCCompletionContext where the caret stands and builds one Request whose range
 * runs from the context's start offset to the caret. The add methods for that place then append
 * items to the request's shared list, and every item replaces that same range. A prefix bound to a
 * datatypes library overrides the place unless the caret is in a path. Items that can be
 * documented carry JSON data (kind, name, document URI), which resolveCompletionItem reads back to
 * find a define's source, a keyword's text or a datatype's documentation.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.SnippetsBuilder;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCCompletionContext.Place;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lemminx.utils.TextEditUtils;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.MarkupKind;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

import com.google.gson.JsonObject;

/**
 * RNC completion: the keywords, define references, declarations, datatypes,
 * URIs, include overrides or file paths that fit where the caret stands, and
 * their documentation on resolve. Each item's data tells what it proposes
 * (kind, name) and the URI of its document.
 */
class RNCCompletion {

	/**
	 * These kind values are written to item data and switched on in resolveCompletionItem, so both
	 * sides stay in step through these constants.
	 */
	private static final String DEFINE = "define";
	private static final String KEYWORD = "keyword";
	private static final String OVERRIDE = "override";
	private static final String DATATYPE = "datatype";

	/**
	 * Offered in this order in a pattern place; keywords without a case in addKeyword(String,
	 * Request) are inserted as their bare label.
	 */
	private static final List<String> PATTERN_KEYWORDS = List.of("element", "attribute", "list", "mixed",
			"parent", "empty", "text", "notAllowed", "external", "grammar", "string", "token");

	/** Pattern keywords that an attribute's value cannot hold. */
	private static final Set<String> NOT_IN_ATTRIBUTE = Set.of("element", "attribute", "mixed", "grammar");

	/**
	 * Proposed as quoted literals after namespace p =.
	 */
	private static final List<String> NAMESPACE_URIS = List.of("http://www.w3.org/XML/1998/namespace",
			"http://www.w3.org/1999/xhtml", "http://relaxng.org/ns/compatibility/annotations/1.0",
			"http://relaxng.org/ns/structure/1.0");

	/**
	 * Declaration text embedded in the namespace templates of NEW_FILES.
	 */
	private static final String XSD_DECL = "datatypes xsd = \"" + RNCDatatypes.XSD_URI + "\"";

	/** New-file templates: label, filter text, snippet (\n stands for the line delimiter). */
	private static final String[][] NEW_FILES = { //
			{ "New RelaxNG Compact", "start", "start = element ${1:root} {\n  ${0}\n}" },
			{ "New RelaxNG Compact with define", "start",
					"start = ${1:root}\n\n${1:root} = element ${1:root} {\n  ${0}\n}" },
			{ "New RelaxNG Compact with namespace", "default", "default namespace = \"${1:http://example.com}\"\n"
					+ XSD_DECL + "\n\nstart = element ${2:root} {\n  ${0}\n}" },
			{ "New RelaxNG Compact with namespace and define", "default",
					"default namespace = \"${1:http://example.com}\"\n" + XSD_DECL
							+ "\n\nstart = ${2:root}\n\n${2:root} = element ${2:root} {\n  ${0}\n}" } };

	/**
	 * Attached to the start and include items so the client reopens suggestions right after the
	 * insertion.
	 */
	private static final Command TRIGGER_SUGGEST = new Command("Trigger Suggest", "editor.action.triggerSuggest");

	/**
	 * Resolves a URI to its RNC document, used to reach included grammars for define names,
	 * overrides and their sources.
	 */
	private final Function<String, RNCDocument> documentProvider;

	RNCCompletion(Function<String, RNCDocument> documentProvider) {
		this.documentProvider = documentProvider;
	}

	/**
	 * One completion request: the document, the range its items replace and
	 * what the client supports.
	 */
	private record Request(RNCDocument document, Range range, boolean snippets, boolean triggerSuggest,
			String lineDelimiter, List<CompletionItem> items) {
	}

	CompletionList doComplete(RNCDocument document, Position position, SharedSettings settings)
			throws BadLocationException {
		TextDocument textDocument = document.getTextDocument();
		String text = textDocument.getText();
		int offset = textDocument.offsetAt(position);
		RNCCompletionContext context = RNCCompletionContext.of(text, offset);
		// Every item replaces the text from the context start up to the caret, so a partly typed
		// word or path tail is overwritten, not appended to.
		Range range = new Range(textDocument.positionAt(context.start()), position);
		Request request = new Request(document, range,
				settings.getCompletionSettings().isCompletionSnippetsSupported(),
				settings.getCompletionSettings().isTriggerSuggestSupported(), TextEditUtils.lineDelimiter(text),
				new ArrayList<>());
		// For example, with xsd bound and the caret after xsd:in, the context start is at the x
		// and the prefix is xsd, so only xsd datatypes are proposed, each replacing xsd:in.
		String library = RNCDatatypes.libraries(document).get(context.prefix());
		// Returns early so no keyword or reference items mix with the datatypes.
		if (library != null && context.place() != Place.PATH) {
			addDatatypes(context.prefix(), library, request);
			return new CompletionList(request.items());
		}
		switch (context.place()) {
		case PATH:
			// The prefix here is the folder typed inside the literal, up to and including its last
			// slash.
			addPaths(textDocument.getUri(), context.prefix(), request);
			break;
		case NAMESPACE_URI:
			NAMESPACE_URIS.forEach(uri -> addUri(uri, request));
			break;
		case DATATYPES_URI:
			addUri(RNCDatatypes.XSD_URI, request);
			addUri(RNCDatatypes.COMPAT_URI, request);
			break;
		case START:
			addStartAlternatives(request);
			break;
		case PATTERN:
		// ATTRIBUTE shares the pattern proposals, minus the keywords in NOT_IN_ATTRIBUTE.
		case ATTRIBUTE:
			addPattern(context.place() == Place.ATTRIBUTE, request);
			break;
		case GRAMMAR:
			addGrammarContent(request);
			break;
		case INCLUDE_BODY:
			// Passes the raw caret offset rather than the range start, because the enclosing
			// include body is found from it.
			addOverrides(offset, request);
			break;
		default:
			break;
		}
		return new CompletionList(request.items());
	}

	// ---- Patterns ----

	private void addStartAlternatives(Request request) {
		// After start's assign operator only these three keywords and the define references are
		// offered.
		addKeyword("element", request);
		addKeyword("external", request);
		addKeyword("grammar", request);
		addDefineReferences(request);
	}

	private void addPattern(boolean attribute, Request request) {
		for (String keyword : PATTERN_KEYWORDS) {
			if (!attribute || !NOT_IN_ATTRIBUTE.contains(keyword)) {
				addKeyword(keyword, request);
			}
		}
		addDefineReferences(request);
		// Every bound datatypes library adds all its names, each prefixed, such as xsd:string.
		RNCDatatypes.libraries(request.document())
				.forEach((prefix, library) -> addDatatypes(prefix, library, request));
	}

	/**
	 * Adds a pattern keyword, as a snippet when it has a form with a body.
	 */
	private static void addKeyword(String keyword, Request request) {
		// The snippets' \n become the document's line delimiter in addKeyword, and a null snippet
		// means the label itself is inserted; div has a case here for the grammar-content call.
		String snippet = switch (keyword) {
		case "element" -> "element ${1:name} {\n  $0\n}";
		case "attribute" -> "attribute ${1:name} { ${2|text,string,token,empty,notAllowed|} }";
		case "list", "mixed", "grammar", "div" -> keyword + " {\n  $0\n}";
		case "external" -> "external \"$1\"$0";
		default -> null;
		};
		addKeyword(keyword, keyword, snippet, request);
	}

	/**
	 * Adds a reference to each define of the document and of the grammars it
	 * includes.
	 */
	private void addDefineReferences(Request request) {
		addDefineReferences(RNCIncludeUtils.collectDefineNames(request.document(), documentProvider), request);
	}

	private static void addDefineReferences(Set<String> names, Request request) {
		for (String name : names) {
			// Inserted as plain text; the define detail and data let resolve show the define's
			// source.
			CompletionItem item = item(name, CompletionItemKind.Reference, name, false, name, request);
			item.setDetail(DEFINE);
			item.setData(data(DEFINE, name, request));
		}
	}

	// ---- Grammar content ----

	private void addGrammarContent(Request request) {
		RNCDocument document = request.document();
		boolean snippets = request.snippets();
		addKeyword("namespace", "namespace", "namespace ${1:prefix} = \"${2:uri}\"", request);
		// default namespace is offered only while no default namespace declaration exists; without
		// snippets only the word default is inserted.
		if (document.getNamespaceDecls().stream().noneMatch(RNCNamespaceDecl::isDefault)) {
			if (snippets) {
				addKeyword("default namespace", "default", "default namespace = \"${1:uri}\"", request);
			} else {
				addKeyword("default", "default", null, request);
			}
		}
		addKeyword("datatypes", "datatypes", "datatypes ${1:prefix} = \"${2:uri}\"", request);
		// The xsd and compat variants exist only with snippets and filter on datatypes, so typing
		// datatypes shows all three.
		if (snippets) {
			addKeyword("datatypes xsd", "datatypes",
					"datatypes ${1:xsd} = \"" + RNCDatatypes.XSD_URI + "\"$0", request).setFilterText("datatypes");
			addKeyword("datatypes compat", "datatypes",
					"datatypes ${1:compat} = \"" + RNCDatatypes.COMPAT_URI + "\"$0", request)
					.setFilterText("datatypes");
		}
		// Local and included define names feed both the start choice and the |= and &= items
		// below.
		Set<String> defines = RNCIncludeUtils.collectDefineNames(document, documentProvider);
		boolean hasStart = document.getStartDecl() != null;
		// With a start already declared, the item combines with |= instead of assigning again.
		String startLabel = hasStart ? "start |=" : "start";
		String start = hasStart ? "start |=" : "start =";
		List<String> alternatives = new ArrayList<>();
		alternatives.add("element");
		alternatives.addAll(defines);
		alternatives.add("external");
		alternatives.add("grammar");
		// When the client can retrigger suggestions, the caret is left after the operator and
		// START completion lists the alternatives. Otherwise they go into a choice placeholder, in
		// this order: element, the defines, external, grammar.
		String startSnippet = request.triggerSuggest() ? start + " $0"
				: start + " " + SnippetsBuilder.choice(1, alternatives);
		triggerSuggest(addKeyword(startLabel, "start", startSnippet, request), request);
		triggerSuggest(addKeyword("include", "include", "include \"$1\"$0", request), request);
		if (snippets) {
			// Puts the caret in the URI and leaves an empty line in the body.
			triggerSuggest(addKeyword("include { }", "include", "include \"$0\" {\n  \n}", request), request)
					.setFilterText("include");
		}
		addKeyword("div", request);
		// Once the document has defines, a start or namespace declarations, element is offered as
		// a define named like the element; otherwise it is a bare element pattern.
		boolean defineForm = !document.getDefines().isEmpty() || document.getStartDecl() != null
				|| !document.getNamespaceDecls().isEmpty();
		addKeyword("element", "element",
				defineForm ? "${1:name} = element ${1:name} {\n  $0\n}" : "element ${1:name} {\n  $0\n}", request);
		for (String name : defines) {
			// Each define gets two combine items, name |= and name &=, carrying define data
			// instead of keyword data.
			for (String assign : List.of(" |=", " &=")) {
				CompletionItem item = addKeyword(name + assign, null, name + assign + " ${1:pattern}", request);
				item.setData(data(DEFINE, name, request));
			}
		}
		addDefineReferences(defines, request);
		// Starter templates only for a document without content; without snippet support they are
		// inserted with placeholder defaults and no tabstops.
		if (document.hasNoContent()) {
			for (String[] newFile : NEW_FILES) {
				String snippet = newFile[2].replace("\n", request.lineDelimiter());
				item(newFile[0], CompletionItemKind.Snippet, snippets ? snippet : withDefaults(snippet), snippets,
						newFile[1], request);
			}
		}
	}

	/**
	 * Adds a keyword item: the label, or the snippet (whose <code>\n</code> stand
	 * for the line delimiter) when the client supports snippets; its data names
	 * the documented keyword, if any.
	 */
	private static CompletionItem addKeyword(String label, String keyword, String snippet, Request request) {
		// Falls back to the label when the client lacks snippets or the keyword has no snippet
		// form.
		boolean snippets = request.snippets() && snippet != null;
		CompletionItem item = item(label, CompletionItemKind.Keyword,
				snippets ? snippet.replace("\n", request.lineDelimiter()) : label, snippets, label, request);
		if (keyword != null) {
			item.setData(data(KEYWORD, keyword, request));
		}
		return item;
	}

	private static CompletionItem triggerSuggest(CompletionItem item, Request request) {
		// The command needs both snippet support and trigger-suggest support from the client.
		if (request.snippets() && request.triggerSuggest()) {
			item.setCommand(TRIGGER_SUGGEST);
		}
		return item;
	}

	/**
	 * Replaces the placeholders of a snippet by their default text and drops its
	 * tabstops.
	 */
	private static String withDefaults(String snippet) {
		// For example, element ${1:root} { ${0} } becomes element root {  }. The first pass keeps
		// each placeholder's default text, and the second removes bare tabstops such as $0 or
		// ${0}.
		return snippet.replaceAll("\\$\\{\\d+:([^}]*)\\}", "$1").replaceAll("\\$\\{\\d+\\}|\\$\\d+", "");
	}

	// ---- Include bodies ----

	/**
	 * Adds the defines and start of the included grammar that the include body
	 * holding the offset does not define yet, each inserting its source.
	 */
	private void addOverrides(int offset, Request request) {
		RNCInclude include = null;
		for (RNCInclude candidate : request.document().getIncludes()) {
			// The last include in getIncludes order wins if it has a body, starts before the
			// offset, and is unclosed or ends after the offset.
			if (candidate.hasBody() && candidate.getStart() < offset
					&& (!candidate.isClosed() || offset < candidate.getEnd())) {
				include = candidate;
			}
		}
		RNCDocument included = include != null
				? RNCIncludeUtils.getIncludedDocument(request.document(), include, documentProvider)
				: null;
		if (included == null) {
			return;
		}
		Set<String> defined = new LinkedHashSet<>();
		// Names the include body already defines are seeded first, so add returns false for them
		// and they are skipped; repeated names in the included grammar are offered once.
		RNCIncludedGrammar.definitions(include).forEach(a -> defined.add(a.getName()));
		for (RNCAssignment assignment : RNCIncludedGrammar.definitions(included)) {
			if (defined.add(assignment.getName())) {
				// The inserted text is the definition's full source from the included document, so
				// picking it copies that definition into the body.
				CompletionItem item = item(assignment.getName(), CompletionItemKind.Reference,
						RNCIncludedGrammar.text(included, assignment), false, assignment.getName(), request);
				item.setDetail("Override from included file");
				item.setData(data(OVERRIDE, assignment.getName(), request));
			}
		}
	}

	// ---- Datatypes, URIs, paths ----

	private static void addDatatypes(String prefix, String library, Request request) {
		for (String name : RNCDatatypes.names(library)) {
			String label = prefix + ":" + name;
			item(label, CompletionItemKind.TypeParameter, label, false, label, request)
					.setData(data(DATATYPE, label, request));
		}
	}

	private static void addUri(String uri, Request request) {
		String literal = "\"" + uri + "\"";
		item(literal, CompletionItemKind.Value, literal, false, literal, request);
	}

	/**
	 * Adds the subfolders and RNC files of the folder typed so far, relative to
	 * the document's folder.
	 */
	private static void addPaths(String documentUri, String folder, Request request) {
		Path directory;
		try {
			// The typed folder resolves against the document's path, e.g. document /a/b.rnc with
			// folder sub/ lists /a/sub. URI.create or Path.of throws for a URI that is not a file,
			// which ends with no items.
			directory = Path.of(URI.create(documentUri)).resolveSibling(folder);
		} catch (RuntimeException e) {
			// not a file URI
			return;
		}
		try (Stream<Path> entries = Files.list(directory)) {
			// Sorted by path; folders are always proposed, files only with the .rnc extension.
			entries.sorted().forEach(entry -> {
				String name = entry.getFileName().toString();
				if (Files.isDirectory(entry)) {
					item(name, CompletionItemKind.Folder, name, false, name, request);
				} else if (name.endsWith(".rnc")) {
					item(name, CompletionItemKind.File, name, false, name, request);
				}
			});
		} catch (IOException e) {
			// a missing or unreadable folder has no proposals
		}
	}

	// ---- Items ----

	private static CompletionItem item(String label, CompletionItemKind kind, String newText, boolean snippet,
			String filterText, Request request) {
		CompletionItem item = new CompletionItem(label);
		item.setKind(kind);
		// A plain replace edit over the request range; the insert text format tells the client
		// whether newText holds snippet syntax.
		item.setTextEdit(Either.forLeft(new TextEdit(request.range(), newText)));
		item.setInsertTextFormat(snippet ? InsertTextFormat.Snippet : InsertTextFormat.PlainText);
		item.setFilterText(filterText);
		request.items().add(item);
		return item;
	}

	/**
	 * kind selects the resolve branch, name is the looked-up key, and uri records the item's
	 * document.
	 */
	private static JsonObject data(String kind, String name, Request request) {
		JsonObject data = new JsonObject();
		data.addProperty("kind", kind);
		data.addProperty("name", name);
		data.addProperty("uri", request.document().getTextDocument().getUri());
		return data;
	}

	// ---- Resolve ----

	/**
	 * Sets the markdown documentation of the item from its data: the source of a
	 * define or of an overridden definition, the documentation of a keyword or a
	 * datatype.
	 */
	CompletionItem resolveCompletionItem(CompletionItem item, RNCDocument document) {
		// Items without JSON data, such as URIs, paths and new-file templates, are returned
		// unchanged.
		if (!(item.getData() instanceof JsonObject data)) {
			return item;
		}
		String name = data.get("name").getAsString();
		String documentation = switch (data.get("kind").getAsString()) {
		// A define is searched in this document first; an override is searched only in the
		// included grammars.
		case DEFINE -> findSource(name, document, true);
		case OVERRIDE -> findSource(name, document, false);
		case KEYWORD -> RNCDocumentation.keyword(name);
		case DATATYPE -> RNCDatatypes.documentation(document, name);
		default -> null;
		};
		if (documentation != null) {
			item.setDocumentation(new MarkupContent(MarkupKind.MARKDOWN, documentation));
		}
		return item;
	}

	/**
	 * Returns the fenced source of the first definition of the name in the
	 * document (when asked) or else in the grammars it includes, or null.
	 */
	private String findSource(String name, RNCDocument document, boolean inDocument) {
		// The first match wins, in this order: this document when asked, then each included
		// document in the order RNCIncludeUtils returns them.
		List<RNCDocument> documents = new ArrayList<>();
		if (inDocument) {
			documents.add(document);
		}
		documents.addAll(RNCIncludeUtils.getIncludedDocuments(document, documentProvider));
		for (RNCDocument candidate : documents) {
			// Collects every assignment of the candidate, so a name defined twice resolves to the
			// first one collected.
			for (RNCAssignment assignment : candidate.collect(RNCAssignment.class, new ArrayList<>())) {
				if (assignment.getName().equals(name)) {
					return RNCDocumentation.fence(RNCIncludedGrammar.text(candidate, assignment));
				}
			}
		}
		return null;
	}
}
