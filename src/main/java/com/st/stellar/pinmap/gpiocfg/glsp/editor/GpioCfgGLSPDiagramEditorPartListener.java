/*
 * Keeps the diagram editor wired to whichever part becomes active. Activating a content outline
 * view that shows this editor's outline page makes the editor the action bar contributor's active
 * editor and switches the current viewer to the outline viewer. Activating the editor itself calls
 * handleActivate. All other part events are only logged at debug level.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.contentoutline.ContentOutline;

class GpioCfgGLSPDiagramEditorPartListener implements IPartListener {
      
   final GpioCfgGLSPDiagramEditor editor;

   // Cleared once a pending problem indication update has run
   boolean dispatching;

    GpioCfgGLSPDiagramEditorPartListener(final GpioCfgGLSPDiagramEditor editor) {
      this.editor = editor;
   }
   
   @Override
   public void partActivated(IWorkbenchPart p) {
      GpioCfgGLSPDiagramEditor.LOGGER.debug(p.getSite().getId() + " opened");

      if (p instanceof ContentOutline) {
         // The page is compared by identity, so an outline view showing another editor's page is
         // ignored.
         if (((ContentOutline) p).getCurrentPage() == editor.contentOutlinePage) {
            editor.getActionBarContributor().setActiveEditor(editor);
            editor.setCurrentViewer(editor.contentOutlineViewer);
         }
      }
      else if (p == editor) {
         editor.handleActivate();
      }
   }
   
   @Override
   public void partBroughtToTop(IWorkbenchPart p) {
      GpioCfgGLSPDiagramEditor.LOGGER.debug(p.getSite().getId() + " brought to top");
   }

   @Override
   public void partClosed(IWorkbenchPart p) {
      GpioCfgGLSPDiagramEditor.LOGGER.debug(p.getSite().getId() + " closed");
   }

   @Override
   public void partDeactivated(IWorkbenchPart p) {
      GpioCfgGLSPDiagramEditor.LOGGER.debug(p.getSite().getId() + " deactivated");
   }

   @Override
   public void partOpened(IWorkbenchPart p) {
      GpioCfgGLSPDiagramEditor.LOGGER.debug(p.getSite().getId() + " opened");
   }

}
