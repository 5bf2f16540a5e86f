/*
 * Stands in for org.eclipse.emf.edit.ui.action.LoadResourceAction of EMF Edit UI (not served); nothing runs it here.
 */
package org.eclipse.emf.edit.ui.action;

import org.eclipse.jface.action.Action;

public class LoadResourceAction extends Action {

	public LoadResourceAction() {
		super("Load Resource");
	}
}
