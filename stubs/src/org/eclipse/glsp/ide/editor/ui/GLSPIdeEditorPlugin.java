/*
 * Stands in for org.eclipse.glsp.ide.editor.ui.GLSPIdeEditorPlugin of the GLSP Eclipse integration (not served):
 * keeps the open diagrams by client id and the server managers registered with the extension point
 * "glspServerManager" of the host bundle (elements with the attributes "class" and, optionally, "editorId").
 */
package org.eclipse.glsp.ide.editor.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.glsp.ide.editor.GLSPServerManager;
import org.osgi.framework.FrameworkUtil;

public final class GLSPIdeEditorPlugin {

	public static final String SERVER_MANAGER_EXTENSION_POINT = "glspServerManager";

	private static final GLSPIdeEditorPlugin INSTANCE = new GLSPIdeEditorPlugin();

	private final GLSPEditorRegistry editorRegistry = new GLSPEditorRegistry();
	private final Map<String, GLSPServerManager> serverManagers = new HashMap<>();

	public static GLSPIdeEditorPlugin getDefault() {
		return INSTANCE;
	}

	public GLSPEditorRegistry getGLSPEditorRegistry() {
		return editorRegistry;
	}

	/** The started server manager registered for the editor. */
	public synchronized GLSPServerManager getServerManager(String editorId) throws CoreException {
		String point = FrameworkUtil.getBundle(getClass()).getSymbolicName() + "." + SERVER_MANAGER_EXTENSION_POINT;
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(point)) {
			String forEditor = element.getAttribute("editorId");
			if (forEditor == null || forEditor.equals(editorId)) {
				GLSPServerManager manager = serverManagers.get(element.getAttribute("class"));
				if (manager == null) {
					manager = (GLSPServerManager) element.createExecutableExtension("class");
					serverManagers.put(element.getAttribute("class"), manager);
				}
				manager.start();
				return manager;
			}
		}
		throw new IllegalStateException("No GLSP server manager is registered for the editor " + editorId);
	}

	public static class GLSPEditorRegistry {

		private final Map<String, GLSPDiagramComposite> diagrams = new ConcurrentHashMap<>();

		public Optional<GLSPDiagramComposite> getGLSPEditor(String clientId) {
			return Optional.ofNullable(diagrams.get(clientId));
		}

		void register(GLSPDiagramComposite diagram) {
			diagrams.put(diagram.getClientId(), diagram);
		}

		void unregister(GLSPDiagramComposite diagram) {
			diagrams.remove(diagram.getClientId());
		}
	}
}
