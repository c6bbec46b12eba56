package org.eclipse.lemminx.extensions.index.scanner;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Lenient streaming XML tokenizer for the workspace index. It reports processing instructions,
 * start tags with their attributes and DOCTYPE identifiers, skips everything else and never
 * fails on malformed input. Positions are 0-based (line, UTF-16 column), ends are exclusive.
 * Reading stops after {@code maxChars} characters; {@link #isPartial()} then tells whether
 * input remained.
 */
public class IndexScanner implements Closeable {

	private enum State {
		CONTENT, TAG, ATTRIBUTE, PI, DOCTYPE_SYSTEM, DOCTYPE_END
	}

	private static final int NONE = -2;

	private final Reader reader;
	private final int maxChars;
	private final StringBuilder value = new StringBuilder();
	private State state = State.CONTENT;
	private int lookahead = NONE;
	private boolean partial;
	private boolean afterCR;
	private int line, column, offset;
	private int tokenLine, tokenStart, tokenEnd, tokenOffset;

	public IndexScanner(Reader reader) {
		this(reader, Integer.MAX_VALUE);
	}

	public IndexScanner(Reader reader, int maxChars) {
		this.reader = reader;
		this.maxChars = maxChars;
	}

	public IndexTokenType next() throws IOException {
		while (true) {
			switch (state) {
			case TAG: {
				skipSpaces();
				int c = peek();
				if (c < 0) {
					return IndexTokenType.EOS;
				}
				if (c == '<') {
					state = State.CONTENT;
					continue;
				}
				if (c == '>' || c == '/' || c == '=') {
					read();
					if (c == '>') {
						state = State.CONTENT;
					}
					continue;
				}
				if (c == '"' || c == '\'') {
					read();
					if (!readQuoted(c)) {
						return IndexTokenType.EOS;
					}
					continue;
				}
				begin();
				readName("=/>\"'");
				state = State.ATTRIBUTE;
				return token(IndexTokenType.ATTRIBUTE_NAME);
			}
			case ATTRIBUTE: {
				skipSpaces();
				state = State.TAG;
				if (peek() != '=') {
					continue;
				}
				read();
				skipSpaces();
				int q = peek();
				if (q == '"' || q == '\'') {
					read();
					return readQuoted(q) ? IndexTokenType.ATTRIBUTE_VALUE : IndexTokenType.EOS;
				}
				if (q < 0) {
					return IndexTokenType.EOS;
				}
				begin();
				readName("/>\"'");
				return token(IndexTokenType.ATTRIBUTE_VALUE);
			}
			case PI:
				state = State.CONTENT;
				return readPIContent();
			case DOCTYPE_SYSTEM: {
				skipSpaces();
				state = State.DOCTYPE_END;
				int q = peek();
				if (q == '"' || q == '\'') {
					read();
					return readQuoted(q) ? IndexTokenType.DOCTYPE_SYSTEM_ID : IndexTokenType.EOS;
				}
				continue;
			}
			case DOCTYPE_END:
				skipDeclaration(true);
				state = State.CONTENT;
				continue;
			default: {
				int c = read();
				if (c < 0) {
					return IndexTokenType.EOS;
				}
				if (c == '<') {
					IndexTokenType token = readMarkup();
					if (token != null) {
						return token;
					}
				}
			}
			}
		}
	}

	public String getValue() {
		return value.toString();
	}

	public int getLine() {
		return tokenLine;
	}

	public int getStartChar() {
		return tokenStart;
	}

	public int getEndChar() {
		return tokenEnd;
	}

	/** The absolute offset (in chars) where the current token starts. */
	public int getStartOffset() {
		return tokenOffset;
	}

	public boolean isPartial() {
		return partial;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	/** Called after '<'; returns the token it starts, or null for skipped markup. */
	private IndexTokenType readMarkup() throws IOException {
		int c = peek();
		if (c == '?') {
			read();
			begin();
			readName("?>");
			state = State.PI;
			return token(IndexTokenType.PI_NAME);
		}
		if (c == '/') {
			skipDeclaration(false);
		} else if (c == '!') {
			read();
			return readDeclaration();
		} else if (c >= 0 && (Character.isLetter(c) || c == '_' || c == ':')) {
			begin();
			readName("/>");
			int colon = value.lastIndexOf(":");
			value.delete(0, colon + 1);
			state = State.TAG;
			return token(IndexTokenType.START_TAG);
		}
		return null;
	}

	/** Called after '<!': skips comments, CDATA and declarations, and reads DOCTYPE ids. */
	private IndexTokenType readDeclaration() throws IOException {
		int c = peek();
		if (c == '-') {
			read();
			if (peek() == '-') {
				skipUntil('-');
			} else {
				skipDeclaration(false);
			}
			return null;
		}
		if (c == '[') {
			skipUntil(']');
			return null;
		}
		begin();
		readName("[>\"'");
		if (!"DOCTYPE".contentEquals(value)) {
			skipDeclaration(false);
			return null;
		}
		skipSpaces();
		begin();
		readName("[>\"'");
		skipSpaces();
		begin();
		readName("[>\"'");
		String keyword = value.toString();
		skipSpaces();
		int q = peek();
		state = State.DOCTYPE_END;
		if ((q == '"' || q == '\'') && (keyword.equals("PUBLIC") || keyword.equals("SYSTEM"))) {
			read();
			if (!readQuoted(q)) {
				return IndexTokenType.EOS;
			}
			if (keyword.equals("PUBLIC")) {
				state = State.DOCTYPE_SYSTEM;
				return IndexTokenType.DOCTYPE_PUBLIC_ID;
			}
			return IndexTokenType.DOCTYPE_SYSTEM_ID;
		}
		return null;
	}

	private IndexTokenType readPIContent() throws IOException {
		skipSpaces();
		begin();
		while (true) {
			int end = column;
			int c = read();
			if (c < 0) {
				return IndexTokenType.EOS;
			}
			if (c == '?' && peek() == '>') {
				read();
				tokenEnd = end;
				return IndexTokenType.PI_CONTENT;
			}
			value.append((char) c);
		}
	}

	/** Reads up to the closing quote (consumed); the token spans the text inside the quotes. */
	private boolean readQuoted(int quote) throws IOException {
		begin();
		while (true) {
			int c = peek();
			if (c < 0) {
				return false;
			}
			if (c == quote) {
				tokenEnd = column;
				read();
				return true;
			}
			value.append((char) read());
		}
	}

	/** Appends chars to the value up to a blank, '<', one of the stop chars or the end. */
	private void readName(String stops) throws IOException {
		int c;
		while ((c = peek()) >= 0 && !Character.isWhitespace(c) && c != '<' && stops.indexOf(c) < 0) {
			value.append((char) read());
		}
		tokenEnd = column;
	}

	/** Skips to the closing '>' outside quotes (and, for a DOCTYPE, outside its internal subset). */
	private void skipDeclaration(boolean doctype) throws IOException {
		int quote = 0;
		boolean subset = false;
		int c;
		while ((c = read()) >= 0) {
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (doctype && c == '[') {
				subset = true;
			} else if (c == ']') {
				subset = false;
			} else if (c == '>' && !subset) {
				return;
			}
		}
	}

	/** Skips past the next {@code xx>}, as in "-->" or "]]>". */
	private void skipUntil(char x) throws IOException {
		int previous = 0, beforePrevious = 0, c;
		while ((c = read()) >= 0) {
			if (c == '>' && previous == x && beforePrevious == x) {
				return;
			}
			beforePrevious = previous;
			previous = c;
		}
	}

	private void skipSpaces() throws IOException {
		int c;
		while ((c = peek()) >= 0 && Character.isWhitespace(c)) {
			read();
		}
	}

	private void begin() {
		value.setLength(0);
		tokenLine = line;
		tokenStart = column;
		tokenEnd = column;
		tokenOffset = offset;
	}

	/** A token cut by the limit is incomplete, so it is dropped. */
	private IndexTokenType token(IndexTokenType type) {
		return partial ? IndexTokenType.EOS : type;
	}

	private int peek() throws IOException {
		if (lookahead == NONE) {
			if (offset >= maxChars) {
				partial = reader.read() >= 0;
				lookahead = -1;
			} else {
				lookahead = reader.read();
			}
		}
		return lookahead;
	}

	private int read() throws IOException {
		int c = peek();
		if (c < 0) {
			return c;
		}
		lookahead = NONE;
		offset++;
		if (c == '\r' || (c == '\n' && !afterCR)) {
			line++;
			column = 0;
		} else if (c != '\n') {
			column++;
		}
		afterCR = c == '\r';
		return c;
	}
}
