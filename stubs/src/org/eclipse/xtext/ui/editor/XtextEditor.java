/*
 * Stands in for org.eclipse.xtext.ui.editor.XtextEditor of Xtext UI (not served at 2.36): a plain text editor on
 * the workspace file whose document parses its current text with the language that Xtext's
 * IResourceServiceProvider registry holds for the file extension.
 */
package org.eclipse.xtext.ui.editor;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.xtext.resource.IResourceServiceProvider;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.ui.editor.model.IXtextDocument;
import org.eclipse.xtext.util.concurrent.IUnitOfWork;

public class XtextEditor extends TextEditor {

	public XtextEditor() {
		setDocumentProvider(new FileDocumentProvider() {
			@Override
			protected IDocument createEmptyDocument() {
				return new XtextDocument();
			}

			@Override
			protected IDocument createDocument(Object element) throws CoreException {
				IDocument document = super.createDocument(element);
				if (element instanceof IFileEditorInput) {
					((XtextDocument) document).file = ((IFileEditorInput) element).getFile();
				}
				return document;
			}
		});
	}

	public IXtextDocument getDocument() {
		return (IXtextDocument) getDocumentProvider().getDocument(getEditorInput());
	}

	static class XtextDocument extends Document implements IXtextDocument {

		IFile file;

		/**
		 * Unlike Xtext, where readOnly runs the work on the document's own resource that is kept
		 * in step with its text, this stub parses the current text into a newly created resource
		 * on every call.
		 */
		@Override
		public <T> T readOnly(IUnitOfWork<T, XtextResource> work) {
			URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
			XtextResourceSet resourceSet = IResourceServiceProvider.Registry.INSTANCE.getResourceServiceProvider(uri)
					.get(XtextResourceSet.class);
			Resource resource = resourceSet.createResource(uri);
			try {
				resource.load(new ByteArrayInputStream(get().getBytes(file.getCharset())), resourceSet.getLoadOptions());
				return work.exec((XtextResource) resource);
			} catch (Exception e) {
				throw new WrappedException(e);
			}
		}

		@Override
		public <T> T getAdapter(Class<T> adapterType) {
			return adapterType.isInstance(file) ? adapterType.cast(file) : null;
		}
	}
}
