/*
 * Supplies the GLSP server setup for the gpiocfg diagram editor inside the IDE.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import java.net.URL;

import org.eclipse.glsp.ide.editor.GLSPServerManager;
import org.eclipse.glsp.ide.editor.di.IdeServerModule;
import org.eclipse.glsp.server.di.ServerModule;

public class GpioCfgServerManager extends GLSPServerManager {

	   @Override
	   public ServerModule configureServerModule() {
	      // The IDE server module is given the gpiocfg diagram module.
	      return new IdeServerModule().configureDiagramModule(new GpioCfgEclipseDiagramModule());
	   }

	   @Override
	   public URL getResourceURL() {
	      // The "diagram" folder comes from this plugin's bundle, so the Activator must already be
	      // started.
	      return Activator.getDefault().getBundle().getResource("diagram");
	   }

	   @Override
	   public String getGlspId() {
	      // This id must match the id the editor uses for this server.
	      return "gpiocfg";
	   }
	}
