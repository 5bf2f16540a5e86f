/*
 * Walks a workspace change and records each file already loaded in the editor's resource set as
 * either removed or changed; folders are walked into, while files are leaves. A change the editor
 * made itself by saving is dropped once, by taking the resource out of the editor's
 * savedResources. Callers read the two collections after the walk.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

class ResourceDeltaVisitor implements IResourceDeltaVisitor {

	final GpioCfgGLSPDiagramEditor editor;
	protected ResourceSet resourceSet;
	protected Collection<Resource> changedResources = new ArrayList<Resource>();
	protected Collection<Resource> removedResources = new ArrayList<Resource>();

	ResourceDeltaVisitor(final GpioCfgGLSPDiagramEditor editor) {
		this.editor = editor;
		this.resourceSet = editor.editingDomain.getResourceSet();
	}

	public boolean visit(IResourceDelta delta) {
		if (delta.getResource().getType() == IResource.FILE) {
			// A change whose only flag is MARKERS is skipped; CONTENT together with MARKERS
			// differs from MARKERS alone and still counts.
			if (delta.getKind() == IResourceDelta.REMOVED || delta.getKind() == IResourceDelta.CHANGED && delta.getFlags() != IResourceDelta.MARKERS) {
				// With loadOnDemand false, only a resource already in the set is found; a file
				// that was never loaded gives null and is ignored.
				Resource resource = resourceSet.getResource(URI.createPlatformResourceURI(delta.getFullPath().toString(), true), false);
				if (resource != null) {
					if (delta.getKind() == IResourceDelta.REMOVED) {
						removedResources.add(resource);
					} else if (!editor.savedResources.remove(resource)) {
						changedResources.add(resource);
					}
				}
			}
			return false;
		}
		return true;
	}

	public Collection<Resource> getChangedResources() {
		return changedResources;
	}

	public Collection<Resource> getRemovedResources() {
		return removedResources;
	}
}
