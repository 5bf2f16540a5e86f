package com.st.stellar.pinmap.gpiocfg.glsp.editor.ui;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressListener;

/**
 * Lets the context menu of the diagram open only on a right-click on a node, once the page has told so.
 * A right-click asks for the menu twice: first before the page has seen the click (the diagram selection is
 * still the previous one), then after its "contextmenu" event; only the request following that event is let
 * through.
 */
public class BrowserContextMenuInstaller {

	private boolean onNode;

	public void install(Browser browser) {
		new BrowserFunction(browser, "contextMenuOnNode") {
			@Override
			public Object function(Object[] arguments) {
				onNode = Boolean.TRUE.equals(arguments[0]);
				return null;
			}
		};
		browser.addProgressListener(ProgressListener.completedAdapter(event -> browser.execute("document.addEventListener("
				+ "'contextmenu', function(e) { contextMenuOnNode(e.target.closest('.sprotty-node') != null); })")));
		browser.addMenuDetectListener(event -> {
			event.doit = onNode;
			onNode = false;
		});
	}
}
