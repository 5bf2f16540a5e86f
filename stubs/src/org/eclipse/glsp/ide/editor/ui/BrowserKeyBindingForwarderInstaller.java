/*
 * Stands in for org.eclipse.glsp.ide.editor.ui.BrowserKeyBindingForwarderInstaller of the GLSP Eclipse integration
 * (not served). The plain diagram page uses no keys: the browser hands every key press back to SWT, where the
 * workbench's key bindings of the site see it, so nothing needs forwarding.
 */
package org.eclipse.glsp.ide.editor.ui;

import org.eclipse.swt.browser.Browser;
import org.eclipse.ui.IWorkbenchPartSite;

public class BrowserKeyBindingForwarderInstaller {

	public BrowserKeyBindingForwarderInstaller(IWorkbenchPartSite site) {
	}

	/**
	 * Does nothing in this stub, unlike the GLSP integration, whose installer forwards the
	 * browser's key presses.
	 */
	public void install(Browser browser) {
	}
}
