/*
 * Stands in for org.eclipse.xtext.ui.editor.model.IXtextDocument of Xtext UI (not served at 2.36):
 * the document of an XtextEditor.
 */
package org.eclipse.xtext.ui.editor.model;

import org.eclipse.jface.text.IDocument;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.util.concurrent.IUnitOfWork;

public interface IXtextDocument extends IDocument {

	/** Runs the work on the current text, parsed with the language of the file. */
	<T> T readOnly(IUnitOfWork<T, XtextResource> work);

	/** The file of the document for IFile.class, else null. */
	<T> T getAdapter(Class<T> adapterType);
}
