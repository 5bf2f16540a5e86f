/*
 * Stands in for org.eclipse.glsp.ide.editor.GLSPServerManager of the GLSP Eclipse integration (not served).
 * Runs the GLSP server of the module from configureServerModule() in the IDE's process and opens one
 * client session per diagram editor. Actions the server sends to a client go to that editor's diagram.
 * Subclasses are registered with the extension point "glspServerManager" (see fragment.xml).
 */
package org.eclipse.glsp.ide.editor;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.eclipse.glsp.ide.editor.ui.GLSPIdeEditorPlugin;
import org.eclipse.glsp.server.di.ServerModule;
import org.eclipse.glsp.server.protocol.DefaultGLSPServer;
import org.eclipse.glsp.server.protocol.DisposeClientSessionParameters;
import org.eclipse.glsp.server.protocol.GLSPServer;
import org.eclipse.glsp.server.protocol.InitializeClientSessionParameters;
import org.eclipse.glsp.server.protocol.InitializeParameters;
import org.eclipse.glsp.server.session.ClientSession;
import org.eclipse.glsp.server.session.ClientSessionManager;

import com.google.inject.Guice;
import com.google.inject.Injector;

public abstract class GLSPServerManager {

	private Injector serverInjector;
	private GLSPServer server;

	public abstract ServerModule configureServerModule();

	public abstract URL getResourceURL();

	public abstract String getGlspId();

	public synchronized void start() {
		if (server != null) {
			return;
		}
		serverInjector = Guice.createInjector(configureServerModule());
		server = serverInjector.getInstance(GLSPServer.class);
		InitializeParameters params = new InitializeParameters();
		params.setApplicationId(getGlspId());
		params.setProtocolVersion(DefaultGLSPServer.PROTOCOL_VERSION);
		params.setArgs(Map.of());
		server.initialize(params).join();
		server.connect(message -> GLSPIdeEditorPlugin.getDefault().getGLSPEditorRegistry()
				.getGLSPEditor(message.getClientId()).ifPresent(diagram -> diagram.receive(message.getAction())));
	}

	/** Opens the session of a client whose diagram type is the GLSP id; the listed action kinds go to the client. */
	public synchronized ClientSession openSession(String clientId, List<String> clientActionKinds) {
		start();
		server.initializeClientSession(new InitializeClientSessionParameters(clientId, getGlspId(), clientActionKinds)).join();
		return serverInjector.getInstance(ClientSessionManager.class).getSession(clientId).orElseThrow();
	}

	public synchronized void closeSession(String clientId) {
		DisposeClientSessionParameters params = new DisposeClientSessionParameters();
		params.setClientSessionId(clientId);
		server.disposeClientSession(params);
	}
}
