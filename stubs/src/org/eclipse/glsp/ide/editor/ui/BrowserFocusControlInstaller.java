/*
 * Stands in for org.eclipse.glsp.ide.editor.ui.BrowserFocusControlInstaller of the GLSP Eclipse integration
 * (not served): a mouse press in the diagram page (see GLSPDiagramComposite) gives the browser the focus.
 */
package org.eclipse.glsp.ide.editor.ui;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

public class BrowserFocusControlInstaller {

	public void install(Browser browser) {
		new BrowserFunction(browser, "glspFocus") {
			@Override
			public Object function(Object[] arguments) {
				setFocus(browser);
				return null;
			}
		};
	}

	protected void setFocus(Browser browser) {
		browser.setFocus();
	}
}
