/*
 * Extends GLSP's browser focus handling so that when the embedded diagram browser gets focus, the
 * owning editor part is also activated in its workbench page.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.glsp.ide.editor.ui.BrowserFocusControlInstaller;
import org.eclipse.swt.browser.Browser;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.progress.UIJob;

public class GpioCfgBrowserFocusControlInstaller extends BrowserFocusControlInstaller {
	
	private IEditorPart editor;
	
	public GpioCfgBrowserFocusControlInstaller(IEditorPart editor) {
		super();
		this.editor = editor;
	}
	

	@Override
	protected void setFocus(Browser browser) {
		super.setFocus(browser);
		// Activation is deferred to a UIJob, so it runs on the UI thread after the current focus
		// handling has returned. A null page skips activation.
		UIJob updateJob = new UIJob("Select") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				IWorkbenchPage page = editor.getSite().getPage();
				if (page != null) {
					page.activate(editor.getSite().getPart());
				}
				return Status.OK_STATUS;
			}

		};
		updateJob.schedule();
	}

}
