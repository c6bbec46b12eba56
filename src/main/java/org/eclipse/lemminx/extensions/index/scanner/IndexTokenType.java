package org.eclipse.lemminx.extensions.index.scanner;

/**
 * Tokens produced by {@link IndexScanner}.
 */
public enum IndexTokenType {
	EOS, PI_NAME, PI_CONTENT, START_TAG, ATTRIBUTE_NAME, ATTRIBUTE_VALUE, DOCTYPE_PUBLIC_ID, DOCTYPE_SYSTEM_ID
}
