/*
 * Registers with the Eclipse adapter mechanism as a source of content outline pages, but
 * getAdapter returns null on every path, after printing the requested type and the adaptable
 * object to standard output, so no outline page is ever supplied.
 */
package com.st.stellar.pinmap.glsp;

import com.st.stellar.pinmap.gpiocfg.glsp.editor.GpioCfgGLSPDiagramEditor;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class UIAdapterFactory implements IAdapterFactory {

	private Class[] adaptersList = { IContentOutlinePage.class};

	@SuppressWarnings("unchecked")
	public Object getAdapter(Object adaptableObject, @SuppressWarnings("rawtypes") Class adapterType) {
		System.out.println(adapterType.toString());
		System.out.println(adaptableObject.toString());
		
		if (adapterType.equals(IContentOutlinePage.class)) {
            if (adaptableObject instanceof GpioCfgGLSPDiagramEditor) {
            	// No outline page is provided for the diagram editor
            	return null;
            }
            // otherwise, give up
            return null;
		} else {
			return null;
		}
	}

	/**
	 * The platform reads this list to know which adapter types to request from this factory. It
	 * holds only IContentOutlinePage.
	 */
	public Class[] getAdapterList() {
		return adaptersList;
	}
}
