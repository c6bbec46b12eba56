package org.eclipse.lemminx.services.extensions.diagnostics;

/**
 * An error code carried by a diagnostic.
 */
public interface IXMLErrorCode {

	String getCode();
}
