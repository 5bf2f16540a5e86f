/*
 * Hides outline nodes whose pins do not match a pad filter string and keeps any family, peripheral
 * or function that has at least one matching pin beneath it. Pin matching normalizes the filter
 * and the pad name the same way and then compares them exactly. Each kept element adds one to a
 * counter that only setFilterString resets.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor.outline;

import com.st.stellar.pinmap.gpio.gpioDsl.Pin;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlineFunction;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePeripheral;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePeripheralFamily;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePin;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class OutlinePADsFilter extends ViewerFilter {
	/**
	 * An empty string turns filtering off.
	 */
	String filterString="";
	/**
	 * Grows by one for each element select keeps, across all select calls, until setFilterString
	 * resets it.
	 */
	int filteredItemsCount=0;

	public void setFilterString(String filterString) {
		this.filterString = filterString;
		this.filteredItemsCount=0;
	}

	public int getFilteredItemsCount() {
		return filteredItemsCount;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// With no filter every element passes and nothing is counted.
		if(filterString.length()<1) {
			return true;
		}else {
			if(element instanceof OutlineFunction) {
				OutlineFunction function = (OutlineFunction) element;
				List<OutlinePin> pins = function.getPinsList();
				boolean valid=false;
				// Stops at the first matching pin.
				for(int j=0;j<pins.size() && !valid;j++) {
					OutlinePin pin = pins.get(j);
					valid=validPin(pin.getPin());
				}
				if(valid){
					filteredItemsCount++;
				}
				return valid;
			}else if(element instanceof OutlinePeripheral) {
				OutlinePeripheral peripheral = (OutlinePeripheral) element;
				List<OutlineFunction> functions = peripheral.getFunctionsList();
				boolean valid=false;
				for(int i=0;i<functions.size() && !valid;i++) {
					OutlineFunction function = functions.get(i);
					List<OutlinePin> pins = function.getPinsList();
					for(int j=0;j<pins.size() && !valid;j++) {
						OutlinePin pin = pins.get(j);
						if(validPin(pin.getPin())) {
							valid = true;
						}
					}
				}
				if(valid) {
					filteredItemsCount++;
				}
				return valid;
			}else if(element instanceof OutlinePeripheralFamily) {
				OutlinePeripheralFamily fam = (OutlinePeripheralFamily) element;
				List<OutlinePeripheral> peripherals = fam.getPeripheralList();
				boolean valid=false;
				// The outer loop ends after the first peripheral that contains a match, so a
				// family adds at most one to the counter.
				for (Iterator<OutlinePeripheral> iterator = peripherals.iterator(); iterator.hasNext() && !valid;) {
					OutlinePeripheral peripheral = iterator.next();
					List<OutlineFunction> functions = peripheral.getFunctionsList();

					for (Iterator<OutlineFunction> iter = functions.iterator(); iter.hasNext() && !valid;) {
						OutlineFunction function = iter.next();
						List<OutlinePin> pins = function.getPinsList();
						for (Iterator<OutlinePin> iterPin = pins.iterator(); iterPin.hasNext() && !valid;) {
							OutlinePin pin = iterPin.next();
							if(validPin(pin.getPin())) {
								valid=true;
							}
						}
					}
					if(valid){
						filteredItemsCount++;
					}
				}
				return valid;
			}else if(element instanceof OutlinePin) {
				Pin pin = ((OutlinePin) element).getPin();
				boolean valid=validPin(pin);
				if(valid){
					filteredItemsCount++;
				}
				return valid;
			}
		}
		// Element types not listed above always pass.
		return true;
	}

	/**
	 * Lowercases both sides with the English locale, strips one leading "p" and all brackets, and
	 * also drops ".*" and "*" from the filter. The quoted pattern with ^ and $ then demands equal
	 * strings: filter "P[12]*" becomes "12" and matches a pad label "p[12]", but not "p[120]".
	 */
	public boolean validPin(Pin pin) {
		if(filterString.length()<1) {
			return true;
		}
		// Compare filter and pad label without the leading "p", brackets and wildcards
		String pad = filterString.toLowerCase(Locale.ENGLISH).replaceFirst("^p","");
		pad = pad.replace("[", "");
		pad = pad.replace("]", "");
		pad = pad.replace(".*", "");
		pad = pad.replace("*", "");

		String patPad="^"+Pattern.quote(pad)+"$";

		Pattern pattern = Pattern.compile(patPad);
		String padLabel = GpioCfgHelper.instance.getPadName(pin).toLowerCase(Locale.ENGLISH).replaceFirst("^p", "");
		padLabel = padLabel.replace("[", "");
		padLabel = padLabel.replace("]", "");
		Matcher matcher = pattern.matcher(padLabel);
		return matcher.find();
	}
}
