/*
 * Builds the GLSP graph from the pin configuration in the model state and stores it back with
 * updateRoot. createGModel lays out the package node and the pin nodes around it. pinNode,
 * cssClass and label build each pin's node, its style and its text. Pin node ids come from the
 * model state's index, so the ids match those used by GpioCfgModelState.getModelElement.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.server.model;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.glsp.graph.GLabel;
import org.eclipse.glsp.graph.GNode;
import org.eclipse.glsp.graph.builder.impl.GGraphBuilder;
import org.eclipse.glsp.graph.builder.impl.GLabelBuilder;
import org.eclipse.glsp.graph.builder.impl.GNodeBuilder;
import org.eclipse.glsp.server.features.core.model.GModelFactory;

import com.google.inject.Inject;
import com.st.stellar.pinmap.gpio.gpioDsl.ConfigurablePin;
import com.st.stellar.pinmap.gpio.gpioDsl.Package;
import com.st.stellar.pinmap.gpio.gpioDsl.Pin;
import com.st.stellar.pinmap.gpioCfg.Board;
import com.st.stellar.pinmap.gpioCfg.PinSetting;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;

/**
 * The pin diagram: the package outline with its pins around it, counter-clockwise from the top of the left
 * side. A pin node carries the pin name (argument "name"), a label with the pin name and the assigned function,
 * and one CSS class: "configured", "board" (assigned by the board file), "free" or "notConfigurable".
 */
public class GpioCfgGModelFactory implements GModelFactory {

	/**
	 * Sizes and spacing in diagram units; the package node is offset by one pin width and one pin
	 * height so that the left and top pins fit beside it.
	 */
	static final double PIN_WIDTH = 120;
	static final double PIN_HEIGHT = 24;
	static final double GAP = 4;

	@Inject
	protected GpioCfgModelState modelState;

	@Override
	public void createGModel() {
		Package pack = GpioCfgHelper.instance.getPack(modelState.getPinConfiguration());
		Map<Pin, PinSetting> settings = GpioCfgHelper.getAllPinSettings(modelState.getPinConfiguration()).stream()
				.collect(Collectors.toMap(PinSetting::getPin, Function.identity(), (first, second) -> first));
		List<Pin> pins = pack.getPins();
		// Ceiling of a quarter of the pins: 10 pins give 3 per side, a package 372 wide (3 × 124)
		// and 84 high (3 × 28).
		int perSide = (pins.size() + 3) / 4;
		double width = perSide * (PIN_WIDTH + GAP);
		double height = perSide * (PIN_HEIGHT + GAP);
		GGraphBuilder graph = new GGraphBuilder().id("gpiocfg");
		graph.add(new GNodeBuilder().id("package").addCssClass("package").position(PIN_WIDTH, PIN_HEIGHT).size(width, height)
				.add(label("package_label", pack.getName())).build());
		for (int i = 0; i < pins.size(); i++) {
			int side = i / perSide;
			// On the left and right sides, pins step by pin height; on the bottom and top sides,
			// they step by pin width.
			double along = (i % perSide) * (side % 2 == 0 ? PIN_HEIGHT + GAP : PIN_WIDTH + GAP);
			// With 10 pins: pins 0–2 run down the left side at x 0, y 24/52/80. Pins 3–5 run right
			// along the bottom at y 108, x 120/244/368. Pins 6–8 go up the right side at x 492, y
			// 84/56/28. Pin 9 starts the top row at x 372, y 0.
			double x = side == 0 ? 0 : side == 1 ? PIN_WIDTH + along : side == 2 ? PIN_WIDTH + width : width - along;
			double y = side == 0 ? PIN_HEIGHT + along : side == 1 ? PIN_HEIGHT + height : side == 2 ? height - along : 0;
			graph.add(pinNode(pins.get(i), settings.get(pins.get(i)), x, y));
		}
		modelState.updateRoot(graph.build());
	}

	protected GNode pinNode(Pin pin, PinSetting setting, double x, double y) {
		String id = modelState.getIndex().indexEObject(pin);
		String text = setting == null || setting.getConfig() == null || setting.getConfig().getAlt() == null ? pin.getName() : pin.getName() + " " + setting.getConfig().getAlt().getName();
		return new GNodeBuilder().id(id).addCssClass(cssClass(pin, setting)).addArgument("name", pin.getName()).position(x, y)
				.size(PIN_WIDTH, PIN_HEIGHT).add(label(id + "_label", text)).build();
	}

	protected String cssClass(Pin pin, PinSetting setting) {
		if (setting != null) {
			// A setting's module sits either in the configuration or in its board, so the module's
			// container tells which file assigns the pin.
			return setting.eContainer().eContainer() instanceof Board ? "board" : "configured";
		}
		// A pin with no setting is "free" when at least one of its pin configurations is a
		// ConfigurablePin (one with a PAD).
		return pin.getPinConfigurations().stream().anyMatch(ConfigurablePin.class::isInstance) ? "free" : "notConfigurable";
	}

	protected GLabel label(String id, String text) {
		return new GLabelBuilder().id(id).text(text).position(4, 4).build();
	}
}
