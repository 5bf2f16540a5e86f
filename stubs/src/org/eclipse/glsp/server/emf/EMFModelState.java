/*
 * Stands in for org.eclipse.glsp.server.emf.EMFModelState of the GLSP EMF integration (not served):
 * the served GLSP model state whose index also maps source model objects to graphical element ids.
 */
package org.eclipse.glsp.server.emf;

import org.eclipse.glsp.graph.GModelIndex;
import org.eclipse.glsp.graph.GModelRoot;
import org.eclipse.glsp.server.model.DefaultGModelState;

public class EMFModelState extends DefaultGModelState {

	protected final EMFModelIndex emfIndex = new EMFModelIndex();

	@Override
	protected GModelIndex getOrUpdateIndex(GModelRoot root) {
		emfIndex.graphIndex = GModelIndex.get(root);
		return emfIndex;
	}

	@Override
	public EMFModelIndex getIndex() {
		return emfIndex;
	}
}
