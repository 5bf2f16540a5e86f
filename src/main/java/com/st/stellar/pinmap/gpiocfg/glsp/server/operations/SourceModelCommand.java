package com.st.stellar.pinmap.gpiocfg.glsp.server.operations;

import org.eclipse.emf.common.command.AbstractCommand;

/** A change of the pin configuration; on the model state's command stack it makes the diagram dirty until saved. */
public class SourceModelCommand extends AbstractCommand {

	private final Runnable change;

	public SourceModelCommand(String label, Runnable change) {
		super(label);
		this.change = change;
	}

	@Override
	protected boolean prepare() {
		return true;
	}

	@Override
	public void execute() {
		change.run();
	}

	@Override
	public void redo() {
		execute();
	}

	@Override
	public boolean canUndo() {
		return false;
	}
}
