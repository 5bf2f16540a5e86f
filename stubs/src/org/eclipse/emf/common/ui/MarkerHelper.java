/*
 * Stands in for org.eclipse.emf.common.ui.MarkerHelper of EMF Common UI (not served): problem markers on the
 * workspace files of EMF resources, written from diagnostics.
 */
package org.eclipse.emf.common.ui;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

public class MarkerHelper {

	protected String getMarkerID() {
		return IMarker.PROBLEM;
	}

	/** The existing workspace files of a resource set, a resource, or the first data of a diagnostic. */
	protected List<IFile> getFiles(Object object) {
		if (object instanceof Diagnostic) {
			List<?> data = ((Diagnostic) object).getData();
			return data.isEmpty() ? List.of() : getFiles(data.get(0));
		} else if (object instanceof ResourceSet) {
			return ((ResourceSet) object).getResources().stream().flatMap(resource -> getFiles(resource).stream()).toList();
		} else if (object instanceof Resource && ((Resource) object).getURI().isPlatformResource()) {
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(((Resource) object).getURI().toPlatformString(true)));
			return file.exists() ? List.of(file) : List.of();
		}
		return List.of();
	}

	public boolean hasMarkers(Object object) {
		for (IFile file : getFiles(object)) {
			try {
				if (file.findMarkers(getMarkerID(), true, IResource.DEPTH_ZERO).length > 0) {
					return true;
				}
			} catch (CoreException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Replaces the markers of the diagnostic's files by the problems of its children (a child per resource,
	 * whose own children are the problems).
	 */
	public void updateMarkers(Diagnostic diagnostic) throws CoreException {
		for (IFile file : getFiles(diagnostic)) {
			file.deleteMarkers(getMarkerID(), true, IResource.DEPTH_ZERO);
		}
		for (Diagnostic resourceDiagnostic : diagnostic.getChildren()) {
			List<Diagnostic> problems = resourceDiagnostic.getChildren().isEmpty() ? List.of(resourceDiagnostic) : resourceDiagnostic.getChildren();
			for (IFile file : getFiles(resourceDiagnostic)) {
				for (Diagnostic problem : problems) {
					IMarker marker = file.createMarker(getMarkerID());
					marker.setAttribute(IMarker.MESSAGE, problem.getMessage());
					marker.setAttribute(IMarker.SEVERITY, problem.getSeverity() == Diagnostic.ERROR ? IMarker.SEVERITY_ERROR
							: problem.getSeverity() == Diagnostic.WARNING ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_INFO);
				}
			}
		}
	}
}
