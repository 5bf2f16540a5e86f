package com.st.stellar.pinmap.gpiocfg.glsp.server.model;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.glsp.server.actions.SaveModelAction;
import org.eclipse.glsp.server.features.core.model.RequestModelAction;
import org.eclipse.glsp.server.features.core.model.SourceModelStorage;
import org.eclipse.xtext.resource.SaveOptions;
import org.eclipse.xtext.resource.XtextResourceSet;

import com.google.inject.Inject;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;

/**
 * Loads the pin configuration file of the request (option "sourceUri": a path or a file URI) with the
 * device description and the board file it refers to, and saves the changed files back as text.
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
	}

	@Override
	public void saveSourceModel(SaveModelAction action) {
		try {
			for (Resource resource : modelState.getPinConfiguration().eResource().getResourceSet().getResources()) {
				if (resource.isModified()) {
					resource.save(SaveOptions.newBuilder().format().getOptions().toOptionsMap());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
