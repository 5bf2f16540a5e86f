/*
 * Stands in for org.eclipse.emf.edit.ui.action.ValidateAction of EMF Edit UI (not served); nothing runs it here.
 */
package org.eclipse.emf.edit.ui.action;

import org.eclipse.jface.action.Action;

public class ValidateAction extends Action {

	public ValidateAction() {
		super("Validate");
	}
}
