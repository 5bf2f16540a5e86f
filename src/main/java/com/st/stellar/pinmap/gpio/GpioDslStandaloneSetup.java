package com.st.stellar.pinmap.gpio;

/**
 * Registers the device description language (EPackage, *.gpio resources) without the Eclipse extension registry.
 */
public class GpioDslStandaloneSetup extends GpioDslStandaloneSetupGenerated {

	public static void doSetup() {
		new GpioDslStandaloneSetup().createInjectorAndDoEMFRegistration();
	}
}
