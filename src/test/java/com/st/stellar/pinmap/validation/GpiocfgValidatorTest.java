/*
 * Checks directionsAreCompatible. An offered input-or-output accepts input or output but not
 * input-output, and any other offered direction must equal the configured one by value. The
 * setting is null, since the method never reads it.
 */
package com.st.stellar.pinmap.validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GpiocfgValidatorTest {

	@Test
	public void inputOrOutputTakesInputOrOutputAndOtherDirectionsMustBeEqual() {
		assertTrue(GpiocfgValidator.directionsAreCompatible(null, com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_OR_OUTPUT, com.st.stellar.pinmap.gpioCfg.Direction.INPUT));
		assertTrue(GpiocfgValidator.directionsAreCompatible(null, com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_OR_OUTPUT, com.st.stellar.pinmap.gpioCfg.Direction.OUTPUT));
		// INPUT_OUTPUT is not one of the two directions accepted by an input-or-output function.
		assertFalse(GpiocfgValidator.directionsAreCompatible(null, com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_OR_OUTPUT, com.st.stellar.pinmap.gpioCfg.Direction.INPUT_OUTPUT));
		assertTrue(GpiocfgValidator.directionsAreCompatible(null, com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_OUTPUT, com.st.stellar.pinmap.gpioCfg.Direction.INPUT_OUTPUT));
		// Outside input-or-output, the values must match, so output refuses input.
		assertFalse(GpiocfgValidator.directionsAreCompatible(null, com.st.stellar.pinmap.gpio.gpioDsl.Direction.OUTPUT, com.st.stellar.pinmap.gpioCfg.Direction.INPUT));
	}
}
