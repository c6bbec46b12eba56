package org.eclipse.lemminx.extensions.index;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.eclipse.lemminx.extensions.index.GrammarReference.Kind;
import org.eclipse.lemminx.extensions.index.scanner.IndexScanner;
import org.eclipse.lemminx.extensions.index.scanner.IndexTokenType;

/**
 * Extracts from one file its grammar references and the set of names the index answers for:
 * element local names, reference values (plus the file name of locations) and XSD symbol values.
 */
public final class IndexFileScanner {

	private static final Set<String> SYMBOL_ATTRIBUTES = Set.of("name", "type", "ref", "base",
			"substitutionGroup");
	private static final Set<String> INCLUDE_ELEMENTS = Set.of("include", "import", "redefine", "override");

	private IndexFileScanner() {
	}

	/**
	 * Scans the file (UTF-8, malformed bytes replaced) with the first contributor that claims it,
	 * else as XML, and returns true when the scan stopped at {@code maxChars} before the end.
	 */
	public static boolean scan(Path file, int maxChars, List<? extends IIndexFileScannerContributor> contributors,
			List<Object> contributions, List<GrammarReference> refs, Set<String> names) throws IOException {
		try (Reader reader = new BufferedReader(
				new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8))) {
			return scan(file, reader, maxChars, contributors, contributions, refs, names);
		}
	}

	/**
	 * Scans the text of the file (from disk or an editor) with the first contributor that claims
	 * the file, else as XML, and returns true when the scan was partial.
	 */
	static boolean scan(Path file, Reader reader, int maxChars, List<? extends IIndexFileScannerContributor> contributors,
			List<Object> contributions, List<GrammarReference> refs, Set<String> names) throws IOException {
		for (IIndexFileScannerContributor contributor : contributors) {
			if (contributor.canScan(file)) {
				return contributor.scan(reader, maxChars, refs, names, contributions);
			}
		}
		return scan(reader, maxChars, refs, names);
	}

	/** Scans XML text and returns true when the scan was partial. */
	static boolean scan(Reader reader, int maxChars, List<GrammarReference> refs, Set<String> names)
			throws IOException {
		try (IndexScanner scanner = new IndexScanner(reader, maxChars)) {
			String piTarget = null;
			String element = null;
			String attribute = null;
			IndexTokenType token;
			while ((token = scanner.next()) != IndexTokenType.EOS) {
				String value = scanner.getValue();
				switch (token) {
				case PI_NAME:
					piTarget = value;
					break;
				case PI_CONTENT:
					if ("xml-model".equals(piTarget)) {
						addPseudoHref(scanner, value, refs, names);
					}
					break;
				case START_TAG:
					element = value;
					names.add(value);
					break;
				case ATTRIBUTE_NAME:
					attribute = value;
					break;
				case ATTRIBUTE_VALUE:
					addAttribute(scanner, element, attribute, value, refs, names);
					break;
				case DOCTYPE_PUBLIC_ID:
					add(scanner, Kind.DOCTYPE_PUBLIC, value, 0, value.length(), refs, names);
					break;
				case DOCTYPE_SYSTEM_ID:
					add(scanner, Kind.DOCTYPE_SYSTEM, value, 0, value.length(), refs, names);
					break;
				default:
				}
			}
			return scanner.isPartial();
		}
	}

	/** The text after the last '/'. */
	static String fileNameOf(String location) {
		return location.substring(location.lastIndexOf('/') + 1);
	}

	private static void addAttribute(IndexScanner scanner, String element, String attribute, String value,
			List<GrammarReference> refs, Set<String> names) {
		int colon = attribute.indexOf(':');
		String local = attribute.substring(colon + 1);
		if (attribute.equals("xmlns") || attribute.startsWith("xmlns:")) {
			add(scanner, Kind.NAMESPACE_DECL, value, 0, value.length(), refs, names);
		} else if (colon > 0 && local.equals("noNamespaceSchemaLocation")) {
			add(scanner, Kind.NO_NS_SCHEMA_LOCATION, value, 0, value.length(), refs, names);
		} else if (colon > 0 && local.equals("schemaLocation")) {
			int start = -1;
			boolean location = false;
			for (int i = 0; i <= value.length(); i++) {
				boolean blank = i == value.length() || Character.isWhitespace(value.charAt(i));
				if (!blank && start < 0) {
					start = i;
				} else if (blank && start >= 0) {
					add(scanner, location ? Kind.SCHEMA_LOCATION : Kind.NAMESPACE_DECL, value, start, i, refs, names);
					location = !location;
					start = -1;
				}
			}
		} else if (INCLUDE_ELEMENTS.contains(element) && attribute.equals("schemaLocation")) {
			add(scanner, Kind.INCLUDE_SCHEMA_LOCATION, value, 0, value.length(), refs, names);
		} else if (INCLUDE_ELEMENTS.contains(element) && (attribute.equals("href") || attribute.equals("location"))) {
			add(scanner, Kind.HREF, value, 0, value.length(), refs, names);
		} else if (SYMBOL_ATTRIBUTES.contains(attribute)) {
			String symbol = decode(value);
			if (!symbol.isEmpty()) {
				names.add(symbol);
				names.add(symbol.substring(symbol.indexOf(':') + 1));
			}
		}
	}

	/** Finds the {@code href} pseudo-attribute in the content of an xml-model PI. */
	private static void addPseudoHref(IndexScanner scanner, String content, List<GrammarReference> refs,
			Set<String> names) {
		int i = 0;
		int n = content.length();
		while (i < n) {
			while (i < n && Character.isWhitespace(content.charAt(i))) {
				i++;
			}
			int nameStart = i;
			while (i < n && content.charAt(i) != '=' && !Character.isWhitespace(content.charAt(i))) {
				i++;
			}
			String name = content.substring(nameStart, i);
			while (i < n && Character.isWhitespace(content.charAt(i))) {
				i++;
			}
			if (i + 1 >= n || content.charAt(i) != '=') {
				return;
			}
			i++;
			while (i < n && Character.isWhitespace(content.charAt(i))) {
				i++;
			}
			if (i >= n || (content.charAt(i) != '"' && content.charAt(i) != '\'')) {
				return;
			}
			int end = content.indexOf(content.charAt(i), i + 1);
			if (end < 0) {
				return;
			}
			if (name.equals("href")) {
				add(scanner, Kind.XML_MODEL_HREF, content, i + 1, end, refs, names);
			}
			i = end + 1;
		}
	}

	/** Adds the reference for {@code text[from, to)}, where text is the current token's value. */
	private static void add(IndexScanner scanner, Kind kind, String text, int from, int to,
			List<GrammarReference> refs, Set<String> names) {
		String value = decode(text.substring(from, to));
		if (value.isEmpty()) {
			return;
		}
		int line = scanner.getLine();
		int column = scanner.getStartChar();
		int startLine = line, startColumn = column;
		for (int i = 0; i < to; i++) {
			if (i == from) {
				startLine = line;
				startColumn = column;
			}
			char c = text.charAt(i);
			if (c == '\r' || (c == '\n' && (i == 0 || text.charAt(i - 1) != '\r'))) {
				line++;
				column = 0;
			} else if (c != '\n') {
				column++;
			}
		}
		GrammarReference ref = new GrammarReference(value, kind, startLine, startColumn, column,
				scanner.getStartOffset() + from, to - from);
		refs.add(ref);
		names.add(value);
		if (ref.isLocation()) {
			names.add(fileNameOf(value));
		}
	}

	/** Decodes the predefined entities and character references; anything else is kept as is. */
	static String decode(String raw) {
		int amp = raw.indexOf('&');
		if (amp < 0) {
			return raw;
		}
		StringBuilder decoded = new StringBuilder(raw.length());
		decoded.append(raw, 0, amp);
		for (int i = amp; i < raw.length(); i++) {
			char c = raw.charAt(i);
			int semi = c == '&' ? raw.indexOf(';', i) : -1;
			String replacement = semi > i ? entity(raw.substring(i + 1, semi)) : null;
			if (replacement == null) {
				decoded.append(c);
			} else {
				decoded.append(replacement);
				i = semi;
			}
		}
		return decoded.toString();
	}

	private static String entity(String name) {
		switch (name) {
		case "amp":
			return "&";
		case "lt":
			return "<";
		case "gt":
			return ">";
		case "quot":
			return "\"";
		case "apos":
			return "'";
		default:
			try {
				if (name.startsWith("#x")) {
					return Character.toString(Integer.parseInt(name.substring(2), 16));
				}
				if (name.startsWith("#")) {
					return Character.toString(Integer.parseInt(name.substring(1)));
				}
			} catch (IllegalArgumentException e) {
				// not a valid character reference: kept as written
			}
			return null;
		}
	}
}
