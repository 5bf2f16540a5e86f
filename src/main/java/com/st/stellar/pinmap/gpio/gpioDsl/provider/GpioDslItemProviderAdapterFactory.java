package com.st.stellar.pinmap.gpio.gpioDsl.provider;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;

import com.st.stellar.pinmap.gpio.gpioDsl.GpioDslPackage;

/**
 * Item providers (labels, properties, children) of the device description model, built reflectively.
 */
public class GpioDslItemProviderAdapterFactory extends ReflectiveItemProviderAdapterFactory {

	@Override
	public boolean isFactoryForType(Object type) {
		return type == GpioDslPackage.eINSTANCE || !(type instanceof EObject) && super.isFactoryForType(type);
	}
}
