/*
 * Builds the DOM from text. parse picks DTD or XML mode from the URI's extension. XMLParse walks
 * the text once with the cursor pos, dispatching on the markup that starts there and attaching
 * each node to current(): the innermost open element, or the document. Elements wait on the open
 * stack until an end tag pops them; those still open at the end of the text get its length as
 * their end. The static comment and processing-instruction readers are shared with DTDParser,
 * which parseDoctype calls for an internal subset.
 */
package org.eclipse.lemminx.dom;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.uriresolver.URIResolverExtensionManager;

/**
 * Builds a {@link DOMDocument} from text. It never fails: malformed markup is
 * recovered from (unclosed elements end where their parent or the text ends,
 * unmatched end tags are skipped). A URI ending in .dtd, .ent or .mod is read as
 * DTD declarations.
 */
public class DOMParser {

	/**
	 * Holds no state; each parse creates its own XMLParse or DTDParser.
	 */
	private static final DOMParser INSTANCE = new DOMParser();

	public static DOMParser getInstance() {
		return INSTANCE;
	}

	public DOMDocument parse(String text, String uri, URIResolverExtensionManager resolverExtensionManager) {
		return parse(new TextDocument(text, uri), resolverExtensionManager);
	}

	/**
	 * Parses the text document; the resolver is not used, as the parse reads no
	 * external entity.
	 */
	public DOMDocument parse(TextDocument textDocument, URIResolverExtensionManager resolverExtensionManager) {
		// The extension is compared lower-cased, so .DTD counts too; a null URI parses as XML.
		String uri = textDocument.getUri() != null ? textDocument.getUri().toLowerCase() : "";
		boolean dtd = uri.endsWith(".dtd") || uri.endsWith(".ent") || uri.endsWith(".mod");
		DOMDocument document = new DOMDocument(textDocument, dtd);
		if (dtd) {
			// Not in internal-subset mode, so ']' does not stop it and it reads to the end of the
			// text.
			new DTDParser(document, false).parse(document, 0);
		} else {
			new XMLParse(document).parse();
		}
		return document;
	}

	/**
	 * Adds the comment that starts at the offset to the parent; returns the offset
	 * after it (the end of the text when it is not closed).
	 */
	static int parseComment(DOMDocument document, DOMNode parent, int start) {
		String text = document.getText();
		// The search starts after "<!--", so its dashes cannot close it: in "<!-->" the comment is
		// unclosed.
		int close = text.indexOf("-->", start + 4);
		int end = close == -1 ? text.length() : close + 3;
		parent.addChild(new DOMComment(document, start, end, start + 4, close == -1 ? end : close));
		return end;
	}

	static int parseProcessingInstruction(DOMDocument document, DOMNode parent, int start) {
		String text = document.getText();
		int targetEnd = start + 2;
		// The target ends at whitespace or "?>", e.g. "xml" in "<?xml version='1.0'?>"; the data
		// starts right after it.
		while (targetEnd < text.length() && !Character.isWhitespace(text.charAt(targetEnd))
				&& !text.startsWith("?>", targetEnd)) {
			targetEnd++;
		}
		int close = text.indexOf("?>", targetEnd);
		int end = close == -1 ? text.length() : close + 2;
		parent.addChild(new DOMProcessingInstruction(document, start, end, text.substring(start + 2, targetEnd),
				Math.min(targetEnd, end), close == -1 ? end : close));
		return end;
	}

	/**
	 * The state of one XML parse.
	 */
	private static class XMLParse {

		private final DOMDocument document;
		private final String text;
		/**
		 * Elements whose start tag was read but that no end tag has closed yet; the last is
		 * innermost.
		 */
		private final List<DOMElement> open = new ArrayList<>();
		private int pos;

		XMLParse(DOMDocument document) {
			this.document = document;
			this.text = document.getText();
		}

		void parse() {
			// Every branch moves pos forward by at least one character, so the loop ends.
			while (pos < text.length()) {
				if (text.startsWith("<!--", pos)) {
					pos = parseComment(document, current(), pos);
				} else if (text.startsWith("<![CDATA[", pos)) {
					int close = text.indexOf("]]>", pos + 9);
					int end = close == -1 ? text.length() : close + 3;
					current().addChild(new DOMCDATASection(document, pos, end, pos + 9, close == -1 ? end : close));
					pos = end;
				} else if (text.startsWith("<!DOCTYPE", pos)) {
					parseDoctype();
				} else if (text.startsWith("<?", pos)) {
					pos = parseProcessingInstruction(document, current(), pos);
				} else if (text.startsWith("</", pos)) {
					parseEndTag();
				} else if (text.charAt(pos) == '<' && pos + 1 < text.length() && isNameChar(text.charAt(pos + 1))) {
					parseStartTag();
				} else {
					// Searching from pos + 1 makes a stray '<' at pos part of the text instead of
					// starting it again.
					int next = text.indexOf('<', pos + 1);
					int end = next == -1 ? text.length() : next;
					current().addChild(new DOMText(document, pos, end));
					pos = end;
				}
			}
			for (DOMElement element : open) {
				element.end = text.length();
			}
		}

		private DOMNode current() {
			return open.isEmpty() ? document : open.get(open.size() - 1);
		}

		private void parseStartTag() {
			int start = pos;
			pos++;
			DOMElement element = new DOMElement(document, readName(), start);
			current().addChild(element);
			while (pos < text.length()) {
				skipWhitespace();
				// A '<' inside the start tag leaves it unclosed (startTagCloseOffset stays -1) so
				// that markup is parsed normally next.
				if (pos >= text.length() || text.charAt(pos) == '<') {
					break;
				}
				char c = text.charAt(pos);
				if (c == '>') {
					element.startTagCloseOffset = pos++;
					break;
				}
				// A self-closed element ends after "/>" and is never pushed, so it gets no
				// children.
				if (text.startsWith("/>", pos)) {
					element.startTagCloseOffset = pos;
					element.selfClosed = true;
					pos += 2;
					element.end = pos;
					return;
				}
				if (isNameChar(c)) {
					parseAttribute(element);
				} else {
					// Skips a stray character, such as a lone '/' or quote, so the loop still
					// advances.
					pos++;
				}
			}
			// The end is provisional; an end tag or an implicit close moves it. Pushing makes
			// later nodes its children.
			element.end = pos;
			open.add(element);
		}

		private void parseAttribute(DOMElement element) {
			int nameStart = pos;
			String name = readName();
			DOMAttr attr = new DOMAttr(element, name, nameStart, pos);
			element.addAttribute(attr);
			int afterName = pos;
			skipWhitespace();
			// A name without '=' (e.g. disabled) has no value; the cursor returns to just after
			// the name.
			if (pos >= text.length() || text.charAt(pos) != '=') {
				pos = afterName;
				return;
			}
			pos++;
			skipWhitespace();
			if (pos >= text.length()) {
				return;
			}
			int valueStart = pos;
			char quote = text.charAt(pos);
			if (quote == '"' || quote == '\'') {
				// A quoted value runs to the matching quote, across '>' or '<' if needed, or to
				// the end of the text.
				int close = text.indexOf(quote, pos + 1);
				pos = close == -1 ? text.length() : close + 1;
			} else {
				while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))
						&& text.charAt(pos) != '>' && text.charAt(pos) != '<' && !text.startsWith("/>", pos)) {
					pos++;
				}
			}
			// An empty range, as in a=>, sets no value, so hasValue stays false.
			if (pos > valueStart) {
				attr.setValue(valueStart, pos);
			}
		}

		private void parseEndTag() {
			int start = pos;
			pos += 2;
			String name = readName();
			skipWhitespace();
			// The '>' is optional: "</a" still closes a.
			if (pos < text.length() && text.charAt(pos) == '>') {
				pos++;
			}
			// Matches from the innermost element outward. Elements opened inside the match end
			// where its end tag starts, with no endTagOpenOffset: in "<a><b></a>" b ends at 6 and
			// a at 10. An end tag matching nothing leaves no node.
			for (int i = open.size() - 1; i >= 0; i--) {
				if (open.get(i).getTagName().equals(name)) {
					while (open.size() > i + 1) {
						open.remove(open.size() - 1).end = start;
					}
					DOMElement element = open.remove(i);
					element.endTagOpenOffset = start;
					element.end = pos;
					return;
				}
			}
		}

		private void parseDoctype() {
			DOMDocumentType doctype = new DOMDocumentType(document, pos);
			current().addChild(doctype);
			pos += "<!DOCTYPE".length();
			List<String> words = new ArrayList<>();
			while (true) {
				skipWhitespace();
				if (pos >= text.length() || text.charAt(pos) == '<') {
					break;
				}
				char c = text.charAt(pos);
				if (c == '>') {
					pos++;
					break;
				}
				if (c == '[') {
					doctype.internalSubsetStart = pos + 1;
					// The internal subset's declarations become the doctype's children; the DTD
					// parse stops at ']' or the end of the text, and pos skips the ']'.
					pos = new DTDParser(document, true).parse(doctype, pos + 1);
					doctype.internalSubsetEnd = pos;
					if (pos < text.length()) {
						pos++;
					}
				} else if (c == '"' || c == '\'') {
					int close = text.indexOf(c, pos + 1);
					int end = close == -1 ? text.length() : close;
					words.add(text.substring(pos + 1, end));
					pos = close == -1 ? end : end + 1;
				} else {
					int start = pos;
					while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))
							&& "\"'[<>".indexOf(text.charAt(pos)) == -1) {
						pos++;
					}
					words.add(text.substring(start, pos));
				}
			}
			doctype.end = pos;
			// words[0] is the root name: <!DOCTYPE html PUBLIC "p" "s"> gives publicId p and
			// systemId s; SYSTEM takes the third word as systemId.
			if (words.size() > 2 && words.get(1).equals("SYSTEM")) {
				doctype.systemId = words.get(2);
			} else if (words.size() > 2 && words.get(1).equals("PUBLIC")) {
				doctype.publicId = words.get(2);
				doctype.systemId = words.size() > 3 ? words.get(3) : null;
			}
		}

		private String readName() {
			int start = pos;
			while (pos < text.length() && isNameChar(text.charAt(pos))) {
				pos++;
			}
			return text.substring(start, pos);
		}

		private void skipWhitespace() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		private static boolean isNameChar(char c) {
			// Any non-whitespace character outside these delimiters counts, so "a:b" and "1x" are
			// names.
			return !Character.isWhitespace(c) && "<>/=\"'!?".indexOf(c) == -1;
		}
	}
}
