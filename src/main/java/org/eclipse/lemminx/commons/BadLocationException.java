package org.eclipse.lemminx.commons;

/**
 * Thrown when an offset or a position lies outside a text document.
 */
public class BadLocationException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadLocationException(String message) {
		super(message);
	}
}
