package org.eclipse.lemminx.extensions.contentmodel.settings;

import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;

/**
 * The validation settings: the severity of the diagnostic for a document bound to no grammar, and
 * the client's diagnostics capabilities.
 */
public class XMLValidationRootSettings {

	private String noGrammar = "hint";

	/**
	 * From the client's capabilities, not from its JSON settings.
	 */
	private transient PublishDiagnosticsCapabilities capabilities;

	/**
	 * Returns "ignore", "hint", "info", "warning" or "error".
	 */
	public String getNoGrammar() {
		return noGrammar;
	}

	public void setNoGrammar(String noGrammar) {
		this.noGrammar = noGrammar;
	}

	public PublishDiagnosticsCapabilities getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(PublishDiagnosticsCapabilities capabilities) {
		this.capabilities = capabilities;
	}
}
