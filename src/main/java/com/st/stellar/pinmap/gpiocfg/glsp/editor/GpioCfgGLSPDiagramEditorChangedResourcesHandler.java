/*
 * Adds the resources collected by a ResourceDeltaVisitor to the editor's changedResources and
 * calls handleActivate to process them, but only when that editor is the active editor of its
 * page.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor;

class GpioCfgGLSPDiagramEditorChangedResourcesHandler implements Runnable {

   final GpioCfgGLSPDiagramEditor editor;
   private final ResourceDeltaVisitor visitor;

   GpioCfgGLSPDiagramEditorChangedResourcesHandler(final GpioCfgGLSPDiagramEditor editor, final ResourceDeltaVisitor visitor) {
      this.editor = editor;
      this.visitor = visitor;
   }

   @Override
   public void run() {
      editor.changedResources.addAll(visitor.getChangedResources());
      if (editor.getSite().getPage().getActiveEditor() == editor) {
         editor.handleActivate();
      }
   }
}
