/*
 * Stands in for org.eclipse.glsp.ide.editor.ui.GLSPDiagramComposite of the GLSP Eclipse integration (not served):
 * an editor's client session on the in-process GLSP server and the SWT Browser that shows its diagram.
 * The browser-side GLSP client is replaced by a plain renderer: the graphical model is drawn as SVG (element
 * bounds, label texts, CSS classes) and drawn again on SetModel/UpdateModel; CenterAction and FitToScreenAction
 * move the SVG view box; a mouse press on a node (either button) becomes the diagram selection. As in the GLSP
 * client, a node is drawn as a group of the CSS class "sprotty-node".
 */
package org.eclipse.glsp.ide.editor.ui;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.glsp.graph.GBoundsAware;
import org.eclipse.glsp.graph.GDimension;
import org.eclipse.glsp.graph.GLabel;
import org.eclipse.glsp.graph.GModelElement;
import org.eclipse.glsp.graph.GModelIndex;
import org.eclipse.glsp.graph.GModelRoot;
import org.eclipse.glsp.graph.GNode;
import org.eclipse.glsp.graph.GPoint;
import org.eclipse.glsp.ide.editor.GLSPServerManager;
import org.eclipse.glsp.ide.editor.utils.UIUtil;
import org.eclipse.glsp.server.actions.Action;
import org.eclipse.glsp.server.actions.ActionDispatcher;
import org.eclipse.glsp.server.actions.CenterAction;
import org.eclipse.glsp.server.actions.FitToScreenAction;
import org.eclipse.glsp.server.actions.SetDirtyStateAction;
import org.eclipse.glsp.server.features.core.model.RequestModelAction;
import org.eclipse.glsp.server.features.core.model.SetModelAction;
import org.eclipse.glsp.server.features.core.model.UpdateModelAction;
import org.eclipse.glsp.server.session.ClientSession;
import org.eclipse.glsp.server.utils.ClientOptionsUtil;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

import com.google.inject.Injector;

/**
 * Call createBrowser before connect, because connect writes the page into the browser and then
 * waits up to 60 seconds for the model request. Server actions reach receive on any thread and are
 * handed to process on the user interface thread. Drawing happens only once both the page load has
 * completed and a model root has arrived, so whichever of the two comes last triggers the first
 * render. A SetModel clears the view box, so the next render fits every top-level element with a
 * padding of 20, while an UpdateModel keeps the current view. A mouse press comes back through
 * glspSelect and is looked up in the model index to become the editor's selection.
 */
public class GLSPDiagramComposite {

	/** Kinds of the actions the server sends to this client. */
	static final List<String> CLIENT_ACTION_KINDS = List.of(SetModelAction.KIND, UpdateModelAction.KIND,
			CenterAction.KIND, FitToScreenAction.KIND, SetDirtyStateAction.KIND, "status",
			"message", "setMarkers", "startProgress", "updateProgress", "endProgress");

	private static final String STYLE = "html,body,#diagram{margin:0;width:100%;height:100%;overflow:hidden;font:11px sans-serif}"
			+ "rect{fill:#f4f4f4;stroke:#666}text{dominant-baseline:hanging}"
			+ ".highlighted>rect{fill:#ffd84d}.selectedPAD>rect{fill:#7ec8ff;stroke:#0050a0;stroke-width:3}"
			+ ".selected>rect{stroke:#0050a0;stroke-width:2}";

	private static final String SCRIPT = "var selected=null;function glspMark(){document.querySelectorAll('.selected')"
			+ ".forEach(function(g){g.classList.remove('selected')});var g=selected&&document.querySelector('[data-id=\"'+selected+'\"]');"
			+ "if(g)g.classList.add('selected')}"
			+ "function glspRender(svg){document.getElementById('diagram').innerHTML=svg;glspMark()}"
			+ "function glspView(box){var s=document.querySelector('svg');if(s)s.setAttribute('viewBox',box)}"
			+ "document.addEventListener('mousedown',function(e){var g=e.target.closest('[data-id]');"
			+ "selected=g?g.getAttribute('data-id'):null;glspMark();if(window.glspFocus)glspFocus();glspSelect(selected)})";

	private static final AtomicInteger COUNT = new AtomicInteger();

	private final String clientId;
	private GLSPDiagramEditor editor;
	private GLSPServerManager serverManager;
	private ClientSession session;
	private Browser browser;
	private volatile ISelection selection = StructuredSelection.EMPTY;
	private GModelRoot root;
	/** The SVG view box: x, y, width, height. */
	private double[] view;
	private boolean pageLoaded;

	public GLSPDiagramComposite(String editorId) {
		clientId = editorId + "_" + COUNT.incrementAndGet();
	}

	public String getClientId() {
		return clientId;
	}

	public Browser getBrowser() {
		return browser;
	}

	/** The injector of the client session (null until the editor is connected). */
	public Injector getInjector() {
		return session == null ? null : session.getInjector();
	}

	public ISelection getSelection() {
		return selection;
	}

	public void setSelection(ISelection selection) {
		this.selection = selection;
	}

	public Map<String, IAction> getGlobalActions() {
		return Map.of();
	}

	void createBrowser(Composite parent, GLSPDiagramEditor editor) {
		this.editor = editor;
		browser = new Browser(parent, SWT.NONE);
		new BrowserFunction(browser, "glspSelect") {
			@Override
			public Object function(Object[] arguments) {
				select((String) arguments[0]);
				return null;
			}
		};
		browser.addProgressListener(ProgressListener.completedAdapter(event -> {
			pageLoaded = true;
			render();
		}));
	}

	/** Opens the client session, shows the page and loads the model of the file. */
	void connect(GLSPServerManager manager, String sourceUri) throws Exception {
		serverManager = manager;
		GLSPIdeEditorPlugin.getDefault().getGLSPEditorRegistry().register(this);
		session = manager.openSession(clientId, CLIENT_ACTION_KINDS);
		browser.setText("<!DOCTYPE html><html><head><meta charset='utf-8'><style>" + STYLE + stylesheet(manager.getResourceURL())
				+ "</style><script>" + SCRIPT + "</script></head><body><div id='diagram'></div></body></html>");
		send(new RequestModelAction(Map.of(ClientOptionsUtil.SOURCE_URI, sourceUri, ClientOptionsUtil.DIAGRAM_TYPE,
				manager.getGlspId()))).get(60, TimeUnit.SECONDS);
	}

	private static String stylesheet(URL folder) {
		if (folder == null) {
			return "";
		}
		try (InputStream in = new URL(folder.toString().replaceFirst("/?$", "/diagram.css")).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception noStylesheet) {
			return "";
		}
	}

	CompletableFuture<Void> send(Action action) {
		return getInjector().getInstance(ActionDispatcher.class).dispatch(action);
	}

	/** Takes an action the server sends to this client (on any thread). */
	public void receive(Action action) {
		UIUtil.asyncExec(() -> {
			if (!browser.isDisposed()) {
				process(action);
			}
		});
	}

	/** Handles an action sent by the server, in the user interface thread. */
	protected void process(Action action) {
		if (action instanceof SetModelAction) {
			root = ((SetModelAction) action).getNewRoot();
			view = null;
			render();
		} else if (action instanceof UpdateModelAction) {
			root = ((UpdateModelAction) action).getNewRoot();
			render();
		} else if (action instanceof CenterAction) {
			double[] box = bounds(((CenterAction) action).getElementIds());
			if (box != null && view != null) {
				view = new double[] { (box[0] + box[2] - view[2]) / 2, (box[1] + box[3] - view[3]) / 2, view[2], view[3] };
				showView();
			}
		} else if (action instanceof FitToScreenAction) {
			FitToScreenAction fit = (FitToScreenAction) action;
			fit(fit.getElementIds(), fit.getPadding().orElse(0.0), fit.getMaxZoom().orElse(Double.MAX_VALUE));
			showView();
		} else if (action instanceof SetDirtyStateAction) {
			editor.setDirty(((SetDirtyStateAction) action).isDirty());
		}
	}

	private void select(String id) {
		GModelElement element = id == null || root == null ? null : GModelIndex.get(root).get(id).orElse(null);
		editor.setSelection(element == null ? StructuredSelection.EMPTY : new StructuredSelection(element));
	}

	private void render() {
		if (!pageLoaded || root == null) {
			return;
		}
		if (view == null) {
			fit(List.of(), 20, Double.MAX_VALUE);
		}
		StringBuilder svg = new StringBuilder("<svg xmlns='http://www.w3.org/2000/svg' width='100%' height='100%'>");
		root.getChildren().forEach(child -> draw(svg, child));
		browser.execute("glspRender('" + svg.append("</svg>").toString().replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "") + "')");
		showView();
	}

	private static void draw(StringBuilder svg, GModelElement element) {
		if (!(element instanceof GBoundsAware)) {
			return;
		}
		GPoint position = ((GBoundsAware) element).getPosition();
		GDimension size = ((GBoundsAware) element).getSize();
		svg.append("<g transform='translate(").append(position == null ? 0 : position.getX()).append(',')
				.append(position == null ? 0 : position.getY()).append(")' class='").append(xml(element.getType())).append(' ')
				.append(xml(String.join(" ", element.getCssClasses())));
		if (element instanceof GNode) {
			svg.append(" sprotty-node' data-id='").append(xml(element.getId()));
		}
		svg.append("'>");
		if (element instanceof GLabel) {
			svg.append("<text>").append(xml(((GLabel) element).getText())).append("</text>");
		} else if (size != null) {
			svg.append("<rect width='").append(size.getWidth()).append("' height='").append(size.getHeight()).append("'/>");
		}
		element.getChildren().forEach(child -> draw(svg, child));
		svg.append("</g>");
	}

	private static String xml(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	/** Sets the view box on the elements (all when none is given), with a padding and a highest zoom. */
	private void fit(List<String> ids, double padding, double maxZoom) {
		double[] box = bounds(ids);
		if (box == null) {
			return;
		}
		double width = box[2] - box[0] + 2 * padding;
		double height = box[3] - box[1] + 2 * padding;
		Point area = browser.getSize();
		if (area.x > 0 && area.y > 0 && Math.min(area.x / width, area.y / height) > maxZoom) {
			width = area.x / maxZoom;
			height = area.y / maxZoom;
		}
		view = new double[] { (box[0] + box[2] - width) / 2, (box[1] + box[3] - height) / 2, width, height };
	}

	private void showView() {
		if (pageLoaded && view != null) {
			browser.execute("glspView('" + view[0] + " " + view[1] + " " + view[2] + " " + view[3] + "')");
		}
	}

	/** The bounds (x1, y1, x2, y2) of the elements in diagram coordinates, or null. */
	private double[] bounds(List<String> ids) {
		if (root == null) {
			return null;
		}
		List<GModelElement> elements = ids.isEmpty() ? root.getChildren() : new ArrayList<>(GModelIndex.get(root).getAll(ids));
		double[] box = null;
		for (GModelElement element : elements) {
			if (element instanceof GBoundsAware && ((GBoundsAware) element).getSize() != null) {
				double x = 0;
				double y = 0;
				for (GModelElement e = element; e instanceof GBoundsAware; e = e.getParent()) {
					GPoint position = ((GBoundsAware) e).getPosition();
					x += position == null ? 0 : position.getX();
					y += position == null ? 0 : position.getY();
				}
				GDimension size = ((GBoundsAware) element).getSize();
				box = box == null ? new double[] { x, y, x + size.getWidth(), y + size.getHeight() }
						: new double[] { Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x + size.getWidth()),
								Math.max(box[3], y + size.getHeight()) };
			}
		}
		return box;
	}

	void dispose() {
		GLSPIdeEditorPlugin.getDefault().getGLSPEditorRegistry().unregister(this);
		if (session != null) {
			serverManager.closeSession(clientId);
		}
	}
}
