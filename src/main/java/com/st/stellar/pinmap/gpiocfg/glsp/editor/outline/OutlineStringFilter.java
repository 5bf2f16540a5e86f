/*
 * Keeps outline tree elements (functions, peripherals, peripheral families and pins) whose own
 * name, or the name of a related element, matches a case-insensitive wildcard pattern, and counts
 * the elements it accepts. setFilterString stores the pattern and resets the count. The viewer
 * then calls select for each element, and each accepting call adds one to the count. With a null
 * or empty pattern every element passes and nothing is counted.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor.outline;

import com.st.stellar.pinmap.gpio.gpioDsl.Pin;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlineFunction;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePeripheral;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePeripheralFamily;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePin;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;

import java.util.List;
import java.util.Locale;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This class is responsible for filtering pin outline list 
 */
public class OutlineStringFilter extends ViewerFilter {


	String patternString="";
	/**
	 * Grows by one on every select call that returns true, so it counts accepting calls rather
	 * than distinct elements.
	 */
	int filteredItemsCount=0;

	
	/**
	 * The count stays zero until the viewer runs select again under the new pattern.
	 */
	public void setFilterString(String pattern) {
		patternString=pattern;
		filteredItemsCount=0;
	}


	public int getFilteredItemsCount() {
		return filteredItemsCount;
	}
	
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (patternString!=null && !patternString.isEmpty()) {
			// A function passes on its own name or on any of its pins' names, and the loop stops
			// at the first hit.
			if(element instanceof OutlineFunction) {
				OutlineFunction function = (OutlineFunction)element;
				List<OutlinePin> pins=function.getPinsList();
				boolean valid = wildcardMatch(function.getName());
				for(int j=0;j<pins.size() && !valid;j++) {
					OutlinePin pin = pins.get(j);
					valid |= wildcardMatch( pin.getPin().getName());
				}
				if (valid) filteredItemsCount++;
				return valid;
			} else
				if(element instanceof OutlinePeripheral) {
					OutlinePeripheral peripheral = (OutlinePeripheral)element;
					boolean valid = wildcardMatch(peripheral.getName());
					List<OutlineFunction> functions=peripheral.getFunctionsList();
					for(OutlineFunction f : functions) {
						valid |= wildcardMatch(f.getName());
					}
					if (valid) filteredItemsCount++;
					return valid;
				} else
					if(element instanceof OutlinePeripheralFamily) {
						OutlinePeripheralFamily fam = (OutlinePeripheralFamily)element;
						boolean valid = wildcardMatch(fam.getName());
						List<OutlinePeripheral> peripherals=fam.getPeripheralList();
						for(OutlinePeripheral p : peripherals) {
							valid |= wildcardMatch(p.getName());
							List<OutlineFunction> functions=p.getFunctionsList();
							for(OutlineFunction f : functions) {
								valid |= wildcardMatch(f.getName());
							}
						}
						if (valid) filteredItemsCount++;
						return valid;
					} else
						if(element instanceof OutlinePin) {
							OutlinePin op = (OutlinePin) element;
							Pin pin = op.getPin();
							// The pad name is lowercased and one leading "p" is removed, so "pa3"
							// is tested as "a3".
							String pad_label=GpioCfgHelper.instance.getPadName(pin).toLowerCase(Locale.ENGLISH).replaceFirst("^p", "");
							boolean valid = wildcardMatch(pad_label);
							
							// Parent, grandparent and great-grandparent names also count, so each
							// of these levels must be non-null.
							valid |= wildcardMatch( op.getParent().getName());
							valid |= wildcardMatch( op.getParent().getParent().getName());
							valid |= wildcardMatch( op.getParent().getParent().getParent().getName());
							if (valid) filteredItemsCount++;
							return valid;
						}
		}
		// Other element types, and every element when no pattern is set, pass without being
		// counted.
		return true;
	}

	private boolean  wildcardMatch(String text) {
		// Create pattern of the format "^stringtobesearched$" 
		String pattern = patternString.replaceAll("[^\\w*?]", "\\\\$0");
		// Adds "*" at both ends so the pattern acts as a substring search, because matches() must
		// cover the whole text: "a.1" ends as "^.*?a\.1.*?$" and so matches "pa.10".
		if (!pattern.startsWith("*")) {
			pattern="^*"+pattern;
		}
		if (!pattern.endsWith("*")) {
			pattern=pattern+"*";
		}
		if (!pattern.endsWith("$")) {
			pattern=pattern+"$";
		}			
		text=text.toLowerCase(Locale.ENGLISH);
		pattern=pattern.toLowerCase(Locale.ENGLISH);

		// A "?" becomes ".?", which matches zero or one character, and "*" becomes the lazy ".*?".
		pattern = pattern.replace("?", ".?");
		pattern = pattern.replace("*", ".*?");
		return text.matches(pattern);
	}
}
