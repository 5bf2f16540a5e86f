package com.st.stellar.pinmap.gpiocfg.ui.editor;

import com.st.stellar.pinmap.gpioCfg.PinSetting;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.nodemodel.ILeafNode;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.ui.editor.XtextEditor;

/**
 * The text editor of the GPIO configuration language (configuration and board files).
 */
public class GpioCfgEditor extends XtextEditor {

	/**
	 * Returns the pin setting written at the given offset of the text, or null.
	 */
	public PinSetting getPinSettingNearby(XtextResource resource, int offset) {
		if (resource.getParseResult() == null) {
			return null;
		}
		ILeafNode leaf = NodeModelUtils.findLeafNodeAtOffset(resource.getParseResult().getRootNode(), offset);
		if (leaf == null) {
			return null;
		}
		EObject element = NodeModelUtils.findActualSemanticObjectFor(leaf);
		return EcoreUtil2.getContainerOfType(element, PinSetting.class);
	}
}
