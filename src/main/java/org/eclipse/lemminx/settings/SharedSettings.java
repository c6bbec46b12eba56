package org.eclipse.lemminx.settings;

/**
 * The settings shared by the language services: what the client supports and
 * what the user chose.
 */
public class SharedSettings {

	private final XMLHoverSettings hoverSettings = new XMLHoverSettings();

	private final XMLCompletionSettings completionSettings = new XMLCompletionSettings();

	public XMLHoverSettings getHoverSettings() {
		return hoverSettings;
	}

	public XMLCompletionSettings getCompletionSettings() {
		return completionSettings;
	}
}
