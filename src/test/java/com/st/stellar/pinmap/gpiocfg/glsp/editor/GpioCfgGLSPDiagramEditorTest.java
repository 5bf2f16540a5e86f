/*
 * Checks the parts of the diagram editor that run without a workbench. These are the context menus
 * it builds for pins of the example configuration, the activator's image descriptors, highlighting
 * from a caret in the text, the rename dialog's name check and load problem reporting. setUp makes
 * one shared shell and installs an activator, and GpioCfgDiagramServerTest reuses both, along with
 * the item helper. The editor subclass records in highlighted the setting it is asked to
 * highlight, so the highlighting is checked without drawing anything.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.stellar.pinmap.gpio.gpioDsl.Family;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinSetting;
import com.st.stellar.pinmap.gpiocfg.ui.editor.GpioCfgEditor;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;
import com.st.stellar.pinmap.helpers.GpioCfgHelperTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.xtext.resource.XtextResource;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class GpioCfgGLSPDiagramEditorTest {

	private static PinConfiguration cfg;
	/**
	 * Package-visible so the server test can build menus and dialogs on the same shell.
	 */
	static Shell shell;
	private PinSetting highlighted;

	private final GpioCfgGLSPDiagramEditor editor = new GpioCfgGLSPDiagramEditor() {
		@Override
		protected void highlightSelectedPin(PinSetting ps) {
			highlighted = ps;
		}
	};

	@BeforeClass
	public static void setUp() throws Exception {
		shell = new Shell(Display.getDefault());
		// Fills the Activator's private static field instance with a new activator, through
		// reflection.
		Field instance = Activator.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new Activator());
		cfg = GpioCfgHelperTest.example();
	}

	private static List<String> texts(Menu menu) {
		return Arrays.stream(menu.getItems()).map(MenuItem::getText).collect(Collectors.toList());
	}

	private Menu menuOf(String pinName) {
		Menu menu = new Menu(shell);
		// The pin's setting, or null for a free pin; the editor receives both the setting and the
		// pin.
		PinSetting ps = GpioCfgHelper.getAllPinSettings(cfg).stream().filter(it -> it.getPin().getName().equals(pinName)).findFirst().orElse(null);
		editor.createMenuItems(menu, ps, GpioCfgHelper.instance.findPin(cfg, pinName));
		return menu;
	}

	static MenuItem item(Menu menu, String text) {
		// Matches on the exact text; get throws NoSuchElementException when no item has it.
		return Arrays.stream(menu.getItems()).filter(it -> it.getText().equals(text)).findFirst().get();
	}

	@Test
	public void menuOfConfiguredPinShowsItsFunction() {
		Menu menu = menuOf("P1");
		// The empty texts are separators; the first item names the pad and the pin.
		assertEquals(List.of("PA[0] on P1", "", "Input", "Output", "InputOutput", "", "Not used", "", "Show in Xtext editor", "", "Rename pin"), texts(menu));
		Menu output = item(menu, "Output").getMenu();
		// In the Output submenu, only the function configured on P1 is selected.
		assertEquals(List.of("UART0_TX (UART0 transmit)"), Arrays.stream(output.getItems()).filter(MenuItem::getSelection).map(MenuItem::getText).collect(Collectors.toList()));
		assertFalse(item(menu, "Not used").getSelection());
	}

	@Test
	public void menuOfFreePinIsNotUsed() {
		Menu menu = menuOf("P3");
		assertTrue(item(menu, "Not used").getSelection());
		assertFalse(texts(menu).contains("Rename pin"));
	}

	@Test
	public void menusOfSpecialSystemAndBoardPins() throws Exception {
		assertEquals(List.of("P9", "", "Not configurable"), texts(menuOf("P9")));
		assertEquals(List.of("PAD: P10", "", "Not configurable"), texts(menuOf("P10")));
		// Board pin P8 offers no directions, only Already configured, Show in Xtext editor and
		// Rename pin.
		assertEquals(List.of("PAD: P8", "", "Already configured", "", "Show in Xtext editor", "", "Rename pin"), texts(menuOf("P8")));
		// a PAD with intrinsic functions only
		Family family = (Family) GpioCfgHelperTest.load("intrinsic.gpio", "family F { peripheral GPIO label \"GPIO\" function GPIO_PC0 peripheral GPIO desc \"\""
				+ " pad PC_0 label \"PC[0]\" { GPIO_PC0 inout_or } package P { pin P1 : PC_0 } }").getContents().get(0);
		Menu menu = new Menu(shell);
		// With no setting the pad is free, yet its menu has no direction items.
		editor.createMenuItems(menu, null, family.getPackages().get(0).getPins().get(0));
		assertEquals(List.of("PC[0] on P1", "", "Not configurable"), texts(menu));
	}

	@Test
	public void eachImageHasItsOwnIcon() throws Exception {
		Activator plugin = new Activator();
		// the plug-in's bundle, with the icons of the project
		Field bundle = Plugin.class.getDeclaredField("bundle");
		bundle.setAccessible(true);
		// A Bundle whose getEntry turns the entry path into a file URL relative to the working
		// directory; its other methods return null.
		bundle.set(plugin, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Bundle.class },
				(proxy, method, arguments) -> method.getName().equals("getEntry") ? new File((String) arguments[0]).toURI().toURL() : null));
		// Each image key has to resolve to its own icon file, so the two descriptors differ.
		assertEquals(ImageDescriptor.createFromURL(new File("icons/pin.gif").toURI().toURL()), plugin.getImageDescriptor(Activator.IMG_PIN));
		assertEquals(ImageDescriptor.createFromURL(new File("icons/pinned_ovr.gif").toURI().toURL()), plugin.getImageDescriptor(Activator.IMG_DEC_PIN));
	}

	@Test
	public void caretInTextHighlightsItsPinSetting() throws Exception {
		XtextResource resource = (XtextResource) cfg.eResource();
		String text = resource.getParseResult().getRootNode().getText();
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		// the text editor needs the workbench to be constructed; only its lookup is used here
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
		// allocateInstance makes the editor without running any constructor, so none of its fields
		// are set.
		GpioCfgEditor textEditor = (GpioCfgEditor) unsafe.allocateInstance(GpioCfgEditor.class);
		// A caret of width zero at the start of UART0_RX's setting line.
		TextSelection caret = new TextSelection(text.indexOf("UART0_RX input"), 0);
		new GpioCfgGLSPDiagramEditorTextSelectionHighlighter(editor, caret, textEditor).exec(resource);
		// The caret resolves to the setting that holds that position.
		assertEquals("PIN_UART0_RX", highlighted.getName());
	}

	@Test
	public void renameAcceptsOnlySymbolNames() {
		// okPressed does nothing here, and close runs the checks while the dialog's widgets still
		// exist before it really closes.
		RenameDialog dialog = new RenameDialog(shell, "LED0") {
			@Override
			protected void okPressed() {
			}

			@Override
			public boolean close() {
				Button ok = getButton(IDialogConstants.OK_ID);
				Text text = (Text) Arrays.stream(((org.eclipse.swt.widgets.Composite) getDialogArea()).getChildren()).filter(Text.class::isInstance).findFirst().get();
				// A name with a space disables OK, so does an empty name, and an underscore name
				// enables it again.
				text.setText("LED 1");
				assertFalse(ok.isEnabled());
				text.setText("");
				assertFalse(ok.isEnabled());
				text.setText("LED_1");
				assertTrue(ok.isEnabled());
				return super.close();
			}
		};
		// create builds the widgets without opening a modal loop, so close can be called right
		// away.
		dialog.create();
		dialog.close();
		// The dialog returns the last text typed, even though okPressed does nothing.
		assertEquals("LED_1", dialog.getNewName());
	}

	@Test
	public void loadErrorsReachTheProblemIndication() throws Exception {
		// no workbench to show them
		editor.updateProblemIndication = false;
		ResourceSet resourceSet = editor.getEditingDomain().getResourceSet();
		// as init does before it loads the file
		resourceSet.eAdapters().add(editor.problemIndicationAdapter);
		Resource resource = resourceSet.createResource(URI.createURI("broken.gpiocfg"));
		// An incomplete configuration text is loaded from a stream under a .gpiocfg URI.
		resource.load(new ByteArrayInputStream("configuration package".getBytes()), null);
		// The adapter records an ERROR diagnostic against the resource that failed to load.
		assertEquals(Diagnostic.ERROR, editor.resourceToDiagnosticMap.get(resource).getSeverity());
	}
}
