package org.eclipse.lemminx.settings;

import org.eclipse.lsp4j.HoverCapabilities;

/**
 * The hover capabilities of the client.
 */
public class XMLHoverSettings {

	private HoverCapabilities capabilities;

	public void setCapabilities(HoverCapabilities capabilities) {
		this.capabilities = capabilities;
	}

	public HoverCapabilities getCapabilities() {
		return capabilities;
	}
}
