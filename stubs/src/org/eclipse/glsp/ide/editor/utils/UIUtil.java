/*
 * Stands in for org.eclipse.glsp.ide.editor.utils.UIUtil of the GLSP Eclipse integration (not served).
 */
package org.eclipse.glsp.ide.editor.utils;

import org.eclipse.swt.widgets.Display;

public final class UIUtil {

	private UIUtil() {
	}

	/** Runs the code later in the user interface thread. */
	public static void asyncExec(Runnable runnable) {
		Display.getDefault().asyncExec(runnable);
	}
}
