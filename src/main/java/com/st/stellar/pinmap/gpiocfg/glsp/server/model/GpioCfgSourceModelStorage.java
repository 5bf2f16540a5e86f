package com.st.stellar.pinmap.gpiocfg.glsp.server.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.glsp.server.actions.SaveModelAction;
import org.eclipse.glsp.server.features.core.model.RequestModelAction;
import org.eclipse.glsp.server.features.core.model.SourceModelStorage;
import org.eclipse.xtext.nodemodel.ICompositeNode;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.eclipse.xtext.parser.IParseResult;
import org.eclipse.xtext.parser.ParseResult;
import org.eclipse.xtext.resource.SaveOptions;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.XtextResourceSet;

import com.google.inject.Inject;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;

/**
 * Loads the pin configuration file of the request (option "sourceUri": a path or a file URI) with the
 * device description and the board file it refers to, and saves the changed files back as text. A model just
 * loaded has no unsaved change; after a save, its objects have the text regions of the saved text.
 */
public class GpioCfgSourceModelStorage implements SourceModelStorage {

	@Inject
	protected GpioCfgModelState modelState;

	@Override
	public void loadSourceModel(RequestModelAction action) {
		String source = action.getOptions().get("sourceUri");
		URI uri = source.startsWith("file:") ? URI.createURI(source) : URI.createFileURI(source);
		ResourceSet resourceSet = new XtextResourceSet();
		Resource resource = resourceSet.getResource(uri, true);
		EcoreUtil.resolveAll(resourceSet);
		resourceSet.getResources().forEach(it -> it.setTrackingModification(true));
		modelState.setPinConfiguration((PinConfiguration) resource.getContents().get(0));
		modelState.saveIsDone();
	}

	@Override
	public void saveSourceModel(SaveModelAction action) {
		try {
			for (Resource resource : modelState.getPinConfiguration().eResource().getResourceSet().getResources()) {
				if (resource.isModified()) {
					resource.save(SaveOptions.newBuilder().format().getOptions().toOptionsMap());
					takeUpSavedText((XtextResource) resource);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Gives the objects of a saved file the nodes of the saved text, parsed again, so that their text regions
	 * (NodeModelUtils) are those of the file, not those of the text first loaded.
	 */
	protected void takeUpSavedText(XtextResource resource) throws IOException {
		IParseResult saved;
		try (InputStream in = resource.getResourceSet().getURIConverter().createInputStream(resource.getURI())) {
			saved = resource.getParser().parse(new InputStreamReader(in, resource.getEncoding()));
		}
		Iterator<EObject> parsed = EcoreUtil.getAllProperContents(List.of(saved.getRootASTElement()), false);
		for (Iterator<EObject> objects = EcoreUtil.getAllProperContents(resource, false); objects.hasNext();) {
			EObject object = objects.next();
			EObject parsedObject = parsed.next();
			ICompositeNode node = NodeModelUtils.getNode(parsedObject);
			parsedObject.eAdapters().remove(node);
			object.eAdapters().remove(NodeModelUtils.getNode(object));
			object.eAdapters().add((Adapter) node);
		}
		resource.setParseResult(new ParseResult(resource.getContents().get(0), saved.getRootNode(), saved.hasSyntaxErrors()));
	}
}
