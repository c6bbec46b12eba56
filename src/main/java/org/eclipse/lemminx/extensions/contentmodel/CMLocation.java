package org.eclipse.lemminx.extensions.contentmodel;

/**
 * The location of a declared name: the URI of the file holding it and the offsets of the name in
 * that file's text (end exclusive).
 */
public record CMLocation(String uri, int start, int end) {
}
