/*
 * Stands in for org.eclipse.emf.edit.ui.action.EditingDomainActionBarContributor of EMF Edit UI (not served):
 * an editor action bar contributor that remembers the active editor and holds the EMF editor actions.
 */
package org.eclipse.emf.edit.ui.action;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.EditorActionBarContributor;

public class EditingDomainActionBarContributor extends EditorActionBarContributor {

	public static final int ADDITIONS_LAST_STYLE = 0x1;

	protected IEditorPart activeEditor;

	protected LoadResourceAction loadResourceAction;

	protected ValidateAction validateAction;

	protected ControlAction controlAction;

	public EditingDomainActionBarContributor(int style) {
	}

	public IEditorPart getActiveEditor() {
		return activeEditor;
	}

	@Override
	public void setActiveEditor(IEditorPart part) {
		activeEditor = part;
	}

	public void menuAboutToShow(IMenuManager menuManager) {
		addGlobalActions(menuManager);
	}

	protected void addGlobalActions(IMenuManager menuManager) {
	}
}
