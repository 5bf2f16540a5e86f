/*
 * Stands in for org.eclipse.emf.edit.ui.action.CreateSiblingAction of EMF Edit UI (not served); nothing runs it here.
 */
package org.eclipse.emf.edit.ui.action;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public class CreateSiblingAction extends Action {

	public CreateSiblingAction(IWorkbenchPart workbenchPart, ISelection selection, Object descriptor) {
		super(String.valueOf(descriptor));
	}
}
