/*
 * Shows a GPIO pin-map tree as the editor's content outline and keeps that tree and the diagram
 * selection in step. A workbench post-selection listener maps diagram elements to model objects
 * through the model index and passes the first PinSetting or Pin to refresh. refresh sets the tree
 * input to the current package and expands and selects the matching outline elements. Tree
 * selections return through selectionChanged, which notifies page listeners and calls the editor's
 * updateMicro. A filter field with two radio modes swaps between a PAD filter and a
 * peripheral/function string filter and selects whatever matches. The enableFire and
 * resetSelection flags are shared across these paths to decide what each selection event passes
 * on.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor.outline;

import com.st.stellar.pinmap.gpio.gpioDsl.Function;
import com.st.stellar.pinmap.gpio.gpioDsl.Peripheral;
import com.st.stellar.pinmap.gpio.gpioDsl.Pin;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinSetting;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.GpioCfgGLSPDiagramEditor;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.ResetSelection;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlineFunction;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePeripheral;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePeripheralFamily;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePin;
import com.st.stellar.pinmap.gpiocfg.glsp.server.model.GpioCfgModelState;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.glsp.graph.GModelElement;
import org.eclipse.glsp.ide.editor.ui.GLSPDiagramEditor;
import org.eclipse.glsp.server.emf.EMFModelState;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.widgets.WidgetFactory;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Serves as the selection provider of its own page site and also listens to its own tree viewer.
 */
public class OutlinePinMapView extends Page implements IContentOutlinePage, ISelectionChangedListener {

	/**
	 * Id of the content outline view
	 */
	public static final String ID = "org.eclipse.ui.views.ContentOutline";

	/**
	 * Supplies the content provider and decorator, gives refresh its outline pins through getPins,
	 * and receives tree selections through updateMicro.
	 */
	private GpioCfgGLSPDiagramEditor editor;
	private TreeViewer viewer;
	/**
	 * refresh sets this to false while it selects elements in the tree. The resulting events still
	 * reach the editor but are not re-fired to page listeners.
	 */
	private boolean enableFire = true;
	/**
	 * Assigned from the helper singleton each time getCurrentPackage runs.
	 */
	private GpioCfgHelper gpioCfgHelper;
	private Text filterText;
	private OutlinePADsFilter padsFilter;
	private OutlineStringFilter stringFilter;
	private Composite container;
	/**
	 * Set by a mouse-down in the filter field. The next tree selection change then sends a
	 * ResetSelection to the editor instead of the selection, and the flag is cleared.
	 */
	private boolean resetSelection = false;

	/**
	 * Registered in init as a post-selection listener, so it hears selections from every workbench
	 * part and acts only on GLSP diagram editors.
	 */
	private ISelectionListener updateSelectionListener = new ISelectionListener() {

		@Override
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			if (viewer == null) {
				viewer = getTreeViewer();
			}
			if (part instanceof GLSPDiagramEditor) {
				// Without an injector the model state cannot be looked up, so the event is
				// ignored.
				if (((GLSPDiagramEditor) part).getDiagram().getInjector() == null) {
					return;
				}
				GLSPDiagramEditor diagramEditor = (GLSPDiagramEditor) part;
				EMFModelState state = diagramEditor.getDiagram().getInjector()
						.getInstance(EMFModelState.class);
				StructuredSelection structuredSelection = (StructuredSelection) selection;
				// Non-GModelElement entries are dropped, and elements with no indexed EObject
				// vanish in flatMap(Optional::stream).
				Stream<GModelElement> selectedGModelElements = structuredSelection.toList().stream()
						.filter(GModelElement.class::isInstance).map(GModelElement.class::cast);
				List<EObject> selectedPinConfigs = selectedGModelElements.map(state.getIndex()::getEObject)
						.flatMap(Optional::stream).collect(Collectors.toList());
				// A PinSetting takes priority over a Pin, and only the first of each kind is used.
				// For example, selecting two pins in the diagram reveals only the first in the
				// outline.
				Optional<PinSetting> selectedPinSetting = selectedPinConfigs.stream()
						.filter(PinSetting.class::isInstance).map(PinSetting.class::cast).findFirst();
				
				if(selectedPinSetting.isPresent()) {
					if(viewer.getControl()!=null && !viewer.getControl().isDisposed()) {
						refresh(state,new StructuredSelection(selectedPinSetting.get()));
					}
				}
				else {
					Optional<Pin> selectedPin = selectedPinConfigs.stream().filter(Pin.class::isInstance)
							.map(Pin.class::cast).findFirst();
					// Exceptions from refresh on the Pin path are printed to stderr and swallowed,
					// so they do not propagate into the selection service.
					try {
					if (selectedPin.isPresent()) {
						refresh(state,new StructuredSelection(selectedPin.get()));
					} else {
						// An empty selection makes refresh only update the input and refresh the
						// tree.
						refresh(state,StructuredSelection.EMPTY);
					}
					}catch(IllegalStateException ise) {
						System.err.println(ise.getMessage());
					}
					catch(ClassCastException ise) {
						System.err.println(ise.getMessage());
					}
					catch(Exception ise) {
						System.err.println(ise.getMessage());
					}
				}
			}
		}
	};
	private LinkWithEditorAction linkWithEditorAction;

	public OutlinePinMapView(GpioCfgGLSPDiagramEditor editor) {
		this.editor = editor;
	}

	@Override
	public void init(IPageSite pageSite) {
		// Registering this page as the site's selection provider makes the workbench read the
		// outline's selection through getSelection and the listener methods below.
		super.init(pageSite);
		pageSite.setSelectionProvider(this);
		getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(updateSelectionListener);
	}

	@Override
	public void dispose() {
		// The site is null if init never ran, and then there is no listener to remove.
		if (getSite() != null) {
			getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(updateSelectionListener);
		}
		super.dispose();
	}

	@Override
	public void createControl(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.marginHeight = 7;
		layout.marginWidth = 7;
		layout.verticalSpacing = 4;
		layout.horizontalSpacing = 4;
		// Holds the filter group, the filter field and the tree. getControl returns it, so all
		// three belong to the page.
		container = WidgetFactory.composite(SWT.NONE).layout(layout)
				.layoutData(new GridData(GridData.FILL_BOTH)).create(parent);
		// Both filters are created before the radio listeners that reference them. The text field
		// exists before any of those listeners can fire.
		stringFilter = new OutlineStringFilter();
		padsFilter = new OutlinePADsFilter();
		Group frame = WidgetFactory.group(SWT.NONE).layout(new GridLayout(2, false))
				.layoutData(new GridData(GridData.FILL_HORIZONTAL)).create(container);
		frame.setText("Filter by");
		Button radioPAD = WidgetFactory.button(SWT.RADIO).create(frame);
		radioPAD.setText("PAD");
		// PAD mode starts selected, matching the padsFilter installed after the tree is built.
		radioPAD.setSelection(true);
		Button radioString = WidgetFactory.button(SWT.RADIO).create(frame);
		radioString.setText("Peripheral/function");
		radioString.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (radioString.getSelection()) {
					filterText.setMessage("Enter peripheral or function name");
					filterText.setToolTipText("Enter peripheral or function name");
					// resetFilters removes the other mode's filter first, so only one filter is
					// ever active.
					treeViewer.resetFilters();
					treeViewer.addFilter(stringFilter);
					treeViewer.refresh();

				}

			}
		});
		radioPAD.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (radioPAD.getSelection()) {
					filterText.setMessage("Enter PAD name (eg. i0 or pi0 for PI[0]");
					filterText.setToolTipText("Enter PAD name (eg. i0 or pi0 for PI[0]");
					treeViewer.resetFilters();
					treeViewer.addFilter(padsFilter);
					treeViewer.refresh();
				}

			}
		});
		// create the filter entry field
		filterText = new Text(container,
				SWT.BORDER | SWT.SEARCH);
		filterText.setMessage("Enter PAD name (eg. i0 or pi0 for PI[0]");
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Both filters receive every edit, so switching modes keeps the typed string. When a
		// filter reports zero matches, the current tree selection is left unchanged.
		filterText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				stringFilter.setFilterString(filterText.getText());
				padsFilter.setFilterString(filterText.getText());
				if (radioPAD.getSelection()) {
					getTreeViewer().refresh();
					if (padsFilter.getFilteredItemsCount() > 0) {
						getTreeViewer().refresh();
						// Expanding first makes the viewer create the real child items, so
						// getAllPADS walks the filtered leaves rather than collapsed placeholders.
						getTreeViewer().expandAll();
						List<TreeItem> items = getAllPADS(getTreeViewer());
						if (items.size() > 0) {
							// Selecting the items' data fires a tree selection change, which
							// reaches the editor through selectionChanged.
							setSelection(new StructuredSelection(items.stream().map(it -> it.getData()).toList()));
						} else {
							setSelection(StructuredSelection.EMPTY);
						}
					}
				} else {
					getTreeViewer().refresh();
					if (stringFilter.getFilteredItemsCount() > 0) {
						// Only three levels are expanded. getAllFunctions stops descending at
						// OutlineFunction items or leaves.
						getTreeViewer().expandToLevel(3);
						List<TreeItem> items = getAllFunctions(stringFilter, getTreeViewer());
						if (items.size() > 0) {
							setSelection(new StructuredSelection(items.stream().map(it -> it.getData()).toList()));
						} else {
							setSelection(StructuredSelection.EMPTY);
						}
					}
				}
			}

			/**
			 * Get all the pads
			 * 
			 * @param viewer
			 */
			private List<TreeItem> getAllPADS(TreeViewer viewer) {
				// Depth-first walk in tree order that collects every item with no child items.
				// This includes nodes whose children were never created.
				List<TreeItem> leaves = new ArrayList<TreeItem>();
				TreeItem[] items = viewer.getTree().getItems();
				for (TreeItem item : items) {
					getAllPADS(item, leaves);
				}
				return leaves;
			}

			private void getAllPADS(TreeItem item, List<TreeItem> leaves) {
				if (item.getItemCount() == 0) {
					leaves.add(item);
				} else {
					for (TreeItem childItem : item.getItems()) {
						getAllPADS(childItem, leaves);
					}
				}
			}

			private List<TreeItem> getAllFunctions(OutlineStringFilter stringFilter,TreeViewer viewer) {
				List<TreeItem> functions = new ArrayList<TreeItem>();
				TreeItem[] items = viewer.getTree().getItems();
				for(TreeItem item:items) {
					getAllFunctions(item, functions);
				}
				// Leaves of other types picked up by the walk, such as an empty peripheral family,
				// are dropped here, so only function items are returned.
				return functions.stream().filter(it-> OutlineFunction.class.isInstance(it.getData())).toList();
			}

			// Stops at the first OutlineFunction on each path, so its children are never
			// collected.
			private void getAllFunctions(TreeItem item, List<TreeItem> functions) {
				if (item.getItemCount() == 0 || item.getData() instanceof OutlineFunction) {
					functions.add(item);
				} else {
					for (TreeItem childItem : item.getItems()) {
						getAllFunctions(childItem, functions);
					}
				}
			}
		});
		filterText.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {

			}

			@Override
			public void mouseDown(MouseEvent e) {
				// Clicking into the filter field clears the tree selection. The flag makes the
				// resulting change send a ResetSelection to the editor rather than an empty
				// selection.
				resetSelection = true;
				setSelection(StructuredSelection.EMPTY);
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {

			}
		});

		// Built with getTreeStyle. Multi-selection lets a filter select every matching item at
		// once.
		treeViewer = new TreeViewer(container, getTreeStyle());
		// outline elements of the same kind are considered equal when their names match
		treeViewer.setComparer(new IElementComparer() {
			@Override
			public int hashCode(Object element) {
				return element.hashCode();
			}

			@Override
			public boolean equals(Object first, Object second) {
				// Each branch requires both elements to be of the same outline type. This lets the
				// outline pins that refresh obtains from editor.getPins match tree items by name,
				// even if they are other instances.
				if (OutlinePin.class.isInstance(first) && OutlinePin.class.isInstance(second)) {
					String firstName = OutlinePin.class.cast(first).getName();
					String secondName = OutlinePin.class.cast(second).getName();
					return firstName.equals(secondName);
				}
				if (OutlinePeripheral.class.isInstance(first) && OutlinePeripheral.class.isInstance(second)) {
					String firstName = OutlinePeripheral.class.cast(first).getName();
					String secondName = OutlinePeripheral.class.cast(second).getName();
					return firstName.equals(secondName);
				}
				if (OutlinePeripheralFamily.class.isInstance(first)
						&& OutlinePeripheralFamily.class.isInstance(second)) {
					String firstName = OutlinePeripheralFamily.class.cast(first).getName();
					String secondName = OutlinePeripheralFamily.class.cast(second).getName();
					return firstName.equals(secondName);
				}
				if (OutlineFunction.class.isInstance(first) && OutlineFunction.class.isInstance(second)) {
					String firstName = OutlineFunction.class.cast(first).getName();
					String secondName = OutlineFunction.class.cast(second).getName();
					return firstName.equals(secondName);
				}

				// Mixed kinds and any other objects fall back to their own equals.
				return first.equals(second);
			}
		});
		// Tree selections are handled by this page's selectionChanged.
		treeViewer.addSelectionChangedListener(this);
		getTreeViewer().getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		// From here on, viewer and treeViewer refer to the same viewer.
		viewer = getTreeViewer();
		ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.NO_RECREATE);
		viewer.setContentProvider(new OutlineFunctionsContentProvider(editor));
		// The decorator receives the same filter instances the viewer uses, and it serves as both
		// label decorator and label provider input.
		OutlineFunctionsDecorator outlineDecorator = new OutlineFunctionsDecorator(viewer,editor, padsFilter, stringFilter);
		viewer.setLabelProvider(new ViewDecoratingStyledCellLabelProvider(
				new OutlineFunctionsLabelProvider(outlineDecorator), outlineDecorator, null));
		viewer.setComparator(new OutlineFunctionsSorter());

		// Matches the PAD radio button, which starts selected.
		treeViewer.resetFilters();
		treeViewer.addFilter(padsFilter);
		treeViewer.refresh();
		// The toolbar action is given this page. linkWithEditor decides whether refresh mirrors
		// diagram selections.
		linkWithEditorAction = new LinkWithEditorAction(this);
		IToolBarManager toolBarManager = getSite().getActionBars().getToolBarManager();
		toolBarManager.add(linkWithEditorAction);
		getSite().getActionBars().updateActionBars();
	}

	/**
	 * Returns null for model states other than GpioCfgModelState, and refresh then does nothing.
	 */
	private com.st.stellar.pinmap.gpio.gpioDsl.Package getCurrentPackage(EMFModelState state) {
		this.gpioCfgHelper = GpioCfgHelper.instance;
		if (GpioCfgModelState.class.isInstance(state)) {
			GpioCfgModelState gpiocfgState = GpioCfgModelState.class.cast(state);
			PinConfiguration pinConfiguration = gpiocfgState.getPinConfiguration();
			return gpioCfgHelper.getPack(pinConfiguration.getPinSetting());
		}
		return null;
	}

	@Override
	public void setFocus() {
		treeViewer.getControl().setFocus();
	}

	/**
	 * Mirrors a diagram selection into the tree. It accepts a PinSetting, a Pin or an OutlinePin
	 * as the first element, and any other type leaves the tree as it is.
	 */
	public void refresh(EMFModelState state,ISelection selection) {
		viewer = getTreeViewer();
		if(viewer.getControl()!=null && !viewer.getControl().isDisposed()) {
			final com.st.stellar.pinmap.gpio.gpioDsl.Package pack = getCurrentPackage(state);
			if (pack != null && viewer!=null && !viewer.getTree().isDisposed()) {
				// setInput rebuilds the whole tree, so it is called only when the package instance
				// changes.
				if (viewer.getInput() != pack)
					viewer.setInput(pack);
				enableFire = false;
				if (selection != null && !selection.isEmpty()) {
					// Each early return restores enableFire first; otherwise later tree selections
					// would stop reaching page listeners.
					if(editor.getDiagram().getInjector() == null) {
						enableFire = true;
						return;
					}
					if (!isLinkWithEditor()) {
						enableFire = true;
						return;
					}
					StructuredSelection structuredSelection = (StructuredSelection) selection;
					ArrayList<Object> selections = new ArrayList<Object>();
					ArrayList<Object> expanded = new ArrayList<Object>();
					// For a PinSetting, this expands the alternate function's peripheral and
					// function name and selects the function name. A setting whose function has no
					// peripheral reference selects nothing.
					if (structuredSelection.getFirstElement() instanceof PinSetting) {
						List<PinSetting> pinList = new ArrayList<PinSetting>();
						pinList.add((PinSetting) structuredSelection.getFirstElement());
						PinSetting ps = (PinSetting) structuredSelection.getFirstElement();
						Peripheral peripheral = ps.getConfig().getAlt().getPeripheralRef();

						if (peripheral != null) {
							expanded.add(peripheral);
							expanded.add(ps.getConfig().getAlt().getName());
							selections.add(ps.getConfig().getAlt().getName());
						}
						if (selections.size() > 0) {
							// setExpandedElements replaces the expanded set, so the currently
							// expanded elements are appended to keep what the user already opened.
							for (Object e : viewer.getExpandedElements()) {
								expanded.add(e);
							}
							viewer.setExpandedElements(expanded.toArray());
							// Reveal is true, so the selection is scrolled into view. The
							// selection event that follows runs with enableFire false and reaches
							// only the editor.
							viewer.setSelection(new StructuredSelection(selections), true);
						}
					} else if (structuredSelection.getFirstElement() instanceof Pin) {
						Pin pin = (Pin) structuredSelection.getFirstElement();
						if (GpioCfgModelState.class.isInstance(state)) {
							GpioCfgModelState pincfgState = GpioCfgModelState.class.cast(state);
							PinConfiguration pinConfiguration = pincfgState.getPinConfiguration();
							List<PinSetting> pinSettings = GpioCfgHelper.getAllPinSettings(pinConfiguration);
							// The first setting for this pin that has an alternate function
							// decides the result. The loop breaks whether or not an outline pin
							// was found, so later settings for the same pin are not tried.
							for (PinSetting ps : pinSettings) {
								if (ps.getPin().equals(pin) && ps.getConfig() != null && ps.getConfig().getAlt() != null) {
									Function function = ps.getConfig().getAlt();
									// The outline pin is chosen by name among the editor's pins
									// for that function.
									Optional<OutlinePin> outlinePin = editor.getPins(function).stream().filter(it->it.getName().equals(pin.getName())).findFirst();
									if(outlinePin.isPresent()) {
										selections.add(outlinePin.get());
										expanded.add(outlinePin.get());
										break;
									}
									break;
								}
							}

						}
						if (selections.size() > 0) {
							for (Object e : viewer.getExpandedElements()) {
								expanded.add(e);
							}
							viewer.setExpandedElements(expanded.toArray());
							viewer.setSelection(new StructuredSelection(selections), true);
						}
					} else if (structuredSelection.getFirstElement() instanceof OutlinePin) {
						// For an OutlinePin, every currently expanded element is also selected,
						// together with the pin.
						OutlinePin pin = (OutlinePin) structuredSelection.getFirstElement();
						for (Object e : viewer.getExpandedElements()) {
							expanded.add(e);
							selections.add(e);
						}
						expanded.add(pin);
						viewer.setExpandedElements(expanded.toArray());
						selections.add(pin);
						viewer.setSelection(new StructuredSelection(selections), true);
					}
				} else {
					// An empty selection only refreshes the tree, so filters and labels are
					// recomputed while expansion and input stay as they are.
					viewer.refresh();
				}
				enableFire = true;
			}
		}
	}

	public GpioCfgGLSPDiagramEditor getEditor() {
		return editor;
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// Non-structured selections are ignored entirely, including any pending resetSelection.
		if (!StructuredSelection.class.isInstance(event.getSelection()))
			return;
		StructuredSelection ss = StructuredSelection.class.cast(event.getSelection());
		if (enableFire) {
			fireSelectionChanged(event.getSelection());
		}
		if(resetSelection) {
			editor.updateMicro(new ResetSelection(),true);
			resetSelection = false;
			return;
		}
		if (TreeViewer.class.isInstance(event.getSource())) {
			// The second argument is true when the event comes from a TreeViewer, which is the
			// case for this page's own tree.
			editor.updateMicro(ss,true);
		} else {
			editor.updateMicro(ss,false);
		}
	}

	/**
	 * A default ListenerList ignores a listener that is added twice.
	 */
	private ListenerList<ISelectionChangedListener> selectionChangedListeners = new ListenerList<>();

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListeners.add(listener);
	}

	private TreeViewer treeViewer;
	/**
	 * Starts linked, so diagram selections are mirrored until setLinkWithEditor(false) is called.
	 */
	private boolean linkWithEditor = true;

	/**
	 * Returns the style to use for creating the viewer.
	 * 
	 * @return the style for creating the viewer
	 */
	protected int getTreeStyle() {
		return SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL;
	}

	protected void fireSelectionChanged(ISelection selection) {
		// create an event
		final SelectionChangedEvent event = new SelectionChangedEvent(this, selection);

		// fire the event
		for (ISelectionChangedListener listener : selectionChangedListeners) {
			// SafeRunner isolates each listener, so an exception in one is logged and the
			// remaining listeners still run.
			SafeRunner.run(new SafeRunnable() {
				@Override
				public void run() {
					listener.selectionChanged(event);
				}

			});
		}
	}

	public Control getControl() {
		// Null until createControl has run.
		return container;
	}

	@Override
	public ISelection getSelection() {
		// Before createControl there is no tree, so the selection is empty.
		if (treeViewer == null) {
			return StructuredSelection.EMPTY;
		} else {
			return treeViewer.getSelection();
		}
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListeners.remove(listener);
	}

	@Override
	public void setSelection(ISelection selection) {
		// Does nothing before createControl. Otherwise it reveals the selection, and the viewer's
		// selection event runs through selectionChanged.
		if (treeViewer != null)
			treeViewer.setSelection(selection, true);
	}

	public void setLinkWithEditor(boolean link) {
		// When false, refresh ignores non-empty diagram selections and leaves the tree unchanged.
		this.linkWithEditor = link;
	}

	public boolean isLinkWithEditor() {
		return linkWithEditor;
	}

}
