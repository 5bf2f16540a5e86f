/*
 * Handles an SWT selection by dispatching an AssignPinFunctionOperation for the pin selected in
 * the diagram, with its last three arguments null. It reads the pin configuration from the model
 * state obtained through the editor's injector and resolves the selected pin setting and pin from
 * the editor selection. Once the operation completes, it empties the editor selection.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import com.st.stellar.pinmap.gpio.gpioDsl.Pin;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinSetting;
import com.st.stellar.pinmap.gpiocfg.glsp.server.model.GpioCfgModelState;
import com.st.stellar.pinmap.gpiocfg.glsp.server.operations.AssignPinFunctionOperation;

import java.util.Optional;

import org.eclipse.glsp.server.emf.EMFModelState;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class GpioCfgGLSPDiagramEditorNotUsedListener extends SelectionAdapter {

   final GpioCfgGLSPDiagramEditor editor;

   GpioCfgGLSPDiagramEditorNotUsedListener(final GpioCfgGLSPDiagramEditor editor) {
      this.editor = editor;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
	   EMFModelState state = editor.getInjector().getInstance(EMFModelState.class);
	   // The cast assumes the injector binds EMFModelState to a GpioCfgModelState instance.
	   GpioCfgModelState gpiocfgState = (GpioCfgModelState)state;
	   PinConfiguration pinConfiguration = gpiocfgState.getPinConfiguration();
	   ISelection selection = editor.getSelection();
         Optional<PinSetting> ps = editor.getSelectedPinSetting(selection);
         // Nothing is dispatched unless the selection yields both a pin setting and a non-null
         // pin.
         if (!ps.isEmpty()) {
		         Pin pin = editor.getSelectedPin(selection);
		         if (pin!=null) {
		        	 // thenRun empties the selection only after the dispatch future completes
		        	 // normally.
		        	 editor.dispatch(new AssignPinFunctionOperation(pinConfiguration,pin,null,null,null)).thenRun(() -> {
		     			editor.setSelection(StructuredSelection.EMPTY);
		     		});
		         }
         }
	}

}
