/*
 * Lazily builds and caches the pin nodes of one function in the outline tree. The first
 * getPinsList call walks through the peripheral to its family's pin configuration, asks
 * GpioCfgHelper for the pins carrying this function, and wraps each one in an OutlinePin whose
 * parent is this node; dispose drops the cache.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data;

import com.st.stellar.pinmap.gpio.gpioDsl.Function;
import com.st.stellar.pinmap.gpio.gpioDsl.Pin;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinSetting;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OutlineFunction {
	private Function function;
	private OutlinePeripheral peripheral;
	private Set<OutlinePin> pins;
	
	public OutlineFunction(OutlinePeripheral periph, Function function) {
		this.function=function;
		this.peripheral=periph;
		// Null means the pin set has not been built yet, so getPinsList fills it on demand.
		this.pins=null;
	}

	public String getName() {
		return function.getName();
	}
	
	public OutlinePeripheral getParent() {
		return peripheral;
	}

	public Function getFunction() {
		return function;
	}
	
	public boolean addPin(OutlinePin pin) {
		return pins.add(pin);
	}
	
	public List<OutlinePin> getPinsList() {
		if (pins==null) {
			pins=new HashSet<OutlinePin>();
			PinConfiguration pinConfiguration = getParent().getParent().getPinConfiguration();
			List<PinSetting> settings=pinConfiguration.getPinSetting();
			List<Pin> packagePins=GpioCfgHelper.getPinsForFunction(settings,function);
			
			// The terminal toList call is what runs the stream; without it no addPin would
			// execute.
			packagePins.stream().map((it) -> addPin(new OutlinePin(this,it)) ).toList();
		}
		// The order of the returned list follows the HashSet, not GpioCfgHelper's order.
		return Collections.unmodifiableList(pins.stream().toList());
	}
	
	public void dispose() {
		if(pins!=null) {
			pins.clear();
			pins=null;
		}
	}
}
