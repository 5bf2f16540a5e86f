/*
 * Stands in for the index of the GLSP EMF integration's model state (not served): the served index
 * of the current graphical model plus the map between source model objects and element ids.
 * The id of an object is its EMF URI, so it stays the same when the source model is loaded again.
 */
package org.eclipse.glsp.server.emf;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.glsp.graph.GEdge;
import org.eclipse.glsp.graph.GModelElement;
import org.eclipse.glsp.graph.GModelIndex;

public class EMFModelIndex implements GModelIndex {

	protected final Map<String, EObject> idToEObject = new ConcurrentHashMap<>();

	protected GModelIndex graphIndex = GModelIndex.empty();

	/** Records the object and returns the id its graphical element carries. */
	public String indexEObject(EObject eObject) {
		String id = EcoreUtil.getURI(eObject).toString();
		idToEObject.put(id, eObject);
		return id;
	}

	public Optional<EObject> getEObject(String id) {
		return Optional.ofNullable(idToEObject.get(id));
	}

	public Optional<EObject> getEObject(GModelElement element) {
		return getEObject(element.getId());
	}

	@Override
	public Optional<GModelElement> get(String id) {
		return graphIndex.get(id);
	}

	@Override
	public Set<GModelElement> getAll(Collection<String> ids) {
		return graphIndex.getAll(ids);
	}

	@Override
	public Collection<GEdge> getIncomingEdges(GModelElement element) {
		return graphIndex.getIncomingEdges(element);
	}

	@Override
	public Collection<GEdge> getOutgoingEdges(GModelElement element) {
		return graphIndex.getOutgoingEdges(element);
	}

	@Override
	public Set<String> allIds() {
		return graphIndex.allIds();
	}

	@Override
	public GModelElement getRoot() {
		return graphIndex.getRoot();
	}

	@Override
	public int getCounter(EClass eClass, Function<Integer, String> idProvider) {
		return graphIndex.getCounter(eClass, idProvider);
	}

	@Override
	public void clear() {
		graphIndex.clear();
	}

	@Override
	public int getTypeCount(EClass eClass) {
		return graphIndex.getTypeCount(eClass);
	}
}
