package com.st.stellar.pinmap.gpiocfg.glsp.server.operations;

import org.eclipse.glsp.server.operations.Operation;

/** Tells whether the pin menu of the diagram is open. */
public class PopupStateChangeOperation extends Operation {

	public static final String KIND = "popupStateChange";

	private final boolean open;

	/** For the action registry of the server, which reads the kind from an instance. */
	public PopupStateChangeOperation() {
		this(false);
	}

	public PopupStateChangeOperation(boolean open) {
		super(KIND);
		this.open = open;
	}

	public boolean isOpen() {
		return open;
	}
}
