/*
 * Shows a bordered text field holding the old name. Every edit copies the text into newName, and
 * OK is enabled only while that text matches the editor's symbol-name pattern; otherwise the error
 * message shows the pattern. Callers read getNewName once the dialog has closed.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the new name of a pin setting; only a symbol name can be confirmed.
 */
public class RenameDialog extends TitleAreaDialog {

	private final String oldName;
	private String newName;

	public RenameDialog(Shell parentShell, String oldName) {
		super(parentShell);
		this.oldName = oldName;
		// Starts as the old name, so OK without any edit returns it unchanged.
		this.newName = oldName;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setMessage("New name of the pin '" + oldName + "'");
		Text text = new Text(area, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Set before the listener is added, so filling the field does not run the listener while
		// the OK button, made after the dialog area, does not exist yet.
		text.setText(oldName);
		text.addModifyListener(e -> {
			newName = text.getText();
			boolean valid = newName.matches(GpioCfgGLSPDiagramEditor.REGEX_SYMBOL_NAME);
			setErrorMessage(valid ? null : "The name must match " + GpioCfgGLSPDiagramEditor.REGEX_SYMBOL_NAME);
			getButton(IDialogConstants.OK_ID).setEnabled(valid);
		});
		return area;
	}

	public String getNewName() {
		return newName;
	}
}
