/*
 * Supplies a four-level tree to a JFace viewer. The roots are the editor's categories for its
 * current pin configuration, and each level's children and parent come from the outline data
 * objects; pins are leaves. The viewer's input is not read. OutlineFunctionsDecorator also builds
 * one of these and recurses through getChildren to find an assigned pin below a family, peripheral
 * or function.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor.outline;

import com.st.stellar.pinmap.gpiocfg.glsp.editor.GpioCfgGLSPDiagramEditor;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlineFunction;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePeripheral;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePeripheralFamily;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePin;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Pin map tree of the editor's configuration: peripheral families > peripherals > functions > pins.
 * The input is the package of the configuration.
 */
public class OutlineFunctionsContentProvider implements ITreeContentProvider {
	private final GpioCfgGLSPDiagramEditor editor;

	public OutlineFunctionsContentProvider(GpioCfgGLSPDiagramEditor editor) {
		this.editor = editor;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The roots are computed anew from the editor on each call, so a refresh shows the
		// configuration as it is now.
		return editor.getCategories(editor.getPinConfiguration()).toArray();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof OutlinePeripheralFamily) {
			return ((OutlinePeripheralFamily) parentElement).getPeripheralList().toArray();
		} else if (parentElement instanceof OutlinePeripheral) {
			return ((OutlinePeripheral) parentElement).getFunctionsList().toArray();
		} else if (parentElement instanceof OutlineFunction) {
			return ((OutlineFunction) parentElement).getPinsList().toArray();
		}
		// Pins and any other object have no children.
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof OutlinePeripheral) {
			return ((OutlinePeripheral) element).getParent();
		} else if (element instanceof OutlineFunction) {
			return ((OutlineFunction) element).getParent();
		} else if (element instanceof OutlinePin) {
			return ((OutlinePin) element).getParent();
		}
		// Families are roots and have no parent; unknown objects also give null.
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Builds the whole child array to answer, so a function with no pins shows no expand
		// arrow.
		return getChildren(element).length > 0;
	}
}
