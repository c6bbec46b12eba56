package org.eclipse.lemminx.services.extensions;

/**
 * What the extensions ask for after handling files changed on disk: new code
 * lenses, new diagnostics.
 */
public interface IWatchedFilesContext {

	void requestCodeLensRefresh();

	boolean isCodeLensRefreshRequested();

	void requestDiagnosticsRefresh();

	boolean isDiagnosticsRefreshRequested();
}
