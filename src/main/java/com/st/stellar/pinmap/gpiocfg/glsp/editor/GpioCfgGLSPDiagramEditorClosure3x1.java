package com.st.stellar.pinmap.gpiocfg.glsp.editor;

class GpioCfgGLSPDiagramEditorClosure3x1 implements Runnable {

   final GpioCfgGLSPDiagramEditorClosure3 outer;

   GpioCfgGLSPDiagramEditorClosure3x1(final GpioCfgGLSPDiagramEditorClosure3 outer) {
      this.outer = outer;
   }

   @Override public void run() {
      outer.dispatching = false;
      outer.editor.updateProblemIndication();
   }
}
