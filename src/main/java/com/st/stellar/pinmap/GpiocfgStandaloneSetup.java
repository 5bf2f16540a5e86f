package com.st.stellar.pinmap;

import com.google.inject.Injector;
import com.st.stellar.pinmap.gpio.GpioDslStandaloneSetup;

/**
 * Registers the pin configuration language (*.gpiocfg, *.gpioboard) and the device description language
 * it refers to, without the Eclipse extension registry.
 */
public class GpiocfgStandaloneSetup extends GpiocfgStandaloneSetupGenerated {

	public static void doSetup() {
		new GpiocfgStandaloneSetup().createInjectorAndDoEMFRegistration();
	}

	@Override
	public Injector createInjectorAndDoEMFRegistration() {
		GpioDslStandaloneSetup.doSetup();
		return super.createInjectorAndDoEMFRegistration();
	}
}
