/*
 * Follows selections in the workbench. A text selection in the configuration's text editor is
 * handed to a highlighter, together with the diagram editor and the text editor. The highlighter
 * runs on that editor's document under its read-only access.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import com.st.stellar.pinmap.gpiocfg.ui.editor.GpioCfgEditor;

import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

class GpioCfgGLSPDiagramEditorTextSelectionListener implements ISelectionListener {

   final GpioCfgGLSPDiagramEditor editor;

   GpioCfgGLSPDiagramEditorTextSelectionListener(final GpioCfgGLSPDiagramEditor editor) {
      this.editor = editor;
   }

   @Override
   public void selectionChanged(IWorkbenchPart part, ISelection selection) {
      // Any other part, and any selection in a GpioCfgEditor that is not a TextSelection, are
      // ignored.
      if (part instanceof GpioCfgEditor && selection instanceof TextSelection) {
         GpioCfgEditor textEditor = (GpioCfgEditor) part;
         textEditor.getDocument().readOnly(new GpioCfgGLSPDiagramEditorTextSelectionHighlighter(editor, selection, textEditor));
      }
   }
}
