package com.st.stellar.pinmap;

import org.eclipse.xtext.formatting2.IFormatter2;
import org.eclipse.xtext.scoping.IGlobalScopeProvider;
import org.eclipse.xtext.scoping.impl.ImportUriGlobalScopeProvider;

import com.st.stellar.pinmap.formatting2.GpiocfgFormatter;

/**
 * Guice bindings of the pin configuration language: the device description and the board file are
 * loaded from the importURI of the configuration.
 */
public class GpiocfgRuntimeModule extends AbstractGpiocfgRuntimeModule {

	@Override
	public Class<? extends IGlobalScopeProvider> bindIGlobalScopeProvider() {
		return ImportUriGlobalScopeProvider.class;
	}

	/** Lays out the pin settings that the diagram editor adds when the model is saved. */
	public Class<? extends IFormatter2> bindIFormatter2() {
		return GpiocfgFormatter.class;
	}
}
