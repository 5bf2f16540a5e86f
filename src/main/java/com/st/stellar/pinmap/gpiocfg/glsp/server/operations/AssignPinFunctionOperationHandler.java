/*
 * Handles the assignPinFunction operation. It wraps the change in a SourceModelCommand, so the
 * change runs when the command stack executes it. assign first strips the settings that would
 * clash. With a function, it builds a new setting and puts it into the module picked or made by
 * module.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.server.operations;

import java.util.Optional;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.glsp.server.operations.BasicOperationHandler;

import com.st.stellar.pinmap.gpio.gpioDsl.Function;
import com.st.stellar.pinmap.gpioCfg.Direction;
import com.st.stellar.pinmap.gpioCfg.GpioCfgFactory;
import com.st.stellar.pinmap.gpioCfg.Module;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinProperties;
import com.st.stellar.pinmap.gpioCfg.PinSetting;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;

/**
 * Replaces the pin's setting by one with the function, in the module of the function's peripheral family
 * (a new module if none); the setting that carried the function on another pin goes. A module left empty goes.
 */
public class AssignPinFunctionOperationHandler extends BasicOperationHandler<AssignPinFunctionOperation> {

	@Override
	public Optional<Command> createCommand(AssignPinFunctionOperation operation) {
		// The returned command does nothing by itself; assign runs only when the command is
		// executed.
		return Optional.of(new SourceModelCommand(getLabel(), () -> assign(operation)));
	}

	protected void assign(AssignPinFunctionOperation operation) {
		PinConfiguration cfg = operation.getPinConfiguration();
		// A FunctionRef's name is the Function it refers to; a null ref means the pin is only
		// cleared.
		Function function = operation.getFunction() == null ? null : operation.getFunction().getName();
		for (PinSetting setting : GpioCfgHelper.getAllPinSettings(cfg)) {
			// Board settings are removed too, since getAllPinSettings includes them. Removing
			// while looping is possible because the helper returns a new list.
			if (setting.getPin() == operation.getPin() || function != null && setting.getConfig() != null && setting.getConfig().getAlt() == function) {
				Module module = (Module) setting.eContainer();
				EcoreUtil.remove(setting);
				if (module.getPins().isEmpty()) {
					EcoreUtil.remove(module);
				}
			}
		}
		if (function == null) {
			return;
		}
		PinSetting setting = GpioCfgFactory.eINSTANCE.createPinSetting();
		setting.setName(operation.getPinName());
		setting.setPin(operation.getPin());
		PinProperties properties = GpioCfgFactory.eINSTANCE.createPinProperties();
		properties.setAlt(function);
		// Maps the device direction onto the configuration's Direction by name; a name with no
		// match falls back to INPUT_OUTPUT.
		Direction direction = Direction.getByName(operation.getDirection().getName());
		properties.setDirection(direction == null ? Direction.INPUT_OUTPUT : direction);
		setting.setConfig(properties);
		module(cfg, function.getPeripheralRef().getLabel()).getPins().add(setting);
	}

	protected Module module(PinConfiguration cfg, String family) {
		// Only the configuration's own modules are searched; a module is reused when one of its
		// settings has a function of the same peripheral label.
		for (Module module : GpioCfgHelper.getAllModules(cfg.getPinSetting())) {
			if (module.getPins().stream().anyMatch(it -> it.getConfig() != null && it.getConfig().getAlt() != null && family.equals(it.getConfig().getAlt().getPeripheralRef().getLabel()))) {
				return module;
			}
		}
		Module module = GpioCfgFactory.eINSTANCE.createModule();
		// Non-word characters become underscores, so a label "CAN-1" gives the module name
		// "CAN_1".
		module.setName(family.replaceAll("\\W", "_"));
		cfg.getPinSetting().add(module);
		return module;
	}
}
