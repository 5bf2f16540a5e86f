package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.common.ui.viewer.IViewerProvider;
import org.eclipse.emf.edit.ui.action.ControlAction;
import org.eclipse.emf.edit.ui.action.CreateSiblingAction;
import org.eclipse.emf.edit.ui.action.EditingDomainActionBarContributor;
import org.eclipse.emf.edit.ui.action.LoadResourceAction;
import org.eclipse.emf.edit.ui.action.ValidateAction;
import org.eclipse.glsp.ide.editor.ui.GLSPDiagramEditor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;

/**
 * Menu and tool bar contributor for the GPIO diagram editor. It follows the active editor's
 * selection provider to rebuild config menu items, and forwards the GLSP diagram's global action
 * handlers to the action bars.
 */
@SuppressWarnings("deprecation")
public class GpioCfgGLSPDiagramActionBarContributor extends EditingDomainActionBarContributor implements ISelectionChangedListener {

	/**
	 * This keeps track of the active editor.
	 *
	 */
	protected IEditorPart activeEditorPart;

	  /**
	   * This keeps track of the current selection provider.
	   *
	   */
	  protected ISelectionProvider selectionProvider;

	
	  /**
	   * This action refreshes the viewer of the current editor if the editor
	   * implements {@link org.eclipse.emf.common.ui.viewer.IViewerProvider}.
	   * 
	   */
	  protected IAction refreshViewerAction =
	    new Action("&Refresh") {
	      @Override
			public boolean isEnabled() {
	        // Enabled only when the active editor exposes a viewer. run() checks again because
	        // enablement can be stale.
	        return activeEditorPart instanceof IViewerProvider;
	      }
	
	      @Override
			public void run() {
	        if (activeEditorPart instanceof IViewerProvider) {
	          Viewer viewer = ((IViewerProvider)activeEditorPart).getViewer();
	          if (viewer != null) {
	            viewer.refresh();
	          }
	        }
	      }
	    };

	 
	  /**
	   * This contains the config actions generated for the current selection.
	   * 
	   */
	  protected Collection<IAction> configActions;

	  /**
	   * This is the menu manager into which menu contribution items should be added for config actions.
	   * 
	   */
	  protected IMenuManager configMenuManager;


	  
	  /**
	   * This controls whether the Delete command removes all references to the deleted objects.
	   * 
	   */
	protected boolean removeAllReferencesOnDelete() {
		return true;
	}  

	/**
	 * This creates an instance of the action bar contributor.
	 * 
	 */
	public GpioCfgGLSPDiagramActionBarContributor() {
		// ADDITIONS_LAST_STYLE keeps the "additions" group at the end of the menu. The base class
		// only adds load, validate and control entries when these actions are non-null.
		super(ADDITIONS_LAST_STYLE);
		loadResourceAction = new LoadResourceAction();
		validateAction = new ValidateAction();
		controlAction = new ControlAction();
	}

	/**
	 * This adds Separators for editor additions to the tool bar.
	 * 
	 */
	@Override
	public void contributeToToolBar(IToolBarManager toolBarManager) {
		super.contributeToToolBar(toolBarManager);
		// Named groups that other contributions can target on the tool bar.
		toolBarManager.add(new Separator("gpiocfg-settings"));
		toolBarManager.add(new Separator("gpiocfg-additions"));
	}


	/**
	 * This contributes to the menu bar.
	 * 
	 */
	@Override
	public void contributeToMenu(IMenuManager menuManager) {
		super.contributeToMenu(menuManager);

	}

	/**
	 * When the active editor changes, this remembers the change and registers
	 * with it as a selection provider.
	 * 
	 */
	@Override
	public void setActiveEditor(IEditorPart part) {
		super.setActiveEditor(part);
		activeEditorPart = part;

		// Switch to the new selection provider.
		//
		if (selectionProvider != null) {
			selectionProvider.removeSelectionChangedListener(this);
		}
		if (part == null) {
			selectionProvider = null;
		} else {
			// Requires the part's site to have a selection provider. A null one throws on the next
			// line.
			selectionProvider = part.getSite().getSelectionProvider();
			selectionProvider.addSelectionChangedListener(this);
	
			// Fake a selection changed event to update the menus.
			if (selectionProvider.getSelection() != null) {
				selectionChanged(new SelectionChangedEvent(selectionProvider, selectionProvider.getSelection()));
			}
		}
		
        // Routes global action ids to the GLSP diagram's handlers, so workbench commands reach the
        // diagram.
        if (part instanceof GLSPDiagramEditor) {
            IActionBars actionBars = part.getEditorSite().getActionBars();
            ((GLSPDiagramEditor) part).getDiagram().getGlobalActions().forEach(actionBars::setGlobalActionHandler);
        }
	}

	/**
	 * This implements {@link org.eclipse.jface.viewers.ISelectionChangedListener},
	 * handling {@link org.eclipse.jface.viewers.SelectionChangedEvent}s by regenerating
	 * the config actions for the selection and updating the menu.
	 * 
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		// Remove any menu items for old selection.
		//
		if (configMenuManager != null) {
			// Must run before configActions is reassigned, since it removes items by matching the
			// previous selection's action instances.
			depopulateManager(configMenuManager, configActions);
		}

		ISelection selection = event.getSelection();
		if (selection instanceof IStructuredSelection) {
		}
		
		configActions = generateConfigActions(selection);

		// Generate actions for selection; populate and redraw the menus.
		//
		if (configMenuManager != null) {
			populateManager(configMenuManager, configActions, null);
			configMenuManager.update(true);
		}
	}

	  /**
	   * This generates the config actions for the given selection;
	   * currently there are none.
	   * 
	   */
	  protected Collection<IAction> generateConfigActions(ISelection selection) {
	    // Always returns an empty list, so no config items are added. Subclasses override this to
	    // supply actions.
	    return new ArrayList<IAction>();
	  }

	  /**
	   * This generates a
	   * {@link org.eclipse.emf.edit.ui.action.CreateSiblingAction}
	   * for each object in <code>descriptors</code>,
	   * and returns the collection of these actions.
	   * There is a separate generate method so that subclasses can
	   * create custom actions for each type of object
	   * 
	   */
	  protected Collection<IAction> generateCreateSiblingActions(Collection<?> descriptors, ISelection selection) {
	    // A null descriptors collection yields an empty list.
	    Collection<IAction> actions = new ArrayList<IAction>();
	    if (descriptors != null) {
	      for (Object descriptor : descriptors) {
	        actions.add(new CreateSiblingAction(activeEditorPart, selection, descriptor));
	      }
	    }
	    return actions;
	  }

	  /**
	   * This populates the specified <code>manager</code> with 
	   * {@link org.eclipse.jface.action.ActionContributionItem}s
	   * based on the {@link org.eclipse.jface.action.IAction}s contained in the <code>actions</code>
	   * collection, grouping them as inputs, outputs and input/outputs by their text.
	   * Each group is headed by a disabled title action.
	   * 
	   */
	  @SuppressWarnings("unchecked")
	protected void populateManager(IContributionManager manager, Collection<? extends IAction> actions, String contributionID) {
	    if (actions != null) {
	    	
	    	// Grouping relies on quoted markers in the action text. For example, "'IO'" contains
	    	// neither "'I'" nor "'O'", so an IO action lands only in the third group. Actions with
	    	// no marker are never added. A null text throws.
	    	List<? extends IAction> inActions = actions.stream().filter(a -> a.getText().contains("'I'")).collect(Collectors.toList());
	    	if(inActions.size()>0) {
	        	// insertBefore needs an item with id "inputs" already in the manager; this method
	        	// never adds one.
	        	manager.insertBefore("inputs", new Action("Inputs") {
	           	    @Override
	           	    public boolean isEnabled() {
	           	     return false;
	           	    }   
	        	});
	      // Inserting each action before the marker keeps them after the title, in collection
	      // order.
	      for (IAction action : inActions) {
	        manager.insertBefore("inputs", action);
	      }
	    }
	    	
	    	List<? extends IAction> outActions = actions.stream().filter(a -> a.getText().contains("'O'")).collect(Collectors.toList());
	    	if(outActions.size()>0) {
	    	// Same precondition: an item with id "outputs" must already exist here, because the
	    	// separator is only added below.
	    	manager.insertBefore("outputs", new Action("Outputs") {
        	    @Override
        	    public boolean isEnabled() {
        	     return false;
        	    }   
     	   	});
	    	manager.add(new Separator("outputs"));
	    	for (IAction action : outActions) {
	    		manager.insertBefore("outputs", action);
	    	}
	    	}
	    	
	    	List<? extends IAction> ioActions = actions.stream().filter(a -> a.getText().contains("'IO'")).collect(Collectors.toList());
	    	if(ioActions.size()>0) {
	    	// Same precondition for "inputoutputs" as for the groups above.
	    	manager.insertBefore("inputoutputs", new Action("InputOutputs") {
        	    @Override
        	    public boolean isEnabled() {
        	     return false;
        	    }   
     	   	});

	    	manager.add(new Separator("inputoutputs"));
		    	for (IAction action : ioActions) {
		    		manager.insertBefore("inputoutputs", action);
		    	}
	    	}
	    }
	  }

	  /**
	   * This removes from the specified <code>manager</code> all  
	   * {@link org.eclipse.jface.action.ActionContributionItem}s
	   * based on the {@link org.eclipse.jface.action.IAction}s contained in the <code>actions</code> collection.
	   * 
	   */
	  protected void depopulateManager(IContributionManager manager, Collection<? extends IAction> actions) {
	    // With null actions, nothing is removed.
	    if (actions != null) {
	      IContributionItem[] items = manager.getItems();
	      for (int i = 0; i < items.length; i++) {
	        // Look into SubContributionItems
	        //
	        IContributionItem contributionItem = items[i];
	        // Wrappers can nest, so unwrap until the real item is reached before checking for an
	        // action.
	        while (contributionItem instanceof SubContributionItem) {
	        	contributionItem = ((SubContributionItem)contributionItem).getInnerItem();
	        }

	        // Delete the ActionContributionItems with matching action.
	        //
	        if (contributionItem instanceof ActionContributionItem) {
	          IAction action = ((ActionContributionItem)contributionItem).getAction();
	          // Matches against the action instances generated for the previous selection.
	          if (actions.contains(action)) {
	            manager.remove(contributionItem);
	          }
	        }
	      }
	    }
	  }


	/**
	 * This delegates the menu population to the default implementation.
	 * 
	 */
	@Override
	public void menuAboutToShow(IMenuManager menuManager) {
		super.menuAboutToShow(menuManager);
	}

	/**
	* This add the groups of global actions to the menu.
	* 
	*/
	@Override
	protected void addGlobalActions(IMenuManager menuManager) {
		super.addGlobalActions(menuManager);
	}

}
