package org.eclipse.lemminx.extensions.contentmodel;

import org.eclipse.lsp4j.Range;

/**
 * The location of a declared name: the URI of the file holding it and the range of the name in
 * that file.
 */
public record CMLocation(String uri, Range range) {
}
