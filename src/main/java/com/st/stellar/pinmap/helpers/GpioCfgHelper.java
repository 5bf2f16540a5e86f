package com.st.stellar.pinmap.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.st.stellar.pinmap.gpio.gpioDsl.ConfigurablePin;
import com.st.stellar.pinmap.gpio.gpioDsl.Configuration;
import com.st.stellar.pinmap.gpio.gpioDsl.Family;
import com.st.stellar.pinmap.gpio.gpioDsl.Function;
import com.st.stellar.pinmap.gpio.gpioDsl.FunctionRef;
import com.st.stellar.pinmap.gpio.gpioDsl.Package;
import com.st.stellar.pinmap.gpio.gpioDsl.Peripheral;
import com.st.stellar.pinmap.gpio.gpioDsl.Pin;
import com.st.stellar.pinmap.gpioCfg.Module;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinSetting;

/**
 * Queries on a pin configuration and on the device description (family, package, PADs) it refers to.
 */
public class GpioCfgHelper {

	/**
	 * Shared instance for the non-static queries.
	 */
	public static final GpioCfgHelper instance = new GpioCfgHelper();

	/** The pin settings of the configuration's modules and of its board's modules. */
	public static List<PinSetting> getAllPinSettings(PinConfiguration cfg) {
		// A new list on each call. The configuration's settings come before the board's, and
		// GpioCfgGModelFactory relies on that order.
		List<PinSetting> settings = new ArrayList<>();
		for (Module module : getAllModules(cfg.getPinSetting())) {
			settings.addAll(module.getPins());
		}
		if (cfg.getBoard() != null) {
			for (Module module : getAllModules(cfg.getBoard().getPinSetting())) {
				settings.addAll(module.getPins());
			}
		}
		return settings;
	}

	/**
	 * Only Module entries are kept; other top-level settings are skipped.
	 */
	public static EList<Module> getAllModules(List<PinSetting> settings) {
		EList<Module> modules = new BasicEList<>();
		for (PinSetting setting : settings) {
			if (setting instanceof Module) {
				modules.add((Module) setting);
			}
		}
		return modules;
	}

	/** The package pins whose PAD can carry the function. */
	public static List<Pin> getPinsForFunction(List<PinSetting> settings, Function function) {
		Package pack = instance.getPack(settings);
		if (pack == null) {
			return new ArrayList<>();
		}
		// Functions are compared by identity, so the function must come from the same loaded
		// device description.
		return pack.getPins().stream().filter(pin -> pads(pin).flatMap(pad -> pad.getFunctions().stream()).anyMatch(ref -> ref.getName() == function)).toList();
	}

	/** The package of the configuration owning the settings (known even when no pin is assigned). */
	public Package getPack(List<PinSetting> settings) {
		// Works only on the live containment list of a PinConfiguration, which EMF lists expose as
		// a Setting. A copied list gives null.
		if (settings instanceof EStructuralFeature.Setting && ((EStructuralFeature.Setting) settings).getEObject() instanceof PinConfiguration) {
			return getPack((PinConfiguration) ((EStructuralFeature.Setting) settings).getEObject());
		}
		return null;
	}

	/** The package named by the configuration, linked in the device description it imports. */
	public Package getPack(PinConfiguration cfg) {
		Package pack = cfg.getPack();
		// An unresolved proxy, such as a device description that cannot be found, gives null like
		// a missing package.
		return pack == null || pack.eIsProxy() ? null : pack;
	}

	public Family getFamily(PinConfiguration cfg) {
		Package pack = getPack(cfg);
		// Requires the package to be contained in a Family; any other container throws
		// ClassCastException.
		return pack == null ? null : (Family) pack.eContainer();
	}

	/** The label of the pin's PAD (e.g. "PA[0]"), or the pin name for a pin without PAD. */
	public String getPadName(Pin pin) {
		// A pin with several PADs reports the first one.
		return pads(pin).map(Configuration::getLabel).findFirst().orElse(pin.getName());
	}

	public boolean isGPIO(Function function) {
		// Only the peripheral labelled exactly "GPIO" counts. A function without a peripheral is
		// not GPIO.
		return function.getPeripheralRef() != null && "GPIO".equals(function.getPeripheralRef().getLabel());
	}

	public Pin findPin(PinConfiguration cfg, String name) {
		Package pack = getPack(cfg);
		return pack == null ? null : pack.getPins().stream().filter(pin -> name.equals(pin.getName())).findFirst().orElse(null);
	}

	/** Each PAD in use with the function assigned to it. */
	public List<Pair<Configuration, Function>> getConfiguredPADs(PinConfiguration cfg) {
		List<Pair<Configuration, Function>> pads = new ArrayList<>();
		for (PinSetting setting : getAllPinSettings(cfg)) {
			if (setting.getConfig() != null && setting.getConfig().getAlt() != null) {
				// A pin with several PADs yields one pair per PAD. Settings without a function
				// yield none.
				pads(setting.getPin()).forEach(pad -> pads.add(new Pair<>(pad, setting.getConfig().getAlt())));
			}
		}
		return pads;
	}

	/** The functions of the peripheral that the package's PADs offer. */
	public List<Function> getFunctionForPeripheral(PinConfiguration cfg, Peripheral peripheral) {
		Package pack = getPack(cfg);
		if (pack == null) {
			return new ArrayList<>();
		}
		return pack.getPins().stream().flatMap(GpioCfgHelper::pads).flatMap(pad -> pad.getFunctions().stream()).map(FunctionRef::getName)
				.filter(function -> function.getPeripheralRef() == peripheral).distinct().toList();
	}

	private static Stream<Configuration> pads(Pin pin) {
		// Only ConfigurablePin configurations carry a PAD.
		return pin.getPinConfigurations().stream().filter(ConfigurablePin.class::isInstance).map(config -> ((ConfigurablePin) config).getRef());
	}
}
