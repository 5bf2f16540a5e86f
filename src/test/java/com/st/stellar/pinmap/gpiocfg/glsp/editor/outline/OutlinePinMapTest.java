package com.st.stellar.pinmap.gpiocfg.glsp.editor.outline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.stellar.pinmap.GpiocfgStandaloneSetup;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.GpioCfgGLSPDiagramEditor;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePeripheralFamily;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.junit.BeforeClass;
import org.junit.Test;

public class OutlinePinMapTest {
	private static PinConfiguration cfg;
	private static OutlineFunctionsContentProvider provider;
	private static OutlineFunctionsDecorator decorator;

	@BeforeClass
	public static void loadExample() {
		ResourceSet rs = new GpiocfgStandaloneSetup().createInjectorAndDoEMFRegistration().getInstance(XtextResourceSet.class);
		String path = new File("examples/pinmap-example/example.gpiocfg").getAbsolutePath();
		cfg = (PinConfiguration) rs.getResource(URI.createFileURI(path), true).getContents().get(0);
		EcoreUtil.resolveAll(rs);
		GpioCfgGLSPDiagramEditor editor = new GpioCfgGLSPDiagramEditor() {
			@Override
			public PinConfiguration getPinConfiguration() {
				return cfg;
			}
		};
		provider = new OutlineFunctionsContentProvider(editor);
		decorator = new OutlineFunctionsDecorator(null, editor, null, null);
	}

	/** The pins the filter leaves in the tree, in the outline's order. */
	private static List<OutlinePin> shownPins(ViewerFilter filter, Object parent, Object[] children) {
		List<OutlinePin> pins = new ArrayList<>();
		Object[] shown = filter.filter(null, parent, children);
		new OutlineFunctionsSorter().sort(null, shown);
		for (Object element : shown) {
			if (element instanceof OutlinePin) {
				pins.add((OutlinePin) element);
			} else {
				pins.addAll(shownPins(filter, element, provider.getChildren(element)));
			}
		}
		return pins;
	}

	private static List<String> names(List<OutlinePin> pins) {
		return pins.stream().map(pin -> pin.getParent().getName() + "/" + pin.getName()).toList();
	}

	@Test
	public void filtersAndAssignments() {
		OutlinePADsFilter padsFilter = new OutlinePADsFilter();
		padsFilter.setFilterString("pa0");
		List<OutlinePin> pins = shownPins(padsFilter, cfg.getPack(), provider.getElements(cfg.getPack()));
		assertEquals(List.of("GPIO_PA0/P1", "UART0_TX/P1", "UART1_TX/P1"), names(pins));
		// P1 carries UART0_TX in the configuration
		assertEquals(List.of(false, true, false), pins.stream().map(pin -> decorator.shouldDecorate(pin).getKey()).toList());
		assertEquals("PIN_UART0_TX", decorator.shouldDecorate(pins.get(1)).getValue().getName());

		OutlineStringFilter stringFilter = new OutlineStringFilter();
		stringFilter.setFilterString("u*0_tx");
		assertEquals(List.of("UART0_TX/P1", "UART0_TX/P7"),
				names(shownPins(stringFilter, cfg.getPack(), provider.getElements(cfg.getPack()))));

		Map<String, Object> families = Arrays.stream(provider.getElements(cfg.getPack()))
				.collect(Collectors.toMap(family -> ((OutlinePeripheralFamily) family).getName(), family -> family));
		// GPIO_PB3 is assigned by the board file only
		assertEquals("LED0", decorator.shouldDecorate(families.get("GPIO")).getValue().getName());
		assertFalse(decorator.shouldDecorate(families.get("CAN")).getKey());

		assertTrue(new NaturalOrderComparator().compare("pa[2]", "pa[10]") < 0);
	}
}
