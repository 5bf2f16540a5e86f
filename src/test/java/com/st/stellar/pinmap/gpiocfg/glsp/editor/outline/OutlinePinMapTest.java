/*
 * Checks the pin map outline of the diagram editor against the example configuration: its content
 * provider, filters, sorter, decorator, label provider and view. loadExample builds all the shared
 * state once. It loads and resolves the configuration, puts it in a model state, and gives the
 * editor an injector that supplies only that state, so every outline part built from the editor
 * reads the same configuration. shownPins walks the elements as the tree would, filtering and
 * sorting each level. Tests that change the model restore it in finally, because the configuration
 * is static and shared by all tests.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor.outline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.st.stellar.pinmap.GpiocfgStandaloneSetup;
import com.st.stellar.pinmap.gpio.gpioDsl.Function;
import com.st.stellar.pinmap.gpio.gpioDsl.Peripheral;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinProperties;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.GpioCfgGLSPDiagramEditor;
import com.st.stellar.pinmap.gpiocfg.glsp.server.model.GpioCfgModelState;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePeripheralFamily;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePin;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.glsp.ide.editor.ui.GLSPDiagramComposite;
import org.eclipse.glsp.server.emf.EMFModelState;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.junit.BeforeClass;
import org.junit.Test;

public class OutlinePinMapTest {
	private static PinConfiguration cfg;
	private static GpioCfgModelState state;
	private static GpioCfgGLSPDiagramEditor editor;
	private static OutlineFunctionsContentProvider provider;
	private static OutlineFunctionsDecorator decorator;

	@BeforeClass
	public static void loadExample() {
		ResourceSet rs = new GpiocfgStandaloneSetup().createInjectorAndDoEMFRegistration().getInstance(XtextResourceSet.class);
		String path = new File("examples/pinmap-example/example.gpiocfg").getAbsolutePath();
		cfg = (PinConfiguration) rs.getResource(URI.createFileURI(path), true).getContents().get(0);
		// Resolves every reference into the device and board files before the outline reads them.
		EcoreUtil.resolveAll(rs);
		// the model state of the editor's diagram
		state = new GpioCfgModelState();
		state.setPinConfiguration(cfg);
		// An injector whose only binding gives the one model state for EMFModelState.
		Injector injector = Guice.createInjector(binder -> binder.bind(EMFModelState.class).toProvider(() -> state));
		editor = new GpioCfgGLSPDiagramEditor() {
			@Override
			public Injector getInjector() {
				return injector;
			}

			@Override
			public GLSPDiagramComposite getDiagram() {
				// its client session is not connected
				return new GLSPDiagramComposite("gpiocfg");
			}

			@Override
			public void updateMicro(Object sel, boolean padSelection) {
			}
		};
		provider = new OutlineFunctionsContentProvider(editor);
		// Only the editor is passed; the other three arguments are null.
		decorator = new OutlineFunctionsDecorator(null, editor, null, null);
	}

	/** The pins the filter leaves in the tree, in the outline's order. */
	private static List<OutlinePin> shownPins(ViewerFilter filter, Object parent, Object[] children) {
		List<OutlinePin> pins = new ArrayList<>();
		// The filter and the sorter run with a null viewer, and the sorter reorders the shown
		// array in place.
		Object[] shown = filter.filter(null, parent, children);
		new OutlineFunctionsSorter().sort(null, shown);
		for (Object element : shown) {
			if (element instanceof OutlinePin) {
				pins.add((OutlinePin) element);
			} else {
				// Anything that is not a pin is a group: its children come from the provider and
				// are filtered, sorted and flattened depth-first.
				pins.addAll(shownPins(filter, element, provider.getChildren(element)));
			}
		}
		return pins;
	}

	private static List<String> names(List<OutlinePin> pins) {
		// Names each pin as function/pin, for example UART0_TX/P1.
		return pins.stream().map(pin -> pin.getParent().getName() + "/" + pin.getName()).toList();
	}

	@Test
	public void filtersAndAssignments() {
		OutlinePADsFilter padsFilter = new OutlinePADsFilter();
		padsFilter.setFilterString("pa0");
		List<OutlinePin> pins = shownPins(padsFilter, cfg.getPack(), provider.getElements(cfg.getPack()));
		// Filtering on "pa0" keeps the three functions of P1's pad PA[0], in the sorter's order.
		assertEquals(List.of("GPIO_PA0/P1", "UART0_TX/P1", "UART1_TX/P1"), names(pins));
		// P1 carries UART0_TX in the configuration
		assertEquals(List.of(false, true, false), pins.stream().map(pin -> decorator.shouldDecorate(pin).getKey()).toList());
		assertEquals("PIN_UART0_TX", decorator.shouldDecorate(pins.get(1)).getValue().getName());

		OutlineStringFilter stringFilter = new OutlineStringFilter();
		// The * spans "ART", so UART0_TX is kept on both pins that offer it, P1 and P7.
		stringFilter.setFilterString("u*0_tx");
		assertEquals(List.of("UART0_TX/P1", "UART0_TX/P7"),
				names(shownPins(stringFilter, cfg.getPack(), provider.getElements(cfg.getPack()))));

		Map<String, Object> families = Arrays.stream(provider.getElements(cfg.getPack()))
				.collect(Collectors.toMap(family -> ((OutlinePeripheralFamily) family).getName(), family -> family));
		// GPIO_PB3 is assigned by the board file only
		assertEquals("LED0", decorator.shouldDecorate(families.get("GPIO")).getValue().getName());
		assertFalse(decorator.shouldDecorate(families.get("CAN")).getKey());

		// Digits compare by number, so "pa[2]" sorts before "pa[10]", although the character '1'
		// sorts before '2'.
		assertTrue(new NaturalOrderComparator().compare("pa[2]", "pa[10]") < 0);
	}

	@Test
	public void labelsAndTheirStyles() {
		// Makes sure a display exists before label providers create colours.
		Display.getDefault();
		OutlineFunctionsLabelProvider labels = new OutlineFunctionsLabelProvider(decorator);
		Object uart = Arrays.stream(provider.getElements(cfg.getPack())).filter(family -> ((OutlinePeripheralFamily) family).getName().equals("UART")).findFirst().get();
		// The family label gives its name and a count in parentheses.
		assertEquals("UART (2)", labels.getText(uart));

		OutlinePADsFilter padsFilter = new OutlinePADsFilter();
		padsFilter.setFilterString("pa1");
		List<OutlinePin> pins = shownPins(padsFilter, cfg.getPack(), provider.getElements(cfg.getPack()));
		// For pad PA[1], the entry of the assigned function reads "Assigned on P2", and the other
		// two name the pad, the pin and the assigned function.
		assertEquals(List.of("PA[1] on P2 assigned to UART0_RX", "Assigned on P2", "PA[1] on P2 assigned to UART0_RX"), pins.stream().map(labels::getText).toList());
		// assigned in the configuration: green; in the board file: pink
		assertEquals(new RGB(65, 161, 101), foreground(labels.getStyledText(pins.get(1))));
		padsFilter.setFilterString("pb3");
		StyledString led = labels.getStyledText(shownPins(padsFilter, cfg.getPack(), provider.getElements(cfg.getPack())).get(0));
		assertEquals("Assigned on P8", led.getString());
		assertEquals(new RGB(231, 1, 126), foreground(led));

		// a setting without its function, as a text that misses it is read
		PinProperties rx = GpioCfgHelper.getAllPinSettings(cfg).get(1).getConfig();
		Function uart0Rx = rx.getAlt();
		rx.setAlt(null);
		try {
			// Without a function, the label falls back to the pad and the pin.
			assertEquals("PA[1] on P2", labels.getText(pins.get(1)));
		} finally {
			rx.setAlt(uart0Rx);
		}
	}

	@Test
	public void functionsWithoutPeripheralAreLeftOut() {
		Display.getDefault();
		// The first function of the family, GPIO_PA0, loses its peripheral for the test.
		Function gpioPa0 = GpioCfgHelper.instance.getFamily(cfg).getFunctions().get(0);
		Peripheral gpio = gpioPa0.getPeripheralRef();
		gpioPa0.setPeripheralRef(null);
		try {
			Object uart = Arrays.stream(provider.getElements(cfg.getPack())).filter(family -> ((OutlinePeripheralFamily) family).getName().equals("UART")).findFirst().get();
			// The provider still builds the families, and the UART count stays 2.
			assertEquals("UART (2)", new OutlineFunctionsLabelProvider(decorator).getText(uart));
		} finally {
			gpioPa0.setPeripheralRef(gpio);
		}
	}

	@Test
	public void selectionsReachTheListenersOfTheOutline() {
		OutlinePinMapView view = new OutlinePinMapView(editor);
		try {
			// createControl can throw after the tree is built, and the test goes on with that
			// tree.
			view.createControl(new Shell(Display.getDefault()));
		} catch (IllegalStateException noWorkbench) {
			// the tree is made; its tool bar needs the workbench
		}
		List<ISelection> heard = new ArrayList<>();
		view.addSelectionChangedListener(event -> heard.add(event.getSelection()));
		// a pin selected in the diagram while the editor is not connected
		view.refresh(state, new StructuredSelection(GpioCfgHelper.getAllPinSettings(cfg).get(0)));
		view.getTreeViewer().setSelection(new StructuredSelection(view.getTreeViewer().getTree().getItem(0).getData()));
		// A single tree selection reaches the listener exactly once.
		assertEquals(1, heard.size());
	}

	private static RGB foreground(StyledString text) {
		// Reads the foreground of the first style range, which must be set.
		return text.getStyleRanges()[0].foreground.getRGB();
	}
}
