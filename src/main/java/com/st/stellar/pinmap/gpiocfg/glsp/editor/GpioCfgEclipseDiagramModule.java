/*
 * Tells the GLSP server how to serve the "gpiocfg" diagram. One model state class holds the loaded
 * pin configuration, the storage class loads and saves the files, and the factory builds the graph
 * from that state. The diagram configuration declares no type hints and no client layout. Three
 * handlers are added for the pin operations: assigning a function, renaming a setting and
 * recording whether the pin menu is open.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import org.eclipse.glsp.server.di.DiagramModule;
import org.eclipse.glsp.server.di.MultiBinding;
import org.eclipse.glsp.server.diagram.DiagramConfiguration;
import org.eclipse.glsp.server.emf.EMFModelState;
import org.eclipse.glsp.server.features.core.model.GModelFactory;
import org.eclipse.glsp.server.features.core.model.SourceModelStorage;
import org.eclipse.glsp.server.model.GModelState;
import org.eclipse.glsp.server.operations.OperationHandler;

import com.st.stellar.pinmap.gpiocfg.glsp.server.GpioCfgDiagramConfiguration;
import com.st.stellar.pinmap.gpiocfg.glsp.server.model.GpioCfgGModelFactory;
import com.st.stellar.pinmap.gpiocfg.glsp.server.model.GpioCfgModelState;
import com.st.stellar.pinmap.gpiocfg.glsp.server.model.GpioCfgSourceModelStorage;
import com.st.stellar.pinmap.gpiocfg.glsp.server.operations.AssignPinFunctionOperationHandler;
import com.st.stellar.pinmap.gpiocfg.glsp.server.operations.PopupStateChangeOperationHandler;
import com.st.stellar.pinmap.gpiocfg.glsp.server.operations.RenamePinOperationHandler;

/**
 * The GLSP diagram of a pin configuration (diagram type "gpiocfg"): the package pins of the device and the
 * functions the configuration assigns to them.
 */
public class GpioCfgEclipseDiagramModule extends DiagramModule {

	@Override
	protected Class<? extends GModelState> bindGModelState() {
		return GpioCfgModelState.class;
	}

	@Override
	protected void configureGModelState(Class<? extends GModelState> modelStateClass) {
		// The inherited setup runs first so the GModelState binding it makes stays in place; the
		// next line adds a second binding beside it.
		super.configureGModelState(modelStateClass);
		// Code that injects EMFModelState is given a GpioCfgModelState as well.
		bind(EMFModelState.class).to(GpioCfgModelState.class);
	}

	@Override
	protected Class<? extends DiagramConfiguration> bindDiagramConfiguration() {
		return GpioCfgDiagramConfiguration.class;
	}

	@Override
	protected Class<? extends SourceModelStorage> bindSourceModelStorage() {
		return GpioCfgSourceModelStorage.class;
	}

	@Override
	protected Class<? extends GModelFactory> bindGModelFactory() {
		return GpioCfgGModelFactory.class;
	}

	@Override
	protected void configureOperationHandlers(MultiBinding<OperationHandler<?>> binding) {
		// Keeps the default handlers; the three below are added to them, not put in their place.
		super.configureOperationHandlers(binding);
		binding.add(AssignPinFunctionOperationHandler.class);
		binding.add(RenamePinOperationHandler.class);
		binding.add(PopupStateChangeOperationHandler.class);
	}

	@Override
	public String getDiagramType() {
		// The key under which GLSP picks this module for a session or request that names this
		// diagram type.
		return "gpiocfg";
	}
}
