package org.eclipse.lemminx.settings;

import org.eclipse.lsp4j.CompletionCapabilities;

/**
 * The completion capabilities of the client, and whether it runs the command
 * that asks it to suggest again after an insertion.
 */
public class XMLCompletionSettings {

	private CompletionCapabilities capabilities;

	private boolean triggerSuggestSupported;

	public void setCapabilities(CompletionCapabilities capabilities) {
		this.capabilities = capabilities;
	}

	/**
	 * Returns true when the client's completion items may be snippets.
	 */
	public boolean isCompletionSnippetsSupported() {
		return capabilities != null && capabilities.getCompletionItem() != null
				&& Boolean.TRUE.equals(capabilities.getCompletionItem().getSnippetSupport());
	}

	public void setTriggerSuggestSupported(boolean triggerSuggestSupported) {
		this.triggerSuggestSupported = triggerSuggestSupported;
	}

	public boolean isTriggerSuggestSupported() {
		return triggerSuggestSupported;
	}
}
