package org.eclipse.lemminx;

import java.io.PrintStream;

import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * Starts the XML language server on standard input/output.
 */
public class XMLServerLauncher {

	public static void main(String[] args) {
		PrintStream out = System.out;
		// Stray prints must not corrupt the JSON-RPC stream.
		System.setOut(System.err);
		XMLLanguageServer server = new XMLLanguageServer();
		Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(server, System.in, out);
		server.connect(launcher.getRemoteProxy());
		launcher.startListening();
	}
}
