/*
 * Stands in for org.eclipse.glsp.ide.editor.handlers.IdeActionHandler of the GLSP Eclipse integration (not served):
 * a command handler that runs with the context of the active part; a diagram editor keeps its client id
 * there under GLSPDiagramEditor.GLSP_CLIENT_ID.
 */
package org.eclipse.glsp.ide.editor.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public abstract class IdeActionHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		if (part != null) {
			execute(part.getSite().getService(IEclipseContext.class));
		}
		return null;
	}

	protected abstract void execute(IEclipseContext context);
}
