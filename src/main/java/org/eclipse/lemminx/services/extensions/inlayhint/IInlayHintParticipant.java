package org.eclipse.lemminx.services.extensions.inlayhint;

import java.util.List;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.settings.XMLInlayHintSettings;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Adds the inlay hints an extension knows for a document, of the kinds the settings show.
 */
public interface IInlayHintParticipant {

	void collectInlayHints(DOMDocument document, XMLInlayHintSettings settings, List<InlayHint> hints,
			CancelChecker cancelChecker);
}
