/*
 * Wraps one package pin under an outline function. At construction it looks up the pin's
 * PinSetting by walking function, peripheral and family up to the pin configuration, then takes
 * the first setting whose pin has the same name.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data;

import com.st.stellar.pinmap.gpio.gpioDsl.Pin;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinSetting;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;

import java.util.List;
import java.util.Optional;

public class OutlinePin {

	private final OutlineFunction function;
	private final Pin pin;
	
	private PinSetting ps=null;

	public OutlinePin(OutlineFunction function, Pin pin) {
		super();
		this.pin = pin;
		// The function field must be set before getParent is used on the next line.
		this.function=function;
		
		PinConfiguration pinConfiguration = getParent().getParent().getParent().getPinConfiguration();
		List<PinSetting> pinSettings = GpioCfgHelper.getAllPinSettings(pinConfiguration);
		Optional<PinSetting> pss=pinSettings.stream().filter((it)->
		{
			return it.getPin().getName().equals(pin.getName());
		}
		).findFirst();
		// When no setting matches, ps stays null, so getPinSetting can return null.
		if(pss.isPresent()) {
			ps=pss.get();
		}
	}

	public String getName() {
		return pin.getName();
	}
	
	public OutlineFunction getParent() {
		return function;
	}

	public Pin getPin() {
		return pin;
	}

	public PinSetting getPinSetting() {
		return ps;
	}
	
}
