/*
 * Wraps the GLSP diagram widget of one editor. dispatch hands actions to the ActionDispatcher from
 * the widget's injector, and process watches incoming actions. When the first SetModelAction
 * arrives, process completes a future, so callers can wait for the model state before working on
 * the diagram.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import java.util.concurrent.CompletableFuture;

import org.eclipse.glsp.ide.editor.ui.GLSPDiagramComposite;
import org.eclipse.glsp.server.actions.Action;
import org.eclipse.glsp.server.actions.ActionDispatcher;
import org.eclipse.glsp.server.features.core.model.SetModelAction;
import org.eclipse.glsp.server.model.GModelState;

/**
 * The diagram of a GPIO configuration editor: sends actions to the editor's GLSP client session and tells when
 * the first model has reached the diagram.
 */
public class GpioCfgGLSPDiagramComposite extends GLSPDiagramComposite {

	private final GpioCfgGLSPDiagramEditor editor;

	/**
	 * Completed by the first SetModelAction only; completing an already completed
	 * CompletableFuture has no effect, so later models leave it as it is.
	 */
	private final CompletableFuture<GModelState> modelInitialized = new CompletableFuture<>();

	public GpioCfgGLSPDiagramComposite(String editorId, GpioCfgGLSPDiagramEditor editor) {
		super(editorId);
		this.editor = editor;
	}

	public GpioCfgGLSPDiagramEditor getEditor() {
		return editor;
	}

	public CompletableFuture<Void> dispatch(Action action) {
		return getInjector().getInstance(ActionDispatcher.class).dispatch(action);
	}

	public CompletableFuture<GModelState> getModelStateOnceInitialized() {
		return modelInitialized;
	}

	@Override
	protected void process(Action action) {
		// The superclass processes the action first, so callbacks waiting on the future run only
		// after that processing.
		super.process(action);
		if (action instanceof SetModelAction) {
			modelInitialized.complete(getInjector().getInstance(GModelState.class));
		}
	}
}
