package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import java.util.EventObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.ui.progress.UIJob;

class GpioCfgGLSPDiagramEditorClosure6x1 extends UIJob {
      final GpioCfgGLSPDiagramEditorClosure6 outer;
      private final EventObject event;
      
      GpioCfgGLSPDiagramEditorClosure6x1(final GpioCfgGLSPDiagramEditorClosure6 outer, String name, EventObject object) {
         super(name);
         this.outer = outer;
         this.event = object;
      }
      
      /**
       * Select the affected objects of the most recent command, if any.
       */
      @Override     public IStatus runInUIThread(IProgressMonitor monitor) {
         GpioCfgGLSPDiagramEditor._access$0(outer.editor,257);
         Command mostRecentCommand = ((CommandStack)event.getSource()).getMostRecentCommand();
         if (mostRecentCommand != null) {
            outer.editor.setSelectionToViewer(mostRecentCommand.getAffectedObjects());
         }
         return Status.OK_STATUS;
      }

     
   }
