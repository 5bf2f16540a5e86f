package com.st.stellar.pinmap.gpiocfg.glsp.editor.outline;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Tool bar toggle: when checked, a pin selected in the diagram is revealed in the outline.
 */
public class LinkWithEditorAction extends Action {
	private final OutlinePinMapView view;

	public LinkWithEditorAction(OutlinePinMapView view) {
		super("Link with Editor", IAction.AS_CHECK_BOX);
		this.view = view;
		setToolTipText("Link with Editor");
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ELCL_SYNCED));
		setChecked(true);
	}

	@Override
	public void run() {
		view.setLinkWithEditor(isChecked());
	}
}
