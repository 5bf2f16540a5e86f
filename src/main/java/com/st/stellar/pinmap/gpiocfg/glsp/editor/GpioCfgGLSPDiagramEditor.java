/*
 * Eclipse editor that hosts a GLSP pin-map diagram in an embedded browser and ties it to an EMF
 * editing domain holding the gpio configuration model. When the browser's context menu opens on a
 * selected node, an SWT menu is rebuilt from that pin's configurations, with one radio item per
 * function grouped into direction submenus; choosing items dispatches assign, rename or
 * popup-state operations through the diagram composite. Selections passed to updateMicro are
 * applied after a 100 ms debounce by toggling the highlighted and selectedPAD CSS classes on
 * diagram nodes, sending an updated model and centering the view. A workspace resource listener, a
 * problem-indication adapter and handleActivate together reload changed files, close the editor
 * when its file is removed, and mirror EMF diagnostics into markers. Most diagram-facing methods
 * reach the model through the diagram's injector, so they only work once the composite exists.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import com.google.inject.Injector;
import com.st.stellar.pinmap.gpio.gpioDsl.ConfigurablePin;
import com.st.stellar.pinmap.gpio.gpioDsl.Configuration;
import com.st.stellar.pinmap.gpio.gpioDsl.Function;
import com.st.stellar.pinmap.gpio.gpioDsl.FunctionRef;
import com.st.stellar.pinmap.gpio.gpioDsl.Peripheral;
import com.st.stellar.pinmap.gpio.gpioDsl.Pin;
import com.st.stellar.pinmap.gpio.gpioDsl.PinConfig;
import com.st.stellar.pinmap.gpio.gpioDsl.SpecialPin;
import com.st.stellar.pinmap.gpio.gpioDsl.SystemFunctionPin;
import com.st.stellar.pinmap.gpio.gpioDsl.provider.GpioDslItemProviderAdapterFactory;
import com.st.stellar.pinmap.gpioCfg.Board;
import com.st.stellar.pinmap.gpioCfg.Direction;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinProperties;
import com.st.stellar.pinmap.gpioCfg.PinSetting;
import com.st.stellar.pinmap.gpioCfg.provider.GpioCfgItemProviderAdapterFactory;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.OutlinePinMapView;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlineFunction;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePeripheral;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePeripheralFamily;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePin;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.ui.BrowserContextMenuInstaller;
import com.st.stellar.pinmap.gpiocfg.glsp.server.model.GpioCfgModelState;
import com.st.stellar.pinmap.gpiocfg.glsp.server.operations.AssignPinFunctionOperation;
import com.st.stellar.pinmap.gpiocfg.glsp.server.operations.PopupStateChangeOperation;
import com.st.stellar.pinmap.gpiocfg.glsp.server.operations.RenamePinOperation;
import com.st.stellar.pinmap.gpiocfg.ui.editor.GpioCfgEditor;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;
import com.st.stellar.pinmap.validation.GpiocfgValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.common.command.CommandStackListener;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.ui.MarkerHelper;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.provider.EcoreItemProviderAdapterFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;
import org.eclipse.emf.edit.ui.action.EditingDomainActionBarContributor;
import org.eclipse.emf.edit.ui.util.EditUIMarkerHelper;
import org.eclipse.glsp.graph.GModelElement;
import org.eclipse.glsp.graph.GNode;
import org.eclipse.glsp.ide.editor.ui.BrowserKeyBindingForwarderInstaller;
import org.eclipse.glsp.ide.editor.ui.GLSPDiagramComposite;
import org.eclipse.glsp.ide.editor.ui.GLSPDiagramEditor;
import org.eclipse.glsp.ide.editor.utils.UIUtil;
import org.eclipse.glsp.server.actions.Action;
import org.eclipse.glsp.server.actions.CenterAction;
import org.eclipse.glsp.server.actions.FitToScreenAction;
import org.eclipse.glsp.server.emf.EMFModelState;
import org.eclipse.glsp.server.features.core.model.RequestModelAction;
import org.eclipse.glsp.server.features.core.model.UpdateModelAction;
import org.eclipse.glsp.server.model.GModelState;
import org.eclipse.glsp.server.utils.ClientOptionsUtil;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.xtext.nodemodel.INode;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.eclipse.xtext.resource.XtextResource;
import org.spiritconsorsium.xml.spiritmodel.Spirit.provider.SpiritItemProviderAdapterFactory;

/**
 * Implements IEditingDomainProvider by exposing the editingDomain built in the constructor; the
 * GLSP superclass owns the diagram composite, its browser and action dispatching, which this class
 * reaches through getDiagram.
 */
@SuppressWarnings("restriction")
public class GpioCfgGLSPDiagramEditor extends GLSPDiagramEditor implements IEditingDomainProvider {
	
	/**
	 * Shares the logger of the GLSPDiagramEditor class, so the DEBUG level set in the constructor
	 * also applies to that class's log output.
	 */
	static Logger LOGGER = LogManager.getLogger(GLSPDiagramEditor.class);

	/**
	 * Editor ids passed to showInXtextEditor: the first opens the editor's own configuration file,
	 * the second a board file resolved from the pin setting's board resource.
	 */
	static String CONFIG_EDITOR_ID = "com.st.stellar.pinmap.Gpiocfg";
	static String BOARD_EDITOR_ID = "com.st.stellar.pinmap.Gpiocfg.board";

	/**
	 * initializeEditingDomain runs here rather than in init so that the adapter factory and
	 * editing domain already exist when init attaches the problem adapter and loads the input
	 * resource.
	 */
	public GpioCfgGLSPDiagramEditor() {
		LOGGER.setLevel(Level.DEBUG);
		org.apache.log4j.Logger.getLogger(GLSPDiagramEditor.class).setLevel(Level.DEBUG);
		initializeEditingDomain();
	}

	/**
	 * Hold the items of the most recently built context menu; the build methods overwrite them on
	 * every rebuild, so they only ever refer to the menu currently shown.
	 */
	protected MenuItem menuItemNotUsed = null;
	protected MenuItem menuRenamePin = null;
	protected MenuItem menuItemShowInXtext = null;
	protected MenuItem menuItemNotConfigurable = null;
	protected MenuItem menuItemAlreadyConfigured = null;

	protected ComposedAdapterFactory adapterFactory;

	protected IContentOutlinePage contentOutlinePage;

	protected TreeViewer contentOutlineViewer;

	protected Viewer currentViewer;

	protected AdapterFactoryEditingDomain editingDomain;

	/**
	 * Selection is posted to the UI event queue so it runs after the command that produced the
	 * objects has finished; null or empty collections are ignored, and nothing happens while no
	 * current viewer is set.
	 */
	public void setSelectionToViewer(Collection<?> collection) {
		// Make sure it's okay.
		if (collection != null && !collection.isEmpty()) {
			Runnable runnable = new Runnable() {
				public void run() {
					// Try to select the items in the current content viewer of the editor.
					if (currentViewer != null) {
						currentViewer.setSelection(new StructuredSelection(collection.toArray()), true);
					}
				}
			};
			getSite().getShell().getDisplay().asyncExec(runnable);
		}
	}

	/**
	 * The composed factory tries its delegate factories in the order they are added, so the
	 * model-specific providers answer before the reflective one, which serves as the fallback for
	 * any other type.
	 */
	protected void initializeEditingDomain() {
		// Create an adapter factory that yields item providers.
		adapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);

		adapterFactory.addAdapterFactory(new ResourceItemProviderAdapterFactory());
		adapterFactory.addAdapterFactory(new GpioCfgItemProviderAdapterFactory());
		adapterFactory.addAdapterFactory(new GpioDslItemProviderAdapterFactory());
		adapterFactory.addAdapterFactory(new EcoreItemProviderAdapterFactory());
		adapterFactory.addAdapterFactory(new SpiritItemProviderAdapterFactory());
		adapterFactory.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());

		// Create the command stack that will notify this editor as commands are
		// executed.
		BasicCommandStack commandStack = new BasicCommandStack();

		// Add a listener to set the most recent command's affected objects to be the
		// selection of the viewer with focus.
		commandStack.addCommandStackListener(new CommandStackListener() {
			// Command stack events can arrive outside the UI thread, so the dirty-state
			// notification and the selection of the affected objects both run inside a UI job.
			public void commandStackChanged(final EventObject event) {
				new UIJob("setSelection") {
					public IStatus runInUIThread(IProgressMonitor monitor) {
						GpioCfgGLSPDiagramEditor.this.firePropertyChange(IEditorPart.PROP_DIRTY);

						// Try to select the affected objects.
						Command mostRecentCommand = ((CommandStack) event.getSource()).getMostRecentCommand();
						if (mostRecentCommand != null) {
							setSelectionToViewer(mostRecentCommand.getAffectedObjects());
						}
						return Status.OK_STATUS;
					}
				}.schedule();
			}
		});

		// Create the editing domain with a special command stack.
		editingDomain = new AdapterFactoryEditingDomain(adapterFactory, commandStack, new HashMap<Resource, Boolean>());
	}

	/**
	 * Turns the aggregated diagnostics into workspace problem markers in updateProblemIndication.
	 */
	protected MarkerHelper markerHelper = new EditUIMarkerHelper();

	protected ISelection editorSelection = StructuredSelection.EMPTY;

	/**
	 * Registered on the workbench page in init and removed again in dispose.
	 */
	protected IPartListener partListener = new GpioCfgGLSPDiagramEditorPartListener(this);

	protected ISelectionChangedListener selectionChangedListener;

	/**
	 * Registered as a post-selection listener on the workbench window in init and removed in
	 * dispose, so it receives workbench selections once they have settled.
	 */
	private ISelectionListener updateSelectionListener = new GpioCfgGLSPDiagramEditorTextSelectionListener(this);

	/**
	 * Order matters: super.init must run before the outline and listeners are set up, and the
	 * problem adapter is added to the resource set before getResource loads the file, so the load
	 * and any errors or warnings are reported through it. Only FileEditorInput inputs are loaded
	 * into the editing domain.
	 */
	@Override
	public void init(final IEditorSite site, final IEditorInput input) throws PartInitException {
		super.init(site, input);
		outline = new OutlinePinMapView(this);
		site.getPage().addPartListener(partListener);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListener, IResourceChangeEvent.POST_CHANGE);

		if (input instanceof FileEditorInput) {
			FileEditorInput fileinput = (FileEditorInput) input;
			URI uri = URI.createPlatformResourceURI(fileinput.getFile().getFullPath().toString(), true);
			editingDomain.getResourceSet().eAdapters().add(problemIndicationAdapter);
			editingDomain.getResourceSet().getResource(uri, true);
		}

		// refresh.enabled is the workspace's auto-refresh key; turning it on lets the workspace
		// notice file changes made outside Eclipse, which then reach resourceChangeListener as
		// deltas.
		Preferences preferences = ResourcesPlugin.getPlugin().getPluginPreferences();
		preferences.setValue("refresh.enabled", true);

		// While the editor is active, this context enables the key bindings declared for it.
		IContextService contextService = site.getService(IContextService.class);
		contextService.activateContext("com.st.stellar.pinmap.gpio.glsp.editor.context");

		getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(updateSelectionListener);
	}


	/**
	 * Last selection passed to setSelection, kept in step by the override below.
	 */
	ISelection currentSelection = StructuredSelection.EMPTY;

	/**
	 * Keys that no case of directionAsString(Integer) handles, so both map to DirectAnalog there;
	 * they give Direct_Analog functions their own input and output submenus apart from the real
	 * direction keys.
	 */
	static Integer DIRECT_ANALOG_I = 999;
	static Integer DIRECT_ANALOG_O = 998;

	/**
	 * Keys under which buildItem stores the FunctionRef and the direction on each function menu
	 * item.
	 */
	protected static final String KEY_PIN_MENU_DIRECTION = "pin.menu.direction";
	protected static final String KEY_PIN_MENU_FUNCTION = "pin.menu.function";

	/**
	 * Maps a direction key to the Activator image key for its submenu; a new map is built on every
	 * call, and keys without an entry, such as the Input or Output direction, give null.
	 */
	private Map<Integer, String> IMAGES() {
		HashMap<Integer, String> options = new HashMap<Integer, String>();
		
		options.put(com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_VALUE, "image.input");
		options.put(com.st.stellar.pinmap.gpio.gpioDsl.Direction.OUTPUT_VALUE, "image.output");
		options.put(com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_OUTPUT_VALUE, "image.inout");
		options.put(DIRECT_ANALOG_I, "image.input");
		options.put(DIRECT_ANALOG_O, "image.output");

		return options;
	}

	@Override
	public void setSelection(ISelection selection) {
		super.setSelection(selection);

		currentSelection = selection;
	}

	/**
	 * Notifies the inherited selectionListener first and then updates the editor selection, both
	 * with a single-element selection; a null object changes nothing.
	 */
	protected void fireSelection(Object selectedObject) {
		if (selectedObject != null) {
			StructuredSelection ss = new StructuredSelection(selectedObject);
			selectionListener.selectionChanged(new SelectionChangedEvent(this, ss));
			setSelection(ss);
		}
	}

	/**
	 * Problem indication is switched off early so that any updateProblemIndication runnable the
	 * adapter has already queued does nothing. The outline is disposed and nulled so getAdapter
	 * stops returning it.
	 */
	@Override
	public void dispose() {
		if (outline != null) {
			outline.dispose();
			outline = null;
		}
		getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(updateSelectionListener);
		// Stop problem indication updates if they were previously enabled
		updateProblemIndication = false;
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener);
		getSite().getPage().removePartListener(partListener);
		adapterFactory.dispose();

		if (getActionBarContributor().getActiveEditor() == this) {
			getActionBarContributor().setActiveEditor(null);
		}

		if (contentOutlinePage != null) {
			contentOutlinePage.dispose();
			contentOutlinePage = null;
		}

		super.dispose();
	}

	/**
	 * Replaces the superclass setup: key bindings are forwarded from the browser to the workbench
	 * site, focus handling and the browser context menu are installed, and the SWT menu is
	 * attached last.
	 */
	@Override
	protected void installBrowserFunctions() {
		new BrowserKeyBindingForwarderInstaller(this.getSite()).install(getBrowser());
		new GpioCfgBrowserFocusControlInstaller(this).install(getBrowser());
		new BrowserContextMenuInstaller().install(getBrowser());
		createBrowserMenu();
	}

	/**
	 * True while the menu created by createBrowserMenu exists and has not been disposed.
	 */
	protected boolean menuExist() {
		return menu != null && !menu.isDisposed();
	}

	protected Object contextMenu;
	private MenuManager menuManager = null;
	private Menu menu;
	/**
	 * Pending DebouncingJob, if any; updateMicro cancels it before scheduling the next one.
	 */
	private UIJob debouncingJob;
	/**
	 * Outline page created in init and handed out by getAdapter.
	 */
	private OutlinePinMapView outline;

	/**
	 * Registers a MenuManager with the site and installs one SWT menu on the browser, whose items
	 * are rebuilt from the current selection each time it opens.
	 */
	protected void createBrowserMenu() {
		LOGGER.setLevel(Level.DEBUG);	
		menuManager = new MenuManager();
		getSite().registerContextMenu(menuManager, getSite().getSelectionProvider());
		menu = new Menu(getBrowser());
		getBrowser().setMenu(menu);
		menu.addMenuListener(new MenuAdapter() {
			// Items are rebuilt only when the first selected element is a GNode; any other
			// selection leaves the menu empty. Old items are disposed first so items from earlier
			// openings never pile up, and the server is told a popup is open.
			public void menuShown(final MenuEvent e) {
				ISelection sel = getSite().getSelectionProvider().getSelection();
				if (IStructuredSelection.class.isInstance(sel)) {
					Object first = IStructuredSelection.class.cast(sel).getFirstElement();
					if (GNode.class.isInstance(first)) {
						if (menu.isDisposed()) {
							return;
						}
						for (MenuItem item : menu.getItems()) {
							item.dispose();
						}
						createMenuItems(menu);
						dispatch(new PopupStateChangeOperation(true));
						return;
					}
				}
				for (MenuItem item : menu.getItems()) {
					item.dispose();
				}
			}

			// Sent on every close, including closes of a menu that was shown empty and therefore
			// never sent the open state.
			public void menuHidden(final MenuEvent e) {
				dispatch(new PopupStateChangeOperation(false));
			}
		});

	}

	/**
	 * A selected pin with a pin setting gets the menu for its configured state; a pin without one
	 * gets the same menu with a null setting, which leaves Not used checked. A selection that
	 * resolves to no pin leaves the menu empty.
	 */
	protected void createMenuItems(final Menu menu) {
		ISelection selection = getSelection();

		Optional<PinSetting> ps = getSelectedPinSetting(selection);
		if (ps.isPresent()) {
			createMenuItems(menu, ps.get(), ps.get().getPin());
		} else {
			Pin pin = getSelectedPin(selection);
			if (pin != null)
				createMenuItems(menu, null, pin);
		}
	}

	/**
	 * Maps an integer direction value to a menu label; any value without a case, including
	 * DIRECT_ANALOG_I and DIRECT_ANALOG_O, yields DirectAnalog.
	 */
	public static String directionAsString(Integer direction) {
		String text = null;
		switch (direction) {
		case 0:
			text = "Input";
			break;
		case 1:
			text = "Output";
			break;
		case 2:
			text = "InputOutput";
			break;
		case 3:
			text = "Input or Output";
			break;
		case 4:
			text = "Input alternate";
			break;
		case 5:
			text = "Output alternate";
			break;
		case 6:
			text = "Power";
			break;
		case 7:
			text = "Ground";
			break;
		default:
			text = "DirectAnalog";
		}
		return text;
	}

	/**
	 * Overload for the gpioCfg Direction enum; only its three listed constants get a label, and
	 * any other constant returns null.
	 */
	public static String directionAsString(Direction direction) {
		String text = null;
		switch (direction) {
		case INPUT:
			text = "Input";
			break;
		case INPUT_OUTPUT:
			text = "InputOutput";
			break;
		case OUTPUT:
			text = "Output";
			break;
		default:
			break;
		}
		return text;
	}

	/**
	 * A setting belongs to a board when its container's container is a Board; a null setting
	 * counts as not a board pin. The setting needs two container levels, since a null first
	 * container makes the second eContainer call throw NullPointerException.
	 */
	public boolean isBoardPin(PinSetting pin) {
		if (pin == null) return false;	
		return pin.eContainer().eContainer() instanceof Board;
	}

	/**
	 * Board pins get only a header, Already configured and, for boards not loaded from a platform
	 * URI, show-in-editor and rename. Other pins get one section per PinConfig: special and
	 * system-function pins show a disabled header and Not configurable, while configurable pins
	 * are built in three passes: gather direction labels, create one submenu per label, then add a
	 * radio item per function under the fitting submenu. ps is null when the pin has no setting.
	 */
	protected void createMenuItems(final Menu menu, PinSetting ps, Pin pin) {
		ArrayList<MenuItem> configActions = new ArrayList<MenuItem>();

		MenuItem menuItem;
		if (isBoardPin(ps)) {
			buildAlreadyConfiguredMenu(menu, pin);
			Board board = (Board) ps.eContainer().eContainer();
			// Board files loaded through a platform URI cannot be opened in the text editor, so
			// show and rename are offered only for other URIs.
			if (! board.eResource().getURI().isPlatform()) {				
				buildShowInXtextEditorMenu(menu, BOARD_EDITOR_ID);
				buildRenamePinMenu(menu);	
			}
		} else {
			for (PinConfig reference : pin.getPinConfigurations()) {
				if (reference instanceof SpecialPin) {
					String pad = pin.getName();
					menuItem = new MenuItem(menu, SWT.CASCADE);
					menuItem.setText(pad);
					menuItem.setEnabled(false);
					menuItem = new MenuItem(menu, SWT.SEPARATOR);
					buildNotConfigurabeMenu(menu);
				} else if (reference instanceof SystemFunctionPin) {
					String pad = pin.getName();
					menuItem = new MenuItem(menu, SWT.CASCADE);
					menuItem.setText("PAD: " + pad);
					menuItem.setEnabled(false);
					menuItem = new MenuItem(menu, SWT.SEPARATOR);
					buildNotConfigurabeMenu(menu);
				} else if (reference instanceof ConfigurablePin) {
					ConfigurablePin config = (ConfigurablePin) reference;
					Configuration pad = config.getRef();
					Map<Integer, Menu> parentItems = new HashMap<Integer, Menu>();
					Map<Integer, String> labels = new HashMap<Integer, String>();

					menuItem = new MenuItem(menu, SWT.CASCADE);
					menuItem.setText(pad.getLabel() + " on " + pin.getName());
					menuItem.setEnabled(false);
					menuItem = new MenuItem(menu, SWT.SEPARATOR);

					// Counts the functions that carry an alt value; when none do, the pin gets Not
					// configurable instead of any direction submenus.
					int nbNonIntrinsics = 0;
					EList<FunctionRef> refs = config.getRef().getFunctions();
					// First pass, for example: a ref with an alt, direction INPUT_OR_OUTPUT and a
					// non-GPIO function adds the Input or Output label plus Input and Output, and
					// a ref without alt and direction OUTPUT adds InputOutput. Direct_Analog refs
					// with INPUT or OUTPUT get their submenu built right away under the special
					// keys.
					for (FunctionRef ref : refs) {
						com.st.stellar.pinmap.gpio.gpioDsl.Direction direction = ref.getDirection();
						if (ref.getAlt() != null) {
							if (ref.getAlt().equals("Direct_Analog")) {
								if (direction == com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT) {
									labels.put(DIRECT_ANALOG_I, "Direct_Analog");
									buildParentMenu(menu, parentItems, DIRECT_ANALOG_I, "Direct Analog");
								} else if (direction == com.st.stellar.pinmap.gpio.gpioDsl.Direction.OUTPUT) {
									labels.put(DIRECT_ANALOG_O, "Direct_Analog");
									buildParentMenu(menu, parentItems, DIRECT_ANALOG_O, "Direct Analog");
								}
							}
							nbNonIntrinsics++;
							// Labels are first-come: addIfMissing never replaces a label already
							// stored for a key.
							addIfMissing(direction.getValue(), labels);
							boolean gpio = GpioCfgHelper.instance.isGPIO(ref.getName());
							// A non-GPIO function usable in both directions also needs the plain
							// Input and Output submenus, where the third pass places it twice.
							if (gpio == false && direction == com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_OR_OUTPUT) {
								addIfMissing(com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_VALUE, labels);
								addIfMissing(com.st.stellar.pinmap.gpio.gpioDsl.Direction.OUTPUT_VALUE, labels);
							}

						} else {
							// Refs without an alt contribute the InputOutput submenu unless their
							// direction is INPUT.
							if (direction != com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT) {
								addIfMissing(com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_OUTPUT_VALUE, labels);
							}
						}
					}

					if (nbNonIntrinsics > 0) {
						// Submenus appear in the HashMap's key iteration order, not in the order
						// labels were added; keys already built, such as the Direct_Analog ones,
						// are skipped by buildParentMenu.
						Set<Integer> keys = labels.keySet();
						Iterator<Integer> it = keys.iterator();
						while (it.hasNext()) {
							Integer direction = it.next();
							String directionStr = labels.get(direction);
							buildParentMenu(menu, parentItems, direction, directionStr);
						}

						// Groups function names by their alt value in first-seen order;
						// selectIfNeeded tests a pin setting against the whole group that shares
						// the ref's alt.
						Map<String, List<Function>> alternateFunctions = new LinkedHashMap<>();
						for (FunctionRef daf : config.getRef().getFunctions()) {
							if (daf.getAlt() != null) {
								List<Function> af = alternateFunctions.get(daf.getAlt());
								if (af == null) {
									af = new ArrayList<Function>();
									alternateFunctions.put(daf.getAlt(), af);
								}
								af.add(daf.getName());
							}
						}

						// Third pass: GPIO functions go under Input or InputOutput, Direct_Analog
						// under its own input or output submenu, other alt functions under their
						// own direction and, when usable both ways, under both Input and Output.
						// Refs without alt go under their direction's submenu or, for GPIO
						// INPUT_OR_OUTPUT functions, under InputOutput.
						for (FunctionRef ref : config.getRef().getFunctions()) {
							Menu parent = null;
							com.st.stellar.pinmap.gpio.gpioDsl.Direction direction = ref.getDirection();
							if (ref.getAlt() != null) {
								boolean isGPIO = GpioCfgHelper.instance.isGPIO(ref.getName());
								if (isGPIO) {
									if (direction == com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT) {
										parent = parentItems.get(com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_VALUE);
										MenuItem item = buildItem(configActions, ps, pin, ref, parent, com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT);
										selectIfNeeded(ps, alternateFunctions.get(ref.getAlt()), item);
									} else if (direction == com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_OR_OUTPUT) {
										parent = parentItems.get(com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_OUTPUT_VALUE);
										MenuItem item = buildItem(configActions, ps, pin, ref, parent, com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_OUTPUT);
										selectIfNeeded(ps, alternateFunctions.get(ref.getAlt()), item);
									}
								} else {
									if (ref.getAlt().equals("Direct_Analog")) {
										if (direction == com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT) {
											parent = parentItems.get(DIRECT_ANALOG_I);
											if (parent != null) {
												MenuItem item = buildItem(configActions, ps, pin, ref, parent, direction);
												selectIfNeeded(ps, alternateFunctions.get(ref.getAlt()), item);
											}
										} else if (direction == com.st.stellar.pinmap.gpio.gpioDsl.Direction.OUTPUT) {
											parent = parentItems.get(DIRECT_ANALOG_O);
											if (parent != null) {
												MenuItem item = buildItem(configActions, ps, pin, ref, parent, direction);
												selectIfNeeded(ps, alternateFunctions.get(ref.getAlt()), item);
											}
										}
									} else {
										parent = parentItems.get(direction.getValue());
										if (parent != null) {
											MenuItem item = buildItem(configActions, ps, pin, ref, parent, direction);
											selectIfNeeded(ps, alternateFunctions.get(ref.getAlt()), item);
										}
										if (direction == com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_OR_OUTPUT) {
											parent = parentItems.get(com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_VALUE);
											// Skips the Input item when the same function is also
											// listed with an explicit INPUT direction, since that
											// ref gets its own Input item through the branches
											// above.
											if (!isInputOnly(ref, refs)) {
												MenuItem item = buildItem(configActions, ps, pin, ref, parent, com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT);
												selectIfNeeded(ps, alternateFunctions.get(ref.getAlt()), item);
											}
											parent = parentItems.get(com.st.stellar.pinmap.gpio.gpioDsl.Direction.OUTPUT_VALUE);
											MenuItem item = buildItem(configActions, ps, pin, ref, parent, com.st.stellar.pinmap.gpio.gpioDsl.Direction.OUTPUT);
											selectIfNeeded(ps, alternateFunctions.get(ref.getAlt()), item);
										}
									}
								}
							} else {
								parent = parentItems.get(direction.getValue());
								if (parent != null) {
									buildItem(configActions, ps, pin, ref, parent, ref.getDirection());
								} else {
									if (direction == com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_OR_OUTPUT) {
										boolean isGPIO = GpioCfgHelper.instance.isGPIO(ref.getName());
										if (isGPIO) {
											parent = parentItems.get(com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_OUTPUT_VALUE);
											buildItem(configActions, ps, pin, ref, parent, com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_OUTPUT);
										}
									}
								}
							}

						}

						// Not used is checked exactly when the pin has no setting; show and rename
						// need a setting, so they are only added when one exists.
						buildNotUsedMenu(menu);
						menuItemNotUsed.setSelection(ps == null);

						if (ps != null) {
							buildShowInXtextEditorMenu(menu, CONFIG_EDITOR_ID);
							buildRenamePinMenu(menu);
						}

					} else {
						buildNotConfigurabeMenu(menu);
					}
				}
			}
		}
	}

	/**
	 * Acts only when the pin setting has a configuration with an alt; the item is then checked if
	 * that alt is among the functions grouped under the ref's alt. Otherwise the item keeps
	 * whatever state buildItem gave it.
	 */
	private void selectIfNeeded(PinSetting ps, List<Function> functions, MenuItem menuItem) {
		if (ps != null && ps.getConfig() != null && ps.getConfig().getAlt() != null)
			menuItem.setSelection(functions.contains(ps.getConfig().getAlt()));
	}

	/**
	 * Board pins get a disabled pad header, a separator and an Already configured check item.
	 */
	private void buildAlreadyConfiguredMenu(Menu menu, Pin pin) {
		MenuItem menuItem;
		String pad = pin.getName();
		menuItem = new MenuItem(menu, SWT.CASCADE);
		menuItem.setText("PAD: " + pad);
		menuItem.setEnabled(false);
		menuItem = new MenuItem(menu, SWT.SEPARATOR);
		menuItemAlreadyConfigured = new MenuItem(menu, SWT.CHECK);
		menuItemAlreadyConfigured.setText("Already configured");
	}

	/**
	 * Stores the label for a direction only when its key is absent, so the first label put under a
	 * key wins.
	 */
	private void addIfMissing(int direction, Map<Integer, String> labels) {
		String directionStr = directionAsString(direction);
		if (labels.containsKey(direction) == false) {
			labels.put(direction, directionStr);
		}
	}

	private void buildNotConfigurabeMenu(final Menu menu) {
		menuItemNotConfigurable = new MenuItem(menu, SWT.CHECK);
		menuItemNotConfigurable.setText("Not configurable");
	}

	/**
	 * The separator is created first so it sits above the check item; the field ends up holding
	 * the check item, whose clicks go to GpioCfgGLSPDiagramEditorNotUsedListener.
	 */
	protected void buildNotUsedMenu(final Menu menu) {
		menuItemNotUsed = new MenuItem(menu, SWT.SEPARATOR);
		menuItemNotUsed = new MenuItem(menu, SWT.CHECK);
		menuItemNotUsed.setText("Not used");
		menuItemNotUsed.setImage(Activator.getDefault().getImage("image.notUsed"));
		menuItemNotUsed.addSelectionListener(new GpioCfgGLSPDiagramEditorNotUsedListener(this));

	}

	/**
	 * As with Not used, a separator is created above the push item and the field keeps the push
	 * item.
	 */
	protected void buildRenamePinMenu(final Menu menu) {
		menuRenamePin = new MenuItem(menu, SWT.SEPARATOR);
		menuRenamePin = new MenuItem(menu, SWT.PUSH);
		menuRenamePin.setText("Rename pin");
		menuRenamePin.setImage(Activator.getDefault().getImage("image.renamePin"));
		menuRenamePin.addSelectionListener(new SelectionAdapter() {

			// Renaming needs both a pin setting and its pin in the current selection; the dialog
			// starts with the setting's current name, and only an OK result dispatches the rename
			// against the model state's pin configuration.
			public void widgetSelected(SelectionEvent e) {
				GpioCfgModelState pincfgState = (GpioCfgModelState) getInjector().getInstance(EMFModelState.class);
				PinConfiguration pinCfg = pincfgState.getPinConfiguration();

				ISelection selection = getSelection();
				Optional<PinSetting> ps = getSelectedPinSetting(selection);
				if (!ps.isEmpty()) {
					Pin pin = getSelectedPin(selection);
					if (pin != null) {
						IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
						if (window != null) {
							IWorkbenchPage page = window.getActivePage();
							if (page != null) {
								// Takes the first child of the workbench window's shell as the
								// area to center on; the dialog's top-left corner, not its middle,
								// is placed at that area's center.
								Composite editorArea = (Composite) page.getWorkbenchWindow().getShell().getChildren()[0];
								Point center = getCenterCoordinates(editorArea);
								RenameDialog dialog = new RenameDialog(menu.getShell(), ps.get().getName());
								dialog.create();
								dialog.setTitle("Rename pin");
								Rectangle bounds = dialog.getShell().getBounds();
								dialog.getShell().setBounds(center.x, center.y, bounds.width, bounds.height);
								int result = dialog.open();
								if (result == Window.OK) {
									dispatch(new RenamePinOperation(pinCfg, ps.get(), dialog.getNewName()));								
								}
							}
						}
					}
				}
			}
		});
		menuRenamePin.setSelection(false);
	}
	
	/**
	 * Center in display coordinates: a composite at display position (100, 50) with size 800 by
	 * 600 gives (500, 350).
	 */
	private static Point getCenterCoordinates(Composite composite) {
        Point size = composite.getSize();
        Point location = composite.toDisplay(0, 0);
        int centerX = location.x + size.x / 2;
        int centerY = location.y + size.y / 2;
        return new Point(centerX, centerY);
    }

	/**
	 * The editorId captured here decides, in showInXtextEditor, whether the configuration file or
	 * the board file is opened.
	 */
	protected void buildShowInXtextEditorMenu(final Menu menu, String editorId) {
		menuItemShowInXtext = new MenuItem(menu, SWT.SEPARATOR);
		menuItemShowInXtext = new MenuItem(menu, SWT.CHECK);
		menuItemShowInXtext.setText("Show in Xtext editor");
		menuItemShowInXtext.setImage(Activator.getDefault().getImage("image.locate"));
		menuItemShowInXtext.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				ISelection selection = getSelection();
				Optional<PinSetting> ps = getSelectedPinSetting(selection);
				if (!ps.isEmpty()) {
					showInXtextEditor(ps.get(), editorId);
				}
			}
		});

	}

	/**
	 * Returns the last segment of the URI, such as the file name of a path URI, or null when the
	 * URI has no segments.
	 */
	private String fileName(URI uri) {
		int len = uri.segmentCount();
		if (len == 0) {
			return null;
		}
		return uri.segment(len - 1);
	}

	/**
	 * Only file URIs are resolved: the file is first mapped to a workspace file, and otherwise the
	 * first project whose location is a path prefix of the file is returned. Platform URIs,
	 * objects without a resource and files outside every project give null.
	 */
	private IProject getProject(EObject pinSetting) {
		Resource resource = pinSetting.eResource();
		if (resource != null) {
			URI uri = resource.getURI();
			if (uri.isFile()) {
				File file = new File(uri.toFileString());
				IResource iResource = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(file.getAbsolutePath()));
				if (iResource != null) {
					return iResource.getProject();
				} else {
					for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
						// Check if the file is located within the project's directory
						if (file.getAbsolutePath().startsWith(project.getLocation().toFile().getAbsolutePath())) {
							return project;
						}
					}
				}
			}
		}
		return null;
	}
	

	/**
	 * A dirty editor needs the user's agreement (button 0, Yes) to save first; a save sets a 2000
	 * ms delay before the job runs, otherwise it runs after 1 ms. The job opens or reuses the
	 * editor for the file and id, then moves its caret to the pin setting's text node, falling
	 * back to the pin's node and, if that offset lies outside the document, to a text search.
	 */
	public void showInXtextEditor(PinSetting pinSetting, String editorId) {

		boolean doit = true;
		boolean isDirty = isDirty();
		long delay = 1;
		if (isDirty) {

			String title = "Need to save";
			String options[] = { "Yes", "No" };
			String message = "Before showing this pin inside the textual editor we need to save the latest modifications... Do you aggree?";
			MessageDialog dialog = new MessageDialog(getSite().getShell(), title, null, message, MessageDialog.QUESTION, options, 0);
			// TODO: see if we can avoid magic numbers here
			int result = dialog.open();
			if (result != 0) {
				doit = false;
			}
		}

		if (doit) {
			if (isDirty) {
				doSave(new NullProgressMonitor());
				delay = 2000;
			}

			UIJob showPinJob = new UIJob("Show selected pin") {
				public IStatus runInUIThread(IProgressMonitor monitor) {
					try {
						IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
						
						IFile file = ((IFileEditorInput) getEditorInput()).getFile();
						// For the board editor the file to open is the board resource's file name
						// placed directly under the project location; getProject returns null for
						// a non-file URI.
						if (BOARD_EDITOR_ID.equals(editorId)) {	
							Board board = (Board) pinSetting.eContainer().eContainer();
							
							if (board.eResource().getURI().isPlatform()) {
								LOGGER.error("Cannot show file: " + board.eResource().getURI().toString());
							} else {
								IProject project = getProject(pinSetting);
								IPath base = project.getLocation();
								String filePath = base + File.separator + fileName(board.eResource().getURI());
								File f = new File(filePath);			
								IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
								file = root.getFileForLocation(new Path(f.getAbsolutePath()));		
							}
						}

						
						// MATCH_INPUT together with MATCH_ID reuses an open editor with the same
						// input and id instead of opening a second one.
						IEditorPart editor = page.openEditor(new FileEditorInput(file), editorId, true, IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
						ISelectionService selectionService = editor.getSite().getService(ISelectionService.class);

						// The opened editor must be a GpioCfgEditor; the cast fails for any other
						// editor type.
						GpioCfgEditor xtextEditor = (GpioCfgEditor) editor;

						if (selectionService != null) {

							INode node = NodeModelUtils.findActualNodeFor(pinSetting);
							int offset;
							if (node != null) {
								offset = node.getOffset();
								// A zero-length selection at the node offset just places the caret
								// there.
								TextSelection textSel = new TextSelection(xtextEditor.getDocument(), offset, 0);
								LOGGER.info("ok: " + textSel);
								editor.getSite().getSelectionProvider().setSelection(textSel);
							} else {
								LOGGER.error("Cannot find node for :" + pinSetting.getPin().getName());
								// we try to find the pin name, since we cannot find the node for
								// the PinSetting
								// indeed, maybe there is none
								node = NodeModelUtils.findActualNodeFor(pinSetting.getPin());
								if (node != null) {
									offset = node.getOffset();
									TextSelection textSel = new TextSelection(xtextEditor.getDocument(), offset, 0);
									// A negative start line means the pin's offset does not fall
									// inside this document, so the opened file's text is searched
									// instead.
									if (textSel.getStartLine() < 0) {
										IFile docFile = xtextEditor.getDocument().getAdapter(IFile.class);

										if (docFile != null) {
											try {
												InputStream inputStream = file.getContents();
												BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
												String line;
												int lineNumber = 1;
												int charPosition = -1;
												offset = 0;
												while ((line = reader.readLine()) != null) {

													// Check if the line contains the search string
													charPosition = line.indexOf("-> " + pinSetting.getPin().getName());

													if (charPosition != -1) {
														break;
													}
													// count the number of lines and characters
													offset += line.length() + TextUtilities.getDefaultLineDelimiter(xtextEditor.getDocument()).length();
													lineNumber++;
												}

												reader.close();
												inputStream.close();

												if (charPosition != -1) {
													LOGGER.info(pinSetting.getPin().getName() + " found at line " + lineNumber + ", position " + charPosition);
													offset += charPosition;
													textSel = new TextSelection(xtextEditor.getDocument(), offset, 0);
													LOGGER.info(textSel);
													editor.getSite().getSelectionProvider().setSelection(textSel);
												} else {
													LOGGER.error("String not found");
												}
											} catch (CoreException | IOException e) {
												e.printStackTrace();
											}
										}
									}
								} else {
									LOGGER.error("Cannot find node for :" + pinSetting.getPin().getName());
								}
							}
						}
					} catch (PartInitException e) {
						LOGGER.error(e.getMessage(), e);
					}
					return Status.OK_STATUS;
				}
			};
			showPinJob.schedule(delay);
		}
	}

	/**
	 * Resolves the editor's file in this editor's own resource set, loading it there when absent;
	 * a null editor, a non-file input or a resource that is not an XtextResource gives null.
	 */
	public XtextResource getXtextResourceFromEditor(GpioCfgEditor editor) {
		if (editor != null && editor.getEditorInput() instanceof FileEditorInput) {
			IFileEditorInput fileEditorInput = (FileEditorInput) editor.getEditorInput();
			IFile file = fileEditorInput.getFile();
			ResourceSet resourceSet = editingDomain.getResourceSet();

			Resource resource = resourceSet.getResource(URI.createPlatformResourceURI(file.getFullPath().toString(), true), true);

			if (resource instanceof XtextResource) {
				return (XtextResource) resource;
			}
		}
		return null;
	}

	/**
	 * True when the list holds an INPUT ref for the same Function as ref; the Function objects are
	 * compared with equals, not their string names.
	 */
	private boolean isInputOnly(FunctionRef ref, List<FunctionRef> refs) {
		for (FunctionRef function : refs) {
			if (function.getDirection() == com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT && function.getName().equals(ref.getName())) {
				return true;
			}
		}
		return false;
	}

	public static String REGEX_SYMBOL_NAME = "[a-zA-Z0-9_]+";

	/**
	 * Creates a radio item under parent labelled name or name (description), stores the ref and
	 * direction on it, and preselects it when the setting already uses this function in a
	 * compatible direction. The description must be non-null since it is trimmed before the empty
	 * check, and SWT needs a non-null parent.
	 */
	private MenuItem buildItem(ArrayList<MenuItem> items, PinSetting ps, Pin pin, FunctionRef function, Menu parent, com.st.stellar.pinmap.gpio.gpioDsl.Direction direction) {
		MenuItem menuItem;

		String name = function.getName().getName();
		String description = function.getName().getDesc().trim();
		menuItem = new MenuItem(parent, SWT.RADIO);
		items.add(menuItem);
		// Name handed to AssignPinFunctionOperation: a function named Foo gives PIN_Foo.
		String pinName = "PIN_" + function.getName().getName();

		String text = "";
		if (description.isEmpty()) {
			text = NLS.bind("{0}", name);
		} else {
			Object[] bindings = new String[] { name, description };
			text = NLS.bind("{0} ({1})", bindings);
		}
		menuItem.setText(text);
		menuItem.setEnabled(true);
		menuItem.setData(KEY_PIN_MENU_FUNCTION, function);
		menuItem.setData(KEY_PIN_MENU_DIRECTION, direction);

		menuItem.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// SWT also fires a selection event on the radio item being unchecked, so only the
				// newly checked item dispatches.
				boolean selection = ((MenuItem) e.getSource()).getSelection();
				if (!selection) {
					return;	
				}
				GpioCfgModelState gpiocfgState = (GpioCfgModelState) getInjector().getInstance(EMFModelState.class);
				PinConfiguration pinCfg = gpiocfgState.getPinConfiguration();
				// Finds the first setting anywhere in the configuration whose configured alt has
				// the same name as this function.
				Optional<PinSetting> alreadyDefinedPinSetting = GpioCfgHelper.getAllPinSettings(pinCfg).stream().filter(it -> it.getConfig() != null && it.getConfig().getAlt() != null && function.getName().getName().equals(it.getConfig().getAlt().getName())).findFirst();

				boolean doit = true;
				if (alreadyDefinedPinSetting.isPresent()) {
					Pin alreadyConfiguredPin = alreadyDefinedPinSetting.get().getPin();
					// Taking a function from another pin needs confirmation (button 0, Confirm);
					// choosing it again on the same pin does not.
					if (pin.equals(alreadyConfiguredPin) == false) {
						String title = "Function is already defined";
						String options[] = { "Confirm", "Cancel" };
						String message = NLS.bind("The function is already defined...\n\n" + "It will be removed from PAD ''{0}'' (pin ''{1}'')\n\n" + "Do you confirm ?", GpioCfgHelper.instance.getPadName(alreadyDefinedPinSetting.get().getPin()), alreadyDefinedPinSetting.get().getPin().getName());
						MessageDialog dialog = new MessageDialog(getSite().getShell(), title, null, message, MessageDialog.QUESTION, options, 0);
						// TODO: see if we can avoid magic numbers here
						int result = dialog.open();
						if (result != 0) {
							doit = false;
						}
					}
				}
				if (doit) {
					// The diagram selection is cleared once the assignment has completed.
					dispatch(new AssignPinFunctionOperation(pinCfg, pin, function, direction, pinName)).thenRun(() -> setSelection(StructuredSelection.EMPTY));
				}
			}
		});

		if (ps != null && ps.getConfig() != null) {
			PinProperties config = ps.getConfig();
			// check if the function and the direction are compatible with the
			// PinSetting ps
			if (function.getName().equals(config.getAlt()) && GpiocfgValidator.directionsAreCompatible(ps, direction, ps.getConfig().getDirection())) {
				menuItem.setSelection(true);
			}
		}
		return menuItem;
	}

	/**
	 * Creates at most one cascade submenu per direction key and records it in parentItems, which
	 * the later passes use to place items; the submenu image is looked up through IMAGES.
	 */
	private void buildParentMenu(final Menu menu, Map<Integer, Menu> parentItems, int direction, String directionStr) {
		if (parentItems.containsKey(direction) == false) {
			// direction 3 ("Input or Output") gets no submenu of its own
			if (direction != com.st.stellar.pinmap.gpio.gpioDsl.Direction.INPUT_OR_OUTPUT_VALUE) {
				Menu cascadeMenu = new Menu(menu.getParent(), SWT.DROP_DOWN);
				MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
				menuItem.setText(directionStr);
				menuItem.setImage(Activator.getDefault().getImage(IMAGES().get(direction)));
				menuItem.setMenu(cascadeMenu);
				parentItems.put(direction, cascadeMenu);
			}
		}
	}

	/**
	 * Expects a StructuredSelection of diagram elements, mapped to model objects through the model
	 * state index; elements with no model object are dropped. The pin of a selected PinSetting
	 * wins over a directly selected Pin, and null is returned when neither is selected.
	 */
	final Pin getSelectedPin(ISelection sel) {
		EMFModelState state = getInjector().getInstance(EMFModelState.class);

		StructuredSelection structuredSelection = (StructuredSelection) sel;
		Stream<GModelElement> selectedGModelElements = structuredSelection.toList().stream().filter(GModelElement.class::isInstance).map(GModelElement.class::cast);
		List<EObject> selectedPinConfigs = selectedGModelElements.map(state.getIndex()::getEObject).flatMap(Optional::stream).collect(Collectors.toList());

		Optional<PinSetting> pinSetting = selectedPinConfigs.stream().filter(PinSetting.class::isInstance).map(PinSetting.class::cast).findFirst();
		if (pinSetting.isEmpty()) {
			Optional<Pin> pin = selectedPinConfigs.stream().filter(Pin.class::isInstance).map(Pin.class::cast).findFirst();
			if (pin.isEmpty()) {
				return null;
			}
			return pin.get();
		}
		return pinSetting.get().getPin();
	}

	/**
	 * Only selected Pin objects count: the first one is compared by equals with the pin of every
	 * setting in the configuration, and the first match is returned. A selected PinSetting itself
	 * is not used, and no selected pin or no matching setting gives an empty Optional.
	 */
	final Optional<PinSetting> getSelectedPinSetting(ISelection sel) {
		EMFModelState state = getInjector().getInstance(EMFModelState.class);

		StructuredSelection structuredSelection = (StructuredSelection) sel;
		Stream<GModelElement> selectedGModelElements = structuredSelection.toList().stream().filter(GModelElement.class::isInstance).map(GModelElement.class::cast);
		List<EObject> selectedPinConfigs = selectedGModelElements.map(state.getIndex()::getEObject).flatMap(Optional::stream).collect(Collectors.toList());

		Stream<Pin> pinStream = selectedPinConfigs.stream().filter(Pin.class::isInstance).map(Pin.class::cast);
		List<Pin> selectedPins = pinStream.collect(Collectors.toList());

		GpioCfgModelState modelState = (GpioCfgModelState) state;

		PinConfiguration pinCfg = modelState.getPinConfiguration();
		List<PinSetting> configuredPins = GpioCfgHelper.getAllPinSettings(pinCfg);
		Optional<Pin> pin = selectedPins.stream().findFirst();
		if (pin.isPresent()) {
			return configuredPins.stream().filter(it -> it.getPin().equals(pin.get())).findFirst();
		}
		return Optional.empty();
	}

	/**
	 * The outline page is the OutlinePinMapView built in init, null after dispose; keys not
	 * handled here go to the superclass.
	 */
	@Override
	public Object getAdapter(@SuppressWarnings("rawtypes") Class key) {
		if (key.equals(IContentOutlinePage.class)) {
			return outline;
		} else if (key.equals(IGotoMarker.class)) {
			return key.cast(this);
		} else {
			return super.getAdapter(key);
		}
	}

	/**
	 * Assumes the site's contributor is an EditingDomainActionBarContributor; dispose calls this,
	 * so the cast must hold there too.
	 */
	public EditingDomainActionBarContributor getActionBarContributor() {
		return (EditingDomainActionBarContributor) super.getEditorSite().getActionBarContributor();
	}

	/**
	 * Moves the single selection listener from the old viewer to the new one and adopts the new
	 * viewer's selection; passing the current viewer again does nothing, and null clears the
	 * selection.
	 */
	public void setCurrentViewer(Viewer viewer) {
		// If it is changing...
		if (currentViewer != viewer) {
			if (selectionChangedListener == null) {
				// Create the listener on demand.
				selectionChangedListener = new ISelectionChangedListener() {
					// This just notifies those things that are affected by the selection.
					public void selectionChanged(SelectionChangedEvent selectionChangedEvent) {
						setSelection(selectionChangedEvent.getSelection());
					}
				};
			}

			// Stop listening to the old one.
			if (currentViewer != null) {
				currentViewer.removeSelectionChangedListener(selectionChangedListener);
			}

			// Start listening to the new one.
			if (viewer != null) {
				viewer.addSelectionChangedListener(selectionChangedListener);
			}

			// Remember it.
			currentViewer = viewer;

			// Set the editors selection based on the current viewer's selection.
			setSelection(currentViewer == null ? StructuredSelection.EMPTY : currentViewer.getSelection());
		}
	}


	/**
	 * Resources deleted from the workspace, filled on the UI thread by resourceChangeListener and
	 * checked in handleActivate.
	 */
	protected Collection<Resource> removedResources = new ArrayList<Resource>();

	/**
	 * Resources changed outside the editor, reloaded by handleChangedResources and cleared in
	 * handleActivate.
	 */
	protected Collection<Resource> changedResources = new ArrayList<Resource>();

	/**
	 * Resources written by doSave; handleActivate subtracts them from changedResources before
	 * reloading.
	 */
	protected Collection<Resource> savedResources = new ArrayList<Resource>();

	/**
	 * Current non-OK diagnostic per resource, in insertion order, aggregated by
	 * updateProblemIndication.
	 */
	protected Map<Resource, Diagnostic> resourceToDiagnosticMap = new LinkedHashMap<Resource, Diagnostic>();

	/**
	 * Gate for updateProblemIndication: switched off during reloads and on dispose.
	 */
	protected boolean updateProblemIndication = true;

	/**
	 * Severity is ERROR when the resource has errors and WARNING when it has only warnings, with
	 * the resource's detailed diagnostics merged in; the data object is the exception when given,
	 * otherwise the resource. An exception alone still yields ERROR, and no problems give
	 * OK_INSTANCE.
	 */
	public Diagnostic analyzeResourceProblems(Resource resource, Exception exception) {
		boolean hasErrors = !resource.getErrors().isEmpty();
		if (hasErrors || !resource.getWarnings().isEmpty()) {
			BasicDiagnostic basicDiagnostic = new BasicDiagnostic(hasErrors ? Diagnostic.ERROR : Diagnostic.WARNING, "com.st.stellar.pinmap.glsp.editor", 0, NLS.bind("Problems encountered in file \"{0}\"", resource.getURI()), new Object[] { exception == null ? (Object) resource : exception });
			basicDiagnostic.merge(EcoreUtil.computeDiagnostic(resource, true));
			return basicDiagnostic;
		} else if (exception != null) {
			return new BasicDiagnostic(Diagnostic.ERROR, "com.st.stellar.pinmap.glsp.editor", 0, NLS.bind("Problems encountered in file \"{0}\"", resource.getURI()), new Object[] { exception });
		} else {
			return Diagnostic.OK_INSTANCE;
		}
	}

	/**
	 * Gathers every non-OK diagnostic under one OK root for the resource set; markers are
	 * refreshed only when the resource set already has markers, and a failed refresh is logged.
	 */
	protected void updateProblemIndication() {
		if (updateProblemIndication) {
			BasicDiagnostic diagnostic = new BasicDiagnostic(Diagnostic.OK, "com.st.stellar.pinmap.glsp.editor", 0, null, new Object[] { editingDomain.getResourceSet() });
			for (Diagnostic childDiagnostic : resourceToDiagnosticMap.values()) {
				if (childDiagnostic.getSeverity() != Diagnostic.OK) {
					diagnostic.add(childDiagnostic);
				}
			}

			if (markerHelper.hasMarkers(editingDomain.getResourceSet())) {
				try {
					markerHelper.updateMarkers(diagnostic);
				} catch (CoreException exception) {
					LOGGER.error(exception);
				}
			}
		}
	}


	/**
	 * Keeps resourceToDiagnosticMap current: load-state, error and warning changes on a resource
	 * recompute its diagnostic, and every other notification gets the standard content-adapter
	 * handling.
	 */
	protected EContentAdapter problemIndicationAdapter = new EContentAdapter() {

		// True while an update runnable is queued, so a burst of notifications queues only one.
		protected boolean dispatching;

		@Override
		public void notifyChanged(Notification notification) {
			if (notification.getNotifier() instanceof Resource) {
				switch (notification.getFeatureID(Resource.class)) {
				case Resource.RESOURCE__IS_LOADED:
				case Resource.RESOURCE__ERRORS:
				case Resource.RESOURCE__WARNINGS: {
					Resource resource = (Resource) notification.getNotifier();
					Diagnostic diagnostic = analyzeResourceProblems(resource, null);
					if (diagnostic.getSeverity() != Diagnostic.OK) {
						resourceToDiagnosticMap.put(resource, diagnostic);
					} else {
						resourceToDiagnosticMap.remove(resource);
					}

					dispatchUpdateProblemIndication();
					break;
				}
				}
			} else {
				super.notifyChanged(notification);
			}
		}

		protected void dispatchUpdateProblemIndication() {
			if (updateProblemIndication && !dispatching) {
				dispatching = true;
				getSite().getShell().getDisplay().asyncExec(new Runnable() {

					public void run() {
						dispatching = false;
						updateProblemIndication();
					}
				});
			}
		}

		// basicSetTarget skips the content adapter's walk into the resource's contents, so the
		// adapter stays on the resource set and its resources only.
		@Override
		protected void setTarget(Resource target) {
			basicSetTarget(target);
		}

		// A resource leaving the set also drops its diagnostic and triggers a refresh.
		@Override
		protected void unsetTarget(Resource target) {
			basicUnsetTarget(target);
			resourceToDiagnosticMap.remove(target);
			dispatchUpdateProblemIndication();
		}
	};


	/**
	 * Runs only when something changed and the editor is clean or the user agrees to discard. A
	 * dirty editor reloads every resource in the set; the command stack is flushed because its
	 * commands refer to objects that unloading replaces. Problem indication is paused during the
	 * reload, and load failures are kept as diagnostics unless one is already recorded.
	 */
	protected void handleChangedResources() {
		if (!changedResources.isEmpty() && (!isDirty() || handleDirtyConflict())) {
			ResourceSet resourceSet = editingDomain.getResourceSet();
			if (isDirty()) {
				changedResources.addAll(resourceSet.getResources());
			}
			editingDomain.getCommandStack().flush();

			updateProblemIndication = false;
			for (Resource resource : changedResources) {
				if (resource.isLoaded()) {
					resource.unload();
					try {
						resource.load(resourceSet.getLoadOptions());
					} catch (IOException exception) {
						if (!resourceToDiagnosticMap.containsKey(resource)) {
							resourceToDiagnosticMap.put(resource, analyzeResourceProblems(resource, exception));
						}
					}
				}
			}

			IFile file = ((IFileEditorInput) getEditorInput()).getFile();
			dispatch(new RequestModelAction(Map.of(ClientOptionsUtil.SOURCE_URI, "file://" + file.getLocation().toOSString(), ClientOptionsUtil.DIAGRAM_TYPE, "gpiocfg")));

			// After a reload the previous selection may point at unloaded objects, in which case
			// it is cleared.
			if (AdapterFactoryEditingDomain.isStale(editorSelection)) {
				setSelection(StructuredSelection.EMPTY);
			}

			updateProblemIndication = true;
			updateProblemIndication();
		}
	}

	/**
	 * Runs on whichever thread changed the workspace, so editor work is posted to the UI thread. A
	 * removal closes the editor without saving when it is clean; changes are handed to
	 * GpioCfgGLSPDiagramEditorChangedResourcesHandler.
	 */
	protected IResourceChangeListener resourceChangeListener = new IResourceChangeListener() {

		public void resourceChanged(IResourceChangeEvent event) {

			IResourceDelta delta = event.getDelta();
			try {
				final ResourceDeltaVisitor visitor = new ResourceDeltaVisitor(GpioCfgGLSPDiagramEditor.this);
				delta.accept(visitor);

				if (!visitor.getRemovedResources().isEmpty()) {
					getSite().getShell().getDisplay().asyncExec(new Runnable() {

						public void run() {
							removedResources.addAll(visitor.getRemovedResources());
							if (!isDirty()) {
								getSite().getPage().closeEditor(GpioCfgGLSPDiagramEditor.this, false);
							}
						}
					});
				}

				if (!visitor.getChangedResources().isEmpty()) {
					getSite().getShell().getDisplay().asyncExec(new GpioCfgGLSPDiagramEditorChangedResourcesHandler(GpioCfgGLSPDiagramEditor.this, visitor));
				}
			} catch (CoreException exception) {
				LOGGER.error(exception);
			}
		}
	};

	/**
	 * True when the user chooses to discard the editor's own changes.
	 */
	protected boolean handleDirtyConflict() {
		return MessageDialog.openQuestion(getSite().getShell(), "File Conflict", "There are unsaved changes that conflict with changes made outside the editor.  Do you wish to discard this editor's changes?");
	}

	/**
	 * Clears the read-only cache and reselects; then, if files were removed, closes when the user
	 * agrees to discard or else drops all pending lists, and otherwise reloads the changed
	 * resources other than those this editor saved itself.
	 */
	protected void handleActivate() {
		if (editingDomain.getResourceToReadOnlyMap() != null) {
			editingDomain.getResourceToReadOnlyMap().clear();
			setSelection(getSelection());
		}

		if (!removedResources.isEmpty()) {
			if (handleDirtyConflict()) {
				getSite().getPage().closeEditor(GpioCfgGLSPDiagramEditor.this, false);
			} else {
				removedResources.clear();
				changedResources.clear();
				savedResources.clear();
			}
		} else if (!changedResources.isEmpty()) {
			changedResources.removeAll(savedResources);
			handleChangedResources();
			changedResources.clear();
			savedResources.clear();
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// savedResources lists the set's resources only while the save runs and is emptied again
		// afterwards.
		savedResources.addAll(editingDomain.getResourceSet().getResources());
		super.doSave(monitor);
		try {
			// the diagram writes the file directly: the workspace sees this save now, not as a later outside change
			((IFileEditorInput) getEditorInput()).getFile().refreshLocal(IResource.DEPTH_ZERO, monitor);
		} catch (CoreException e) {
			LOGGER.error(e);
		}
		savedResources.clear();
	}

	/**
	 * Exposes the protected firePropertyChange to other classes of this package.
	 */
	static void firePropertyChangeOf(GpioCfgGLSPDiagramEditor editor, int propertyId) {
		editor.firePropertyChange(propertyId);
	}

	public EditingDomain getEditingDomain() {
		return editingDomain;
	}

	/**
	 * UI job applying one updateMicro selection: it resets and reapplies the CSS classes, sends
	 * the updated model, and only when some node matched chains centering and then fitting on
	 * those ids, each dispatch waiting for the previous one.
	 */
	class DebouncingJob extends UIJob {
		private Object sel;
		private boolean padSelection;

		DebouncingJob(Object sel, boolean padSelection){
			super("debouncing");
			this.sel = sel;
			this.padSelection = padSelection;
		}

		public IStatus runInUIThread(IProgressMonitor monitor) {
			List<String> centerOn = new ArrayList<String>();
			updateMicro(sel, padSelection, true, centerOn);
			EMFModelState state = getInjector().getInstance(EMFModelState.class);
			if (centerOn.isEmpty()) {
				dispatch(new UpdateModelAction(state.getRoot()));
			} else {
				dispatch(new UpdateModelAction(state.getRoot())).thenAccept(
						done -> dispatch(new CenterAction(centerOn, true, true)).thenAccept(
								centered -> dispatch(new FitToScreenAction("fit", centerOn,50.0,1.0,true))
						));
			}
			return Status.OK_STATUS;
		}
	}
	
	/**
	 * Each call cancels the pending job and schedules a new one 100 ms later, so calls closer
	 * together than that end in one update for the last selection.
	 */
	public void updateMicro(Object sel, boolean padSelection) {
		if (debouncingJob != null) {
			debouncingJob.cancel();
		}
		debouncingJob = new DebouncingJob(sel, padSelection);
		debouncingJob.schedule(100);
	}

	/**
	 * A StructuredSelection is applied element by element with resetting off, so the highlights of
	 * all its elements accumulate after one reset, and matched node ids are appended to centerOn.
	 * Pins are matched through their settings and then by node name; functions, peripherals and
	 * families highlight every indexed pin whose configurable functions refer to them.
	 */
	public void updateMicro(Object sel, boolean padSelection, boolean resetHighlightStates, List<String> centerOn) {

		if (resetHighlightStates) {
			resetHighlightedStates();
		}
		EMFModelState state = getInjector().getInstance(EMFModelState.class);
		GpioCfgModelState gpiocfgState = (GpioCfgModelState) state;

		if (sel instanceof StructuredSelection) {
			StructuredSelection ss = (StructuredSelection) sel;
			for (Object selected : ss.toList()) {
				updateMicro(selected, padSelection, false, centerOn);
			}
		} else if (sel instanceof ResetSelection) {
			// a reset selection highlights nothing
		} else {

			// Every id in the model index; the function and peripheral branches scan these for
			// pins.
			Set<String> toDeselect = state.getIndex().allIds();
			

			if (sel instanceof OutlinePin) {
				OutlinePin outlinepin = (OutlinePin) sel;
				Pin pin = outlinepin.getPin();
				String id = gpiocfgState.getIndex().indexEObject(pin);
				String pinName = pin.getName();
				// Settings are matched by pin name rather than by object identity.
				boolean found = false;
				List<PinSetting> allPins =  GpioCfgHelper.getAllPinSettings(getPinConfiguration());
				for (PinSetting ps : allPins) {
					if (ps.getPin().getName() != null && ps.getPin().getName().equals(pinName)) {
						found = true;
						pin = ps.getPin();
						id = gpiocfgState.getIndex().indexEObject(pin);
						Optional<GModelElement> elt2 = gpiocfgState.getIndex().get(id);
						if (elt2.isPresent() ) {	
							centerOn.add(id);
							if (padSelection) {
								selectedPad(elt2.get());
							} else {
								highlightPad(elt2.get());
							}
						} else {
							LOGGER.error("UpdateMicro: Element with ID " + id + " not found");
							// we may have a XtextPinSetting instead
							// find the Pin with the name
							Set<String> allIds = state.getIndex().allIds();
							Optional<GNode> elt = allIds.stream().map(it -> gpiocfgState.getIndex().get(it)).flatMap(Optional::stream).filter(GNode.class::isInstance).map(GNode.class::cast)
									.filter(n -> {
										if (n.getArgs() != null && n.getArgs().get("name") != null) {
											return n.getArgs().get("name").equals(pinName);
										} else {
											return false;
										}
									}).findFirst();
							if (elt.isPresent() ) {	
								centerOn.add(elt.get().getId());
								if (padSelection) {
									selectedPad(elt.get());
								} else {
									highlightPad(elt.get());
								}
							} else {
								LOGGER.error("UpdateMicro: Pin with name " + pin.getName() + " not found");
							}
							return;
						}
					}
				}
				// No setting uses this pin, so the node is found by its name argument alone.
				if (found == false) {				
					// find the Pin with the name
					Set<String> allIds = state.getIndex().allIds();
					Optional<GNode> elt = allIds.stream().map(it -> gpiocfgState.getIndex().get(it)).flatMap(Optional::stream).filter(GNode.class::isInstance).map(GNode.class::cast)
							.filter(n -> {
								if (n.getArgs() != null && n.getArgs().get("name") != null) {
									return n.getArgs().get("name").equals(pinName);
								} else {
									return false;
								}
							}).findFirst();
					if (elt.isPresent() ) {	
						centerOn.add(elt.get().getId());
						if (padSelection) {
							selectedPad(elt.get());
						} else {
							highlightPad(elt.get());
						}
					} else {
						LOGGER.error("UpdateMicro: Pin with name " + pin.getName() + " not found");
					}
				}
			} else if (sel instanceof OutlineFunction) {
				//TODO: we might have to make a difference between the three Directions here
				OutlineFunction of = (OutlineFunction) sel;
				Function function = of.getFunction();
				// For each indexed Pin, every configurable configuration whose function list
				// contains the selected Function highlights the node, so a pin matching through
				// several configurations adds its id to centerOn more than once.
				for (String id : toDeselect) {
					Optional<EObject> elt = gpiocfgState.getIndex().getEObject(id);
					if (elt.isPresent()) {
						if (Pin.class.isInstance(elt.get())) {
							Pin pin = (Pin) elt.get();
							List<ConfigurablePin> configurablePins = pin.getPinConfigurations().stream().filter(ConfigurablePin.class::isInstance)
									.map(ConfigurablePin.class::cast).collect(Collectors.toList());
							for (ConfigurablePin p : configurablePins) {
								List<Function> functions = p.getRef().getFunctions().stream().map(it -> it.getName()).collect(Collectors.toList());
								if (functions.contains(function)) {
									Optional<GModelElement> node = gpiocfgState.getIndex().get(id);
									if (node.isPresent()) {
										centerOn.add(id);
										highlightPad(node.get());
									}
								}
							}
						}
					}
				}
			} else if (sel instanceof OutlinePeripheral) {
				//TODO: we might have to make a difference between the three Directions here
				OutlinePeripheral op = (OutlinePeripheral) sel;
				Peripheral periph = op.getPeripheral();
				for (String id : toDeselect) {
					Optional<EObject> elt = gpiocfgState.getIndex().getEObject(id);
					if (elt.isPresent()) {
						if (Pin.class.isInstance(elt.get())) {
							Pin pin = (Pin) elt.get();
							List<ConfigurablePin> configurablePins = pin.getPinConfigurations().stream().filter(ConfigurablePin.class::isInstance)
									.map(ConfigurablePin.class::cast).collect(Collectors.toList());
							for (ConfigurablePin p : configurablePins) {
								// Compares the peripherals referenced by the pin's functions with
								// the selected peripheral.
								List<Peripheral> pinPeriphs = p.getRef().getFunctions().stream().map(it -> it.getName().getPeripheralRef()).collect(Collectors.toList());
								if (pinPeriphs.contains(periph)) {
									Optional<GModelElement> node = gpiocfgState.getIndex().get(id);
									if (node.isPresent()) {
										centerOn.add(id);
										highlightPad(node.get());
									}
								}
							}
						}
					}
				}
			} else if (sel instanceof OutlinePeripheralFamily) {
				//TODO: we might have to make a difference between the three Directions here
				OutlinePeripheralFamily fam = (OutlinePeripheralFamily) sel;
				// Runs the peripheral test once per peripheral of the family, scanning the whole
				// index each time.
				List<OutlinePeripheral> peripherals = fam.getPeripheralList();
				for (OutlinePeripheral periph : peripherals) {
					for (String id : toDeselect) {
						Optional<EObject> elt = gpiocfgState.getIndex().getEObject(id);
						if (elt.isPresent()) {
							if (Pin.class.isInstance(elt.get())) {
								Pin pin = (Pin) elt.get();
								List<ConfigurablePin> configurablePins = pin.getPinConfigurations().stream().filter(ConfigurablePin.class::isInstance)
										.map(ConfigurablePin.class::cast).collect(Collectors.toList());
								for (ConfigurablePin p : configurablePins) {
									List<Peripheral> pinPeriphs = p.getRef().getFunctions().stream().map(it -> it.getName().getPeripheralRef()).collect(Collectors.toList());
									if (pinPeriphs.contains(periph.getPeripheral())) {
										Optional<GModelElement> node = gpiocfgState.getIndex().get(id);
										if (node.isPresent()) {
											centerOn.add(id);
											highlightPad(node.get());
										}
									}
								}
							}
						}
					}
				}

			} 
		}
	}
	
	/**
	 * Reads the selection from the diagram; the menu and selection helpers resolve it through the
	 * model index.
	 */
	@Override
	public ISelection getSelection() {
		return getDiagram().getSelection();
	}

	/**
	 * Resolves each id in the index, drops ids without an element, and returns each element's
	 * container cast to GModelElement.
	 */
	protected List<GModelElement> toGModelElementsLabel(List<String> ids, GModelState modelState) {
		return ids.stream().map(modelState.getIndex()::get).flatMap(Optional::stream).collect(Collectors.toList()).stream().map(it -> (GModelElement) it.eContainer()).collect(Collectors.toList());
	}
	
	public Object getCurrentFamily() {
		GpioCfgModelState gpiocfgState = (GpioCfgModelState) getInjector().getInstance(EMFModelState.class);
		PinConfiguration pinCfg = gpiocfgState.getPinConfiguration();
		Board board = pinCfg.getBoard();
		return null;
	}

	/**
	 * The model state bound in the diagram's injector must be a GpioCfgModelState for this cast to
	 * hold.
	 */
	public PinConfiguration getPinConfiguration() {
		GpioCfgModelState gpiocfgState = (GpioCfgModelState) getInjector().getInstance(EMFModelState.class);
		return gpiocfgState.getPinConfiguration();
	}

	/**
	 * Strips highlighted and selectedPAD from every GNode in the index; the diagram shows the
	 * change only after the next UpdateModelAction.
	 */
	private void resetHighlightedStates() {
		EMFModelState state = getInjector().getInstance(EMFModelState.class);
		Set<String> toDeselect = state.getIndex().allIds();
		toDeselect.stream().map(it -> state.getIndex().get(it)).flatMap(Optional::stream).filter(GNode.class::isInstance).map(GNode.class::cast).forEach(it -> {
			it.getCssClasses().remove("highlighted");
			it.getCssClasses().remove("selectedPAD");
		});
	}

	/**
	 * Resets all highlights, then marks the pin found by name in the configuration as selected
	 * and, once the model state is initialized, sends the update and centers and fits on it. A
	 * setting without a pin, or a name the configuration does not know, leaves only the reset.
	 */
	protected void highlightSelectedPin(PinSetting ps) {
		resetHighlightedStates();
		if (ps.getPin() == null) {
			return;
		}

		GpioCfgHelper helper = GpioCfgHelper.instance;
		EMFModelState state = getInjector().getInstance(EMFModelState.class);
		GpioCfgModelState gpiocfgState = (GpioCfgModelState) state;
		PinConfiguration config = gpiocfgState.getPinConfiguration();

		Pin pin = helper.findPin(config, ps.getPin().getName());
		if (pin == null) {
			return;
		}
		String id = state.getIndex().indexEObject(pin);
		Optional<GModelElement> elt = state.getIndex().get(id);
		if (elt.isPresent()) {
			selectedPad(elt.get());
			List<String> centerOn = new ArrayList<>();
			centerOn.add(state.getIndex().indexEObject(pin));

			getModelStateOnceInitialized().thenAccept(
					modelState -> dispatch(new UpdateModelAction(state.getRoot())).thenAccept(
							done -> dispatch(new CenterAction(centerOn, true, true)).thenAccept(
									centered -> dispatch(new FitToScreenAction("fit", centerOn,50.0,1.0,true))
							)));
		} else {
			// The index may not contain the pin itself, so look it up
			// by name among the configured pin settings
			LOGGER.info("Cannot find graphical element for pin '" + ps.getPin().getName() + "'");
			Stream<Pin> pins = GpioCfgHelper.getAllPinSettings(config).stream().map(it -> it.getPin()).filter(i -> i.getName().equals(pin.getName() ));
			Optional<Pin> first = pins.findFirst();
			if (first.isPresent()) {
				Pin p  = first.get();
				Optional<GModelElement> pinElement = gpiocfgState.getModelElement(p);
				if (pinElement.isPresent()) {
					LOGGER.info("found: " + pinElement);
					selectedPad(pinElement.get());
					List<String> centerOn = new ArrayList<>();
					centerOn.add(pinElement.get().getId());

					getModelStateOnceInitialized().thenAccept(
							modelState -> dispatch(new UpdateModelAction(state.getRoot())).thenAccept(
									done -> dispatch(new CenterAction(centerOn, true, true)).thenAccept(
											centered -> dispatch(new FitToScreenAction("fit", centerOn,50.0,1.0,true))
									)));
				} else {
					LOGGER.error("Cannot find: " + p.getName()); 
				}
			}
		}
	}
	
	/**
	 * Static, so every instance of this editor shares it; it is the element selectedPad last
	 * marked with selectedPAD.
	 */
	static GModelElement lastSelectedPad = null;
	 
	/**
	 * Keeps selectedPAD on one element at a time: the previous pad loses it before the new one
	 * gains it.
	 */
	private void selectedPad(GModelElement elt) {
		if (lastSelectedPad  != null) {
			lastSelectedPad.getCssClasses().remove("selectedPAD");
		}
		elt.getCssClasses().add("selectedPAD");
		lastSelectedPad = elt;
	}

	private void highlightPad(GModelElement elt) {
		elt.getCssClasses().add("highlighted");
	}

	/**
	 * Forwards the event to each registered listener asynchronously on the UI thread, so listeners
	 * run after the current event finishes; every listener is cast to ISelectionChangedListener.
	 */
	public void selectionChanged(final SelectionChangedEvent event) {
		for (Object listener : getListeners()) {
			ISelectionChangedListener selectionChangedListeners = (ISelectionChangedListener) listener;
			UIUtil.asyncExec(() -> selectionChangedListeners.selectionChanged(event));
		}
	}


	/**
	 * Returns a read-only list of the families built for the configuration, in the set's iteration
	 * order.
	 */
	public List<OutlinePeripheralFamily> getCategories(PinConfiguration cfg) {
		Set<OutlinePeripheralFamily> peripheralsList = OutlinePeripheralFamily.getPackagePeripheralFamilies(cfg);
		return Collections.unmodifiableList(peripheralsList.stream().toList());

	}
	
	/**
	 * Walks families, peripherals and functions and returns the pin list of the first outline
	 * function whose name equals the function's name; no match gives a new empty list.
	 */
	public List<OutlinePin> getPins(Function function) {
		List<OutlinePeripheralFamily> categories = getCategories(getPinConfiguration());
		for (OutlinePeripheralFamily cat : categories) {
			List<OutlinePeripheral> peripherals = cat.getPeripheralList(); 
			for (OutlinePeripheral periph : peripherals) {
				List<OutlineFunction> functions = periph.getFunctionsList();
				for (OutlineFunction f : functions) {
					if (function.getName().equals(f.getName())) {
						return f.getPinsList();
					}
				}
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Returning the GpioCfg composite is what lets dispatch and getModelStateOnceInitialized cast
	 * getDiagram safely.
	 */
	@Override
	protected GLSPDiagramComposite createGLSPDiagramComposite() {
		return new GpioCfgGLSPDiagramComposite(getEditorId(), this);
	}

	/**
	 * Future from the composite, used to hold diagram updates back until the model state exists.
	 */
	private CompletableFuture<GModelState> getModelStateOnceInitialized() {
		GpioCfgGLSPDiagramComposite diagram = (GpioCfgGLSPDiagramComposite) getDiagram();
		return diagram.getModelStateOnceInitialized();
	}

	/**
	 * All actions and operations of this editor reach the diagram through here; callers chain
	 * follow-up dispatches on the returned future.
	 */
	public CompletableFuture<Void> dispatch(Action action) {
		GpioCfgGLSPDiagramComposite diagram = (GpioCfgGLSPDiagramComposite) getDiagram();
		return diagram.dispatch(action);
	}

	/**
	 * Injector of the diagram composite; every model-state lookup in this class goes through it,
	 * so they all need the composite to exist.
	 */
	public Injector getInjector() {
		return getDiagram().getInjector();
	}

	/**
	 * Browser hosting the diagram, used for key forwarding, focus handling and the context menu.
	 */
	Browser getBrowser() {
		return getDiagram().getBrowser();
	}

}
