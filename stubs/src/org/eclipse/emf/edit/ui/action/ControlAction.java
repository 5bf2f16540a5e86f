/*
 * Stands in for org.eclipse.emf.edit.ui.action.ControlAction of EMF Edit UI (not served); nothing runs it here.
 */
package org.eclipse.emf.edit.ui.action;

import org.eclipse.jface.action.Action;

public class ControlAction extends Action {

	public ControlAction() {
		super("Control");
	}
}
