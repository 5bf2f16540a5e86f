/*
 * Runs on the UI thread after a command stack change. It fires a dirty-state property change on
 * the editor held by the given not-used listener. It then selects, in that editor's viewer, the
 * objects affected by the stack's most recent command.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import java.util.EventObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.progress.UIJob;

class GpioCfgGLSPDiagramEditorCommandSelectionJob extends UIJob {
      final GpioCfgGLSPDiagramEditorNotUsedListener notUsedListener;
      private final EventObject event;
      
      GpioCfgGLSPDiagramEditorCommandSelectionJob(final GpioCfgGLSPDiagramEditorNotUsedListener notUsedListener, String name, EventObject object) {
         super(name);
         this.notUsedListener = notUsedListener;
         this.event = object;
      }
      
      /**
       * Select the affected objects of the most recent command, if any.
       */
      @Override     public IStatus runInUIThread(IProgressMonitor monitor) {
         GpioCfgGLSPDiagramEditor.firePropertyChangeOf(notUsedListener.editor, IEditorPart.PROP_DIRTY);
         // The event source must be a CommandStack, or this cast throws. When there is no most
         // recent command, the current selection is left as it is.
         Command mostRecentCommand = ((CommandStack)event.getSource()).getMostRecentCommand();
         if (mostRecentCommand != null) {
            notUsedListener.editor.setSelectionToViewer(mostRecentCommand.getAffectedObjects());
         }
         return Status.OK_STATUS;
      }

     
   }
