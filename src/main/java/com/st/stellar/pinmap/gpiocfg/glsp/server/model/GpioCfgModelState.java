package com.st.stellar.pinmap.gpiocfg.glsp.server.model;

import java.util.Optional;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.glsp.graph.GModelElement;
import org.eclipse.glsp.server.emf.EMFModelState;

import com.st.stellar.pinmap.gpioCfg.PinConfiguration;

/** The model state of a pin diagram: the loaded pin configuration and its graph. */
public class GpioCfgModelState extends EMFModelState {

	protected PinConfiguration pinConfiguration;

	public PinConfiguration getPinConfiguration() {
		return pinConfiguration;
	}

	public void setPinConfiguration(PinConfiguration pinConfiguration) {
		this.pinConfiguration = pinConfiguration;
	}

	/** The graph element that shows the object (a package pin). */
	public Optional<GModelElement> getModelElement(EObject eObject) {
		return getIndex().get(getIndex().indexEObject(eObject));
	}
}
