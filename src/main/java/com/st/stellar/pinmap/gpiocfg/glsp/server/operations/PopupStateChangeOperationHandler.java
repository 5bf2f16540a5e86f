package com.st.stellar.pinmap.gpiocfg.glsp.server.operations;

import java.util.Optional;

import org.eclipse.emf.common.command.Command;
import org.eclipse.glsp.server.operations.BasicOperationHandler;

/** Records in the model state (property "popupOpen") whether the pin menu is open; the model does not change. */
public class PopupStateChangeOperationHandler extends BasicOperationHandler<PopupStateChangeOperation> {

	public static final String POPUP_OPEN = "popupOpen";

	@Override
	public Optional<Command> createCommand(PopupStateChangeOperation operation) {
		modelState.setProperty(POPUP_OPEN, operation.isOpen());
		return doNothing();
	}
}
