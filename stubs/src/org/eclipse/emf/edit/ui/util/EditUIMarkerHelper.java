/*
 * Stands in for org.eclipse.emf.edit.ui.util.EditUIMarkerHelper of EMF Edit UI (not served).
 */
package org.eclipse.emf.edit.ui.util;

import org.eclipse.emf.common.ui.MarkerHelper;

public class EditUIMarkerHelper extends MarkerHelper {
}
