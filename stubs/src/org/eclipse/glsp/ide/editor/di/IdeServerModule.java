/*
 * Stands in for org.eclipse.glsp.ide.editor.di.IdeServerModule of the GLSP Eclipse integration (not served):
 * the served GLSP server module, used as it is for a server that runs inside the IDE.
 */
package org.eclipse.glsp.ide.editor.di;

import org.eclipse.glsp.server.di.ServerModule;

public class IdeServerModule extends ServerModule {
}
