/*
 * Holds one syntax error, immutable once built. The grammar parser fills in a code, a message
 * (quoting source text for a missing name) and the offset range, and sorts the document's list by
 * getStart.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator.RNCErrorCode;

/**
 * A syntax error found by {@link RNCParser}, with its offsets (end exclusive).
 */
public class RNCParseError {

	private final RNCErrorCode errorCode;
	private final String message;
	private final int start;
	private final int end;

	public RNCParseError(RNCErrorCode errorCode, String message, int start, int end) {
		this.errorCode = errorCode;
		this.message = message;
		this.start = start;
		this.end = end;
	}

	public RNCErrorCode getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
