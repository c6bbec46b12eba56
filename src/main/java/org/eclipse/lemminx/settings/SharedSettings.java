package org.eclipse.lemminx.settings;

/**
 * The settings shared by the language services: what the client supports and
 * what the user chose.
 */
public class SharedSettings {

	private final XMLHoverSettings hoverSettings = new XMLHoverSettings();

	private final XMLCompletionSettings completionSettings = new XMLCompletionSettings();

	private XMLInlayHintSettings inlayHintSettings = new XMLInlayHintSettings();

	public XMLHoverSettings getHoverSettings() {
		return hoverSettings;
	}

	public XMLCompletionSettings getCompletionSettings() {
		return completionSettings;
	}

	public XMLInlayHintSettings getInlayHintSettings() {
		return inlayHintSettings;
	}

	public void setInlayHintSettings(XMLInlayHintSettings inlayHintSettings) {
		this.inlayHintSettings = inlayHintSettings;
	}
}
