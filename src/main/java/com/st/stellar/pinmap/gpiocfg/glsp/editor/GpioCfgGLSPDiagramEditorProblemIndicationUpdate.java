/*
 * Runnable built on the part listener: it first clears the listener's dispatching flag, then has
 * the diagram editor refresh its problem indication.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor;

class GpioCfgGLSPDiagramEditorProblemIndicationUpdate implements Runnable {

   final GpioCfgGLSPDiagramEditorPartListener partListener;

   GpioCfgGLSPDiagramEditorProblemIndicationUpdate(final GpioCfgGLSPDiagramEditorPartListener partListener) {
      this.partListener = partListener;
   }

   @Override public void run() {
      partListener.dispatching = false;
      partListener.editor.updateProblemIndication();
   }
}
