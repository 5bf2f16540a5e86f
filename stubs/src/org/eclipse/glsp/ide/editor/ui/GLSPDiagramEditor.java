/*
 * Stands in for org.eclipse.glsp.ide.editor.ui.GLSPDiagramEditor of the GLSP Eclipse integration (not served):
 * an editor on a workspace file whose diagram runs on the GLSP server of the server manager registered for the
 * editor (see GLSPIdeEditorPlugin). It is the selection provider of its site; the selection is the diagram's.
 * Its client id is kept in the part's context under GLSP_CLIENT_ID; the server's SetDirtyStateAction drives
 * isDirty() and doSave() sends a SaveModelAction.
 */
package org.eclipse.glsp.ide.editor.ui;

import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.glsp.ide.editor.utils.UIUtil;
import org.eclipse.glsp.server.actions.SaveModelAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public abstract class GLSPDiagramEditor extends EditorPart implements ISelectionProvider {

	public static final String GLSP_CLIENT_ID = "GLSP_CLIENT_ID";

	private final ListenerList<ISelectionChangedListener> selectionListeners = new ListenerList<>();

	/** Tells the selection listeners, in the user interface thread, about a change of the diagram selection. */
	protected ISelectionChangedListener selectionListener = event -> {
		for (ISelectionChangedListener listener : selectionListeners) {
			UIUtil.asyncExec(() -> listener.selectionChanged(event));
		}
	};

	private GLSPDiagramComposite diagram;
	private boolean dirty;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		site.setSelectionProvider(this);
	}

	@Override
	public void createPartControl(Composite parent) {
		diagram = createGLSPDiagramComposite();
		diagram.createBrowser(parent, this);
		installBrowserFunctions();
		getSite().getService(IEclipseContext.class).set(GLSP_CLIENT_ID, diagram.getClientId());
		IFile file = getEditorInput().getAdapter(IFile.class);
		try {
			diagram.connect(GLSPIdeEditorPlugin.getDefault().getServerManager(getEditorId()), "file://" + file.getLocation().toOSString());
		} catch (Exception e) {
			throw new IllegalStateException("Cannot open the diagram of " + file.getFullPath(), e);
		}
	}

	protected GLSPDiagramComposite createGLSPDiagramComposite() {
		return new GLSPDiagramComposite(getEditorId());
	}

	protected void installBrowserFunctions() {
		new BrowserKeyBindingForwarderInstaller(getSite()).install(diagram.getBrowser());
		new BrowserFocusControlInstaller().install(diagram.getBrowser());
	}

	public String getEditorId() {
		return getSite().getId();
	}

	public GLSPDiagramComposite getDiagram() {
		return diagram;
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.add(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.remove(listener);
	}

	@Override
	public ISelection getSelection() {
		return diagram == null ? StructuredSelection.EMPTY : diagram.getSelection();
	}

	/** Sets the diagram selection and tells the listeners; may be called from any thread. */
	@Override
	public void setSelection(ISelection selection) {
		diagram.setSelection(selection);
		selectionListener.selectionChanged(new SelectionChangedEvent(this, selection));
	}

	void setDirty(boolean dirty) {
		this.dirty = dirty;
		firePropertyChange(PROP_DIRTY);
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		try {
			diagram.send(new SaveModelAction()).get(60, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot save " + getEditorInput().getName(), e);
		}
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void setFocus() {
		diagram.getBrowser().setFocus();
	}

	@Override
	public void dispose() {
		if (diagram != null) {
			diagram.dispose();
		}
		super.dispose();
	}
}
