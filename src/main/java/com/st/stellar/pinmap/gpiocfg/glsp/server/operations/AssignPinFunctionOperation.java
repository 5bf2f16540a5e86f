package com.st.stellar.pinmap.gpiocfg.glsp.server.operations;

import org.eclipse.glsp.server.operations.Operation;

import com.st.stellar.pinmap.gpio.gpioDsl.Direction;
import com.st.stellar.pinmap.gpio.gpioDsl.FunctionRef;
import com.st.stellar.pinmap.gpio.gpioDsl.Pin;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;

/** Assigns a function of the pin's PAD to the pin, under the setting name; no function: the pin is not used. */
public class AssignPinFunctionOperation extends Operation {

	public static final String KIND = "assignPinFunction";

	private final PinConfiguration pinConfiguration;
	private final Pin pin;
	private final FunctionRef function;
	private final Direction direction;
	private final String pinName;

	/** For the action registry of the server, which reads the kind from an instance. */
	public AssignPinFunctionOperation() {
		this(null, null, null, null, null);
	}

	public AssignPinFunctionOperation(PinConfiguration pinConfiguration, Pin pin, FunctionRef function, Direction direction, String pinName) {
		super(KIND);
		this.pinConfiguration = pinConfiguration;
		this.pin = pin;
		this.function = function;
		this.direction = direction;
		this.pinName = pinName;
	}

	public PinConfiguration getPinConfiguration() {
		return pinConfiguration;
	}

	public Pin getPin() {
		return pin;
	}

	public FunctionRef getFunction() {
		return function;
	}

	public Direction getDirection() {
		return direction;
	}

	public String getPinName() {
		return pinName;
	}
}
