package org.eclipse.lemminx;

import org.eclipse.lemminx.services.XMLLanguageService;
import org.eclipse.lemminx.services.extensions.save.ISaveContext.SaveContextType;
import org.eclipse.lemminx.settings.XMLInlayHintSettings;
import org.eclipse.lemminx.settings.XMLSettingsJSON;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * Answers the workspace notifications and requests: new settings update the
 * shared settings and are handed to the extensions as a settings save, files
 * changed on disk go to their watched-files hook.
 */
public class XMLWorkspaceService implements WorkspaceService {

	private final XMLLanguageService xmlLanguageService;
	private final XMLTextDocumentService textDocumentService;

	public XMLWorkspaceService(XMLLanguageService xmlLanguageService, XMLTextDocumentService textDocumentService) {
		this.xmlLanguageService = xmlLanguageService;
		this.textDocumentService = textDocumentService;
	}

	@Override
	public void didChangeConfiguration(DidChangeConfigurationParams params) {
		XMLInlayHintSettings inlayHintSettings = XMLSettingsJSON.read(params.getSettings(), XMLInlayHintSettings.class,
				"inlayHint");
		if (inlayHintSettings != null) {
			textDocumentService.getSharedSettings().setInlayHintSettings(inlayHintSettings);
		}
		xmlLanguageService.doSave(new XMLSaveContext(SaveContextType.SETTINGS, null, params.getSettings(),
				textDocumentService::getDOMDocument));
	}

	/**
	 * Hands the changes to the extensions, then refreshes the client's code lenses
	 * when one asked for it. No diagnostics are published yet, so a diagnostics
	 * refresh has nothing to do.
	 */
	@Override
	public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
		XMLWatchedFilesContext context = new XMLWatchedFilesContext();
		xmlLanguageService.didChangeWatchedFiles(params.getChanges(), context);
		if (context.isCodeLensRefreshRequested()) {
			xmlLanguageService.refreshCodeLenses();
		}
	}
}
