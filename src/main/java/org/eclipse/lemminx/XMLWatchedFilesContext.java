/*
 * Collects, during one watched-files notification, whether the extensions asked for a code lens or
 * diagnostics refresh. A fresh instance is made for each notification, and flags only go from
 * false to true, so several requests still lead to one refresh, which the workspace service
 * performs after all extensions have run.
 */
package org.eclipse.lemminx;

import org.eclipse.lemminx.services.extensions.IWatchedFilesContext;

/**
 * The refreshes the extensions asked for while handling a
 * {@code workspace/didChangeWatchedFiles} notification.
 */
class XMLWatchedFilesContext implements IWatchedFilesContext {

	private boolean codeLensRefreshRequested;
	private boolean diagnosticsRefreshRequested;

	@Override
	public void requestCodeLensRefresh() {
		codeLensRefreshRequested = true;
	}

	@Override
	public boolean isCodeLensRefreshRequested() {
		return codeLensRefreshRequested;
	}

	@Override
	public void requestDiagnosticsRefresh() {
		diagnosticsRefreshRequested = true;
	}

	@Override
	public boolean isDiagnosticsRefreshRequested() {
		return diagnosticsRefreshRequested;
	}
}
