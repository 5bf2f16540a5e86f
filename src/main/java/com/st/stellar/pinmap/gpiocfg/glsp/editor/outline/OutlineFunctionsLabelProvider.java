/*
 * Supplies the text, icons, tooltips and styled text for the outline tree, whose nodes are
 * peripheral families, peripherals, functions and pins. Pin labels combine the decorator's verdict
 * with the helper's list of configured pads. When another function holds the same pad, the label
 * notes that function. getStyledText reuses getText and picks a styler from the decoration state
 * and from whether the pin setting sits under a board. The pin configuration is looked up lazily
 * through the editor's injector and then cached.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor.outline;

import com.google.inject.Inject;
import com.st.stellar.pinmap.gpio.gpioDsl.Configuration;
import com.st.stellar.pinmap.gpio.gpioDsl.Function;
import com.st.stellar.pinmap.gpioCfg.Board;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinSetting;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.Activator;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlineFunction;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePeripheral;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePeripheralFamily;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePin;
import com.st.stellar.pinmap.gpiocfg.glsp.server.model.GpioCfgModelState;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;
import com.st.stellar.pinmap.helpers.Pair;

import java.util.Iterator;
import java.util.List;

import org.eclipse.glsp.server.emf.EMFModelState;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;

public class OutlineFunctionsLabelProvider extends CellLabelProvider
		implements ILabelProvider, DelegatingStyledCellLabelProvider.IStyledLabelProvider {

	private final OutlineFunctionsDecorator decorator;
	private PinConfiguration pinConfiguration = null;

	/**
	 * The fonts and colours are static, so all instances and stylers share them; they are built
	 * once when the class loads, on the display current at that moment.
	 */
	private static Font font = new Font(Display.getCurrent(), new FontData("Arial", 10, SWT.BOLD));
	private static Font boardFont = new Font(Display.getCurrent(), new FontData("Arial", 10, SWT.NORMAL));
	private static Font boardBoldFont = new Font(Display.getCurrent(), new FontData("Arial", 10, SWT.BOLD));
	private static Color boardColor = new Color(231, 1, 126, 1);
	private static Font configFont = new Font(Display.getCurrent(), new FontData("Arial", 10, SWT.NORMAL));
	private static Font configBoldFont = new Font(Display.getCurrent(), new FontData("Arial", 10, SWT.BOLD));
	private static Color configColor = new Color(65, 161, 101, 1);

	/**
	 * Used for decorated elements that are not pins.
	 */
	private static StyledString.Styler boldStyler = new StyledString.Styler() {
		@Override
		public void applyStyles(TextStyle textStyle) {
			textStyle.font = font;
		}
	};

	/**
	 * Used for undecorated board pins whose label reports another function on the same pad.
	 */
	private static StyledString.Styler boardStyler = new StyledString.Styler() {
		@Override
		public void applyStyles(TextStyle textStyle) {
			textStyle.font = boardFont;
			textStyle.foreground = boardColor;
		}
	};

	private static StyledString.Styler configStyler = new StyledString.Styler() {
		@Override
		public void applyStyles(TextStyle textStyle) {
			textStyle.font = configFont;
			textStyle.foreground = configColor;
		}
	};

	/**
	 * Used for decorated pins whose setting belongs to a board; configBoldStyler is used for other
	 * decorated pins.
	 */
	private static StyledString.Styler boardBoldStyler = new StyledString.Styler() {

		@Override
		public void applyStyles(TextStyle textStyle) {
			textStyle.font = boardBoldFont;
			textStyle.foreground = boardColor;
		}
	};

	private static StyledString.Styler configBoldStyler = new StyledString.Styler() {

		@Override
		public void applyStyles(TextStyle textStyle) {
			textStyle.font = configBoldFont;
			textStyle.foreground = configColor;
		}
	};

	/**
	 * Overwritten with GpioCfgHelper.instance at the start of every getText call, so the injected
	 * value is not what getText uses.
	 */
	@Inject
	GpioCfgHelper helper;

	public OutlineFunctionsLabelProvider(OutlineFunctionsDecorator outlineDecorator) {
		this.decorator = outlineDecorator;
	}

	/**
	 * A NullPointerException anywhere in the editor, injector or state chain returns null and
	 * leaves the cache empty, so the next call tries again; once a value is found it is kept for
	 * the life of this provider.
	 */
	private PinConfiguration getPinConfiguration() {
		if (pinConfiguration == null) {
			try {
				GpioCfgModelState pincfgState = (GpioCfgModelState) decorator.getEditor().getInjector().getInstance(EMFModelState.class);
				pinConfiguration = pincfgState.getPinConfiguration();
				return pinConfiguration;
			} catch (NullPointerException e) {
				return null;
			}
		}
		return pinConfiguration;
	}

	@Override
	public String getText(Object element) {
		helper = GpioCfgHelper.instance;
		if (element instanceof OutlinePeripheralFamily) {
			OutlinePeripheralFamily fam = (OutlinePeripheralFamily) element;
			// The count suffix appears only for more than one peripheral, e.g. a family with 3
			// gives "NAME (3)" and a family with 1 gives just "NAME".
			int size = fam.getPeripheralList().size();
			if (size > 1) {
				return fam.getName() + " (" + size + ")";
			}
			return fam.getName();
		} else if (element instanceof OutlinePeripheral) {
			return ((OutlinePeripheral) element).getName();
		} else if (element instanceof OutlineFunction) {
			return ((OutlineFunction) element).getName();
		} else if (element instanceof OutlinePin) {

			// The decorator's first value picks between the "Assigned on" prefix and the pad-name
			// prefix below.
			Pair<Boolean, PinSetting> shouldDecorate = decorator.shouldDecorate(element);
			OutlinePin pin = (OutlinePin) element;
			String padName = helper.getPadName(pin.getPin());
			String fct = pin.getParent().getName();

			// Any configured pad whose label equals this pin's pad name but whose function differs
			// from this pin's parent function adds " assigned to OTHER"; the loop does not stop,
			// so the last such pad wins.
			List<Pair<Configuration, Function>> pads = helper.getConfiguredPADs(getPinConfiguration());
			String functionStr = "";
			for (Iterator<Pair<Configuration, Function>> iterator = pads.iterator(); iterator.hasNext();) {
				Pair<Configuration, Function> pair = iterator.next();
				Configuration pad = pair.getKey();
				String otherFct = pair.getValue().getName();
				if (pad.getLabel().equals(helper.getPadName(pin.getPin())) && !otherFct.equals(fct)) {
					functionStr = " assigned to " + otherFct;
				}
			}

			if (shouldDecorate.getKey()) {
				return "Assigned on " + pin.getName() + functionStr;
			} else {
				return padName + " on " + pin.getName() + functionStr;
			}

		} else {
			// Unknown elements get null, which getStyledText turns into an empty string.
			return null;
		}
	}

	@Override
	public Image getImage(Object element) {
		// Families and peripherals share the same peripheral icon.
		if (element instanceof OutlinePeripheralFamily) {
			return Activator.getDefault().getImage("image.peripheral");
		} else if (element instanceof OutlinePeripheral) {
			return Activator.getDefault().getImage("image.peripheral");
		} else if (element instanceof OutlineFunction) {
			return Activator.getDefault().getImage("image.functions");
		} else if (element instanceof OutlinePin) {
			return Activator.getDefault().getImage("image.pin");
		} else {
			return null;
		}
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
	}

	/**
	 * Returning false means no property change ever makes the viewer relabel an element.
	 */
	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	/**
	 * Left empty, so labels reach the viewer only through getText, getImage and getStyledText.
	 */
	@Override
	public void update(ViewerCell cell) {
	}

	@Override
	public String getToolTipText(Object element) {
		if (element instanceof OutlinePeripheralFamily) {
			return ((OutlinePeripheralFamily) element).getName();
		} else if (element instanceof OutlinePeripheral) {
			// Peripherals and functions show their descriptions, while families and pins show
			// their names; other elements fall back to the superclass.
			return ((OutlinePeripheral) element).getPeripheral().getDesc();
		} else if (element instanceof OutlineFunction) {
			return ((OutlineFunction) element).getFunction().getDesc();
		} else if (element instanceof OutlinePin) {
			return  ((OutlinePin) element).getName();
		} else {
			return super.getToolTipText(element);
		}
	}

	/**
	 * A setting counts as a board pin when its container's container is a Board; a null setting is
	 * not one.
	 */
	private boolean isBoardPin(PinSetting pin) {
		if (pin == null) {
			return false;
		}
		return pin.eContainer().eContainer() instanceof Board;
	}

	/**
	 * The chosen style always covers the whole string; elements that are not decorated and not
	 * reported as assigned elsewhere stay unstyled.
	 */
	@Override
	public StyledString getStyledText(Object element) {
		String txt = getText(element);
		StyledString sstr = new StyledString(txt == null ? "" : txt);
		Pair<Boolean, PinSetting> pair = decorator.shouldDecorate(element);
		if (pair.getKey()) {
			if (element instanceof OutlinePin) {
				OutlinePin pin = (OutlinePin) element;
				PinSetting ps = pin.getPinSetting();
				if (isBoardPin(ps)) {
					sstr.setStyle(0, sstr.length(), boardBoldStyler);
				} else {
					sstr.setStyle(0, sstr.length(), configBoldStyler);
				}
			} else {
				sstr.setStyle(0, sstr.length(), boldStyler);
			}
		} else {
			// Relies on the exact " assigned to " marker that getText appends, so changing that
			// text in one place requires changing it in the other.
			if (txt.contains(" assigned to ")) {
				if (element instanceof OutlinePin) {
					OutlinePin pin = (OutlinePin) element;
					PinSetting ps = pin.getPinSetting();
					if (isBoardPin(ps)) {
						sstr.setStyle(0, sstr.length(), boardStyler);
					} else {
						sstr.setStyle(0, sstr.length(), configStyler);
					}
				}
			}
		}
		return sstr;
	}

}
