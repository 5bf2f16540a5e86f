/*
 * Answers a rename operation with a command that sets the pin setting's name once it is executed.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.server.operations;

import java.util.Optional;

import org.eclipse.emf.common.command.Command;
import org.eclipse.glsp.server.operations.BasicOperationHandler;

public class RenamePinOperationHandler extends BasicOperationHandler<RenamePinOperation> {

	@Override
	public Optional<Command> createCommand(RenamePinOperation operation) {
		// Nothing changes here yet; SourceModelCommand cannot undo the rename.
		return Optional.of(new SourceModelCommand(getLabel(), () -> operation.getPinSetting().setName(operation.getNewName())));
	}
}
