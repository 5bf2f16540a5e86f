/*
 * Fits the diagram of the editor tied to the current GLSP client into view by finding that editor
 * in the plugin's registry and sending it a fit-to-screen action.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.ui.handler;

import com.st.stellar.pinmap.gpiocfg.glsp.editor.GpioCfgGLSPDiagramComposite;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.glsp.ide.editor.handlers.IdeActionHandler;
import org.eclipse.glsp.ide.editor.ui.GLSPDiagramComposite;
import org.eclipse.glsp.ide.editor.ui.GLSPIdeEditorPlugin;
import org.eclipse.glsp.server.actions.FitToScreenAction;

public class FitToScreenHandler extends IdeActionHandler {

	protected static Logger LOG = LogManager.getLogger(FitToScreenHandler.class);
	
	@Override
	protected void execute(IEclipseContext context) {
		// The client id picks which open editor receives the action.
		String clientId = (String) context.get("GLSP_CLIENT_ID");
		Optional<GLSPDiagramComposite> editor = GLSPIdeEditorPlugin.getDefault().getGLSPEditorRegistry()
				.getGLSPEditor(clientId);
		// If no editor is registered for the id, nothing is dispatched and nothing is logged.
		if (editor.isPresent()) {
			if (GpioCfgGLSPDiagramComposite.class.isInstance(editor.get())) {
				GpioCfgGLSPDiagramComposite diagram = GpioCfgGLSPDiagramComposite.class.cast(editor.get());
				// An empty list of element ids asks to fit the whole diagram rather than selected
				// elements.
				List<String> centerOn = new ArrayList<>();
				
				// A maximum zoom of 1.0 keeps a small diagram at full size instead of enlarging it
				// to fill the view.
				diagram.getEditor().dispatch(new FitToScreenAction("fit"/*id*/, centerOn, 50.0/*padding*/, 1.0/*maxzoom*/, true/*animate*/));
				
			} else {
				// Reached only when an editor exists but is some other diagram type.
				LOG.warn(
						"Execute failed, could not retrieve active GLSPDiagramEditor");
			}
		}
		
		
	}

}
