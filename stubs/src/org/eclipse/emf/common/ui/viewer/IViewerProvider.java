/*
 * Stands in for org.eclipse.emf.common.ui.viewer.IViewerProvider of EMF Common UI (not served).
 */
package org.eclipse.emf.common.ui.viewer;

import org.eclipse.jface.viewers.Viewer;

public interface IViewerProvider {

	Viewer getViewer();
}
