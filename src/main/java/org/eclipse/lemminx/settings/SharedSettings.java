package org.eclipse.lemminx.settings;

import org.eclipse.lsp4j.WorkspaceEditCapabilities;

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

	private WorkspaceEditCapabilities workspaceEditCapabilities;

	public void setWorkspaceEditCapabilities(WorkspaceEditCapabilities workspaceEditCapabilities) {
		this.workspaceEditCapabilities = workspaceEditCapabilities;
	}

	/**
	 * Returns true when the client takes document changes in a workspace edit.
	 */
	public boolean isDocumentChangesSupported() {
		return workspaceEditCapabilities != null && Boolean.TRUE.equals(workspaceEditCapabilities.getDocumentChanges());
	}

	/**
	 * Returns true when the client takes snippet edits in the document changes of
	 * a workspace edit.
	 */
	public boolean isSnippetEditSupported() {
		return isDocumentChangesSupported() && Boolean.TRUE.equals(workspaceEditCapabilities.getSnippetEditSupport());
	}
}
