package org.eclipse.lemminx.extensions.contentmodel.settings;

import org.eclipse.lemminx.settings.XMLSettingsJSON;

/**
 * The grammar settings: whether loaded grammars are cached, the XML catalogs, and the validation
 * settings.
 */
public class ContentModelSettings {

	private boolean useCache = true;

	private String[] catalogs;

	private XMLValidationRootSettings validation;

	/**
	 * Returns the settings of a settings save: the typed bean itself, or else read from the client's
	 * JSON (see {@link XMLSettingsJSON}); null when there are none.
	 */
	public static ContentModelSettings from(Object settings) {
		return settings instanceof ContentModelSettings bean ? bean
				: XMLSettingsJSON.read(settings, ContentModelSettings.class);
	}

	/**
	 * Returns true to keep loaded grammars until the server stops, false to read them again on
	 * each request.
	 */
	public boolean isUseCache() {
		return useCache;
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	/**
	 * Returns the URIs or paths of the registered XML catalogs, or null.
	 */
	public String[] getCatalogs() {
		return catalogs;
	}

	public void setCatalogs(String[] catalogs) {
		this.catalogs = catalogs;
	}

	/**
	 * Returns the validation settings, or null when these settings leave them unchanged.
	 */
	public XMLValidationRootSettings getValidation() {
		return validation;
	}

	public void setValidation(XMLValidationRootSettings validation) {
		this.validation = validation;
	}
}
