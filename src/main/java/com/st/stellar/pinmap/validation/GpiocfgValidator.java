package com.st.stellar.pinmap.validation;

import com.st.stellar.pinmap.gpioCfg.PinSetting;

/**
 * Validation rules of the pin configuration language.
 */
public class GpiocfgValidator extends AbstractGpiocfgValidator {

	/**
	 * Whether a pin setting's direction matches a direction offered by a PAD function:
	 * a function usable as input or output is compatible with both.
	 */
	public static boolean directionsAreCompatible(PinSetting setting, com.st.stellar.pinmap.gpio.gpioDsl.Direction offered, com.st.stellar.pinmap.gpioCfg.Direction configured) {
		if (offered == com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_OR_OUTPUT) {
			return configured == com.st.stellar.pinmap.gpioCfg.Direction.INPUT || configured == com.st.stellar.pinmap.gpioCfg.Direction.OUTPUT;
		}
		return offered.getValue() == configured.getValue();
	}
}
