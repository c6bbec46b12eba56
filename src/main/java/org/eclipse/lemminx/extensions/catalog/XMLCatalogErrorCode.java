package org.eclipse.lemminx.extensions.catalog;

import org.eclipse.lemminx.services.extensions.diagnostics.IXMLErrorCode;

/**
 * The codes of the diagnostics of XML catalogs.
 */
public enum XMLCatalogErrorCode implements IXMLErrorCode {

	/** The file an entry's {@code uri} names does not exist. */
	catalog_uri,
	/** The catalog is not among the registered catalogs of the settings. */
	catalog_not_registered,
	/** No indexed file uses the identifier of the entry. */
	catalog_entry_unused;

	@Override
	public String getCode() {
		return name();
	}
}
