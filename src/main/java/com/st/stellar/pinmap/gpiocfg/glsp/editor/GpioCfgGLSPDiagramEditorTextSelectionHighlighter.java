/*
 * Runs as a unit of work on an Xtext resource. It asks the text editor for the pin setting near
 * the selection offset and, when one is found, highlights that pin in the diagram editor. The
 * resource is returned unchanged.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import com.st.stellar.pinmap.gpioCfg.PinSetting;
import com.st.stellar.pinmap.gpiocfg.ui.editor.GpioCfgEditor;

import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.util.concurrent.IUnitOfWork;

class GpioCfgGLSPDiagramEditorTextSelectionHighlighter implements IUnitOfWork<XtextResource, XtextResource> {

   final ISelection selection;
   final GpioCfgEditor editor;
   final GpioCfgGLSPDiagramEditor diagramEditor;

   GpioCfgGLSPDiagramEditorTextSelectionHighlighter(final GpioCfgGLSPDiagramEditor diagramEditor, final ISelection selection, final GpioCfgEditor editor) {
      this.diagramEditor = diagramEditor;
      this.selection = selection;
      this.editor = editor;
   }

   @Override
   public XtextResource exec(final XtextResource state) throws Exception {
      // The selection must be a TextSelection. Any other kind makes this cast throw out of exec.
      TextSelection ts = (TextSelection) selection;
      PinSetting config = editor.getPinSettingNearby(state, ts.getOffset());
      if (config != null) {
         diagramEditor.highlightSelectedPin(config);
      }
      return state;
   }
}
