package com.st.stellar.pinmap.gpiocfg.glsp.editor;

class GpioCfgGLSPDiagramEditorClosure4x2 implements Runnable {

   final GpioCfgGLSPDiagramEditor editor;
   private final ResourceDeltaVisitor visitor;

   GpioCfgGLSPDiagramEditorClosure4x2(final GpioCfgGLSPDiagramEditor editor, final ResourceDeltaVisitor visitor) {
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
