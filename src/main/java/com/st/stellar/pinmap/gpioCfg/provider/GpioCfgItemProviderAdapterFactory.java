package com.st.stellar.pinmap.gpioCfg.provider;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;

import com.st.stellar.pinmap.gpioCfg.GpioCfgPackage;

/**
 * Item providers (labels, properties, children) of the pin configuration model, built reflectively.
 */
public class GpioCfgItemProviderAdapterFactory extends ReflectiveItemProviderAdapterFactory {

	@Override
	public boolean isFactoryForType(Object type) {
		return type == GpioCfgPackage.eINSTANCE || !(type instanceof EObject) && super.isFactoryForType(type);
	}
}
