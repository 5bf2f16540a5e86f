package com.st.stellar.pinmap.gpiocfg.glsp.editor.outline;

import com.st.stellar.pinmap.gpioCfg.PinSetting;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.GpioCfgGLSPDiagramEditor;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePin;
import com.st.stellar.pinmap.helpers.Pair;

import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;

/**
 * Tells which outline elements are assigned in the configuration (or its board);
 * the label provider shows them in bold.
 */
public class OutlineFunctionsDecorator extends LabelProvider implements ILabelDecorator {
	private final GpioCfgGLSPDiagramEditor editor;

	public OutlineFunctionsDecorator(TreeViewer viewer, GpioCfgGLSPDiagramEditor editor, OutlinePADsFilter padsFilter,
			OutlineStringFilter stringFilter) {
		this.editor = editor;
	}

	public GpioCfgGLSPDiagramEditor getEditor() {
		return editor;
	}

	/**
	 * A pin is assigned when its pin setting carries the pin's function; a function, peripheral or
	 * family when one of its pins is. The value is the pin setting that assigns it.
	 */
	public Pair<Boolean, PinSetting> shouldDecorate(Object element) {
		if (element instanceof OutlinePin) {
			OutlinePin pin = (OutlinePin) element;
			PinSetting ps = pin.getPinSetting();
			if (ps != null && ps.getConfig() != null && ps.getConfig().getAlt() != null
					&& pin.getParent().getName().equals(ps.getConfig().getAlt().getName())) {
				return new Pair<>(true, ps);
			}
			return new Pair<>(false, null);
		}
		for (Object child : new OutlineFunctionsContentProvider(editor).getChildren(element)) {
			Pair<Boolean, PinSetting> decorate = shouldDecorate(child);
			if (decorate.getKey()) {
				return decorate;
			}
		}
		return new Pair<>(false, null);
	}

	@Override
	public Image decorateImage(Image image, Object element) {
		return null;
	}

	@Override
	public String decorateText(String text, Object element) {
		return null;
	}
}
