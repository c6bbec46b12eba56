package org.eclipse.lemminx.settings;

import org.eclipse.lsp4j.HoverCapabilities;

/**
 * The hover capabilities of the client. Hovers are always markdown, so nothing
 * reads them.
 */
public class XMLHoverSettings {

	private HoverCapabilities capabilities;

	public void setCapabilities(HoverCapabilities capabilities) {
		this.capabilities = capabilities;
	}
}
