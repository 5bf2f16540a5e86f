/*
 * Lazily builds the function nodes under one peripheral in the outline tree. The first
 * getFunctionsList call fetches this peripheral's functions from the family's pin configuration
 * through GpioCfgHelper and wraps each one in an OutlineFunction whose parent is this node. The
 * set stays cached until dispose, which first disposes each child so their pin sets are dropped
 * too.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data;

import com.st.stellar.pinmap.gpio.gpioDsl.Function;
import com.st.stellar.pinmap.gpio.gpioDsl.Peripheral;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OutlinePeripheral {
	private Peripheral peripheral;
	private Set<OutlineFunction> functions;
	
	private OutlinePeripheralFamily fam;
	
	public OutlinePeripheral(OutlinePeripheralFamily fam,Peripheral periph) {
		peripheral=periph;
		this.fam=fam;
		this.functions=null;
		
	}
	public String getName() {
		return peripheral.getName();
	}
	
	public OutlinePeripheralFamily getParent() {
		return fam;
	}
	
	public Peripheral getPeripheral() {
		return peripheral;
	}

	public boolean addFunction(OutlineFunction fct) {
		return functions.add(fct);
	}
	/**
	 * Returns a read-only snapshot whose order follows the HashSet.
	 */
	public List<OutlineFunction> getFunctionsList() {
		if (functions==null) {
			functions=new HashSet<OutlineFunction>();
			PinConfiguration pinConfiguration = getParent().getPinConfiguration();
			List<Function> functionsList=GpioCfgHelper.instance.getFunctionForPeripheral(pinConfiguration,getPeripheral());
			functionsList.stream().forEach((it) -> addFunction(new OutlineFunction(this,it)));
		}
		
		return Collections.unmodifiableList(functions.stream().toList());
	}

	public void dispose() {
		if (functions!=null) {
			for(OutlineFunction f: functions) {
				f.dispose();
			}
			functions.clear();
			// Resetting to null lets a later getFunctionsList rebuild from the current
			// configuration.
			functions=null;
		}
	}
}
