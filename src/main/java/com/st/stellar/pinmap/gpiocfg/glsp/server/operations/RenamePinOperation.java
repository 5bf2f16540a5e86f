package com.st.stellar.pinmap.gpiocfg.glsp.server.operations;

import org.eclipse.glsp.server.operations.Operation;

import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinSetting;

/** Gives a pin setting another name. */
public class RenamePinOperation extends Operation {

	public static final String KIND = "renamePin";

	private final PinConfiguration pinConfiguration;
	private final PinSetting pinSetting;
	private final String newName;

	/** For the action registry of the server, which reads the kind from an instance. */
	public RenamePinOperation() {
		this(null, null, null);
	}

	public RenamePinOperation(PinConfiguration pinConfiguration, PinSetting pinSetting, String newName) {
		super(KIND);
		this.pinConfiguration = pinConfiguration;
		this.pinSetting = pinSetting;
		this.newName = newName;
	}

	public PinConfiguration getPinConfiguration() {
		return pinConfiguration;
	}

	public PinSetting getPinSetting() {
		return pinSetting;
	}

	public String getNewName() {
		return newName;
	}
}
