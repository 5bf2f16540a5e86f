/*
 * Drives the pin configuration diagram end to end through a server session, the way the diagram
 * editor's pin menus, rename and save do. openDiagram copies the example device, board and
 * configuration files into a fresh temporary folder and loads the configuration with a model
 * request. Each test then dispatches actions and waits for them, and checks the model state's
 * dirty flag, the labels and CSS classes of the diagram nodes, and the text written to disk. The
 * anonymous editor shares the session with the tests: its selection comes from the field selected,
 * and its dispatch records the last future in dispatched so that choose can wait for what a menu
 * item sends. Confirmation dialogs are answered by timers that are set before the menu item is
 * chosen.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.emf.ecore.EObject;

import org.eclipse.glsp.graph.GLabel;
import org.eclipse.glsp.graph.GModelElement;
import org.eclipse.glsp.server.actions.Action;
import org.eclipse.glsp.server.actions.SaveModelAction;
import org.eclipse.glsp.server.actions.SetDirtyStateAction;
import org.eclipse.glsp.server.emf.EMFModelState;
import org.eclipse.glsp.server.features.core.model.RequestModelAction;
import org.eclipse.glsp.server.features.core.model.SetModelAction;
import org.eclipse.glsp.server.features.core.model.UpdateModelAction;
import org.eclipse.glsp.server.session.ClientSession;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.inject.Injector;
import com.st.stellar.pinmap.GpiocfgStandaloneSetup;
import com.st.stellar.pinmap.gpio.gpioDsl.ConfigurablePin;
import com.st.stellar.pinmap.gpio.gpioDsl.Direction;
import com.st.stellar.pinmap.gpio.gpioDsl.FunctionRef;
import com.st.stellar.pinmap.gpio.gpioDsl.Pin;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpiocfg.glsp.server.model.GpioCfgModelState;
import com.st.stellar.pinmap.gpiocfg.glsp.server.operations.AssignPinFunctionOperation;
import com.st.stellar.pinmap.gpiocfg.glsp.server.operations.RenamePinOperation;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;

public class GpioCfgDiagramServerTest {

	/**
	 * A new folder for each test, so one test's saves never reach the next test or the examples
	 * directory.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ClientSession session;
	/**
	 * The session's model state, cast from its EMFModelState binding; tests read the dirty flag
	 * and the diagram nodes from it.
	 */
	private GpioCfgModelState state;
	/**
	 * Read from the state only after the first model request has completed.
	 */
	private PinConfiguration cfg;
	private Path file;
	/**
	 * The diagram node the editor reports as selected; choose and boardAndUnconfigurablePins set
	 * it before they ask the editor for menus or for the selected setting.
	 */
	private GModelElement selected;
	/**
	 * Future of the last action the editor dispatched; choose resets it to a completed future, so
	 * a menu item that sends nothing is not waited on.
	 */
	private CompletableFuture<Void> dispatched;

	/** The diagram editor on the session; the test stands in for the selection of its browser and for its site. */
	private final GpioCfgGLSPDiagramEditor editor = new GpioCfgGLSPDiagramEditor() {
		// Gives the session's injector, so what the editor looks up comes from this session.
		@Override
		public Injector getInjector() {
			return session.getInjector();
		}

		@Override
		public ISelection getSelection() {
			return new StructuredSelection(selected);
		}

		// Selections the editor pushes are dropped, so only the field selected decides what is
		// selected.
		@Override
		public void setSelection(ISelection selection) {
		}

		@Override
		public CompletableFuture<Void> dispatch(Action action) {
			// Keeps the future, so choose can wait on what a menu handler dispatched.
			return dispatched = session.getActionDispatcher().dispatch(action);
		}

		@Override
		public IWorkbenchPartSite getSite() {
			Shell shell = GpioCfgGLSPDiagramEditorTest.shell;
			// A proxy site whose getShell returns the shared test shell; every other method
			// returns null.
			return (IEditorSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IEditorSite.class },
					(proxy, method, arguments) -> method.getName().equals("getShell") ? shell : null);
		}
	};

	@BeforeClass
	public static void registerLanguages() throws Exception {
		// the plug-in's images and a shell for the pin menus
		GpioCfgGLSPDiagramEditorTest.setUp();
		// as the plug-in's start does
		GpiocfgStandaloneSetup.doSetup();
	}

	@Before
	public void openDiagram() throws Exception {
		// All three files are copied together because the configuration names the device file, and
		// a rename can write the board file next to it.
		for (String name : List.of("SR6P3.gpio", "EvalBoard.gpioboard", "example.gpiocfg")) {
			Files.copy(Path.of("examples/pinmap-example", name), folder.getRoot().toPath().resolve(name));
		}
		file = folder.getRoot().toPath().resolve("example.gpiocfg");
		// Opens a session named "test" and passes the action kinds listed here: set and update
		// model, dirty state, status and the two progress kinds.
		session = new GpioCfgServerManager().openSession("test", List.of(SetModelAction.KIND, UpdateModelAction.KIND, SetDirtyStateAction.KIND, "status", "startProgress", "endProgress"));
		state = (GpioCfgModelState) session.getInjector().getInstance(EMFModelState.class);
		// The load goes through a model request for the file URI, as a client's would; cfg can be
		// read only after dispatch has waited for it to finish.
		dispatch(new RequestModelAction(Map.of("sourceUri", file.toUri().toString())));
		cfg = state.getPinConfiguration();
	}

	@Test
	public void assignRenameAndFreeAPinFromItsMenu() throws Exception {
		// Free pin P3 gets CAN0_TX as output. The label then shows the pin and the function, and
		// the node gets the configured class. The save clears the dirty flag and writes a setting
		// named PIN_ plus the function name, PIN_CAN0_TX, inside a CAN module block.
		Pin p3 = GpioCfgHelper.instance.findPin(cfg, "P3");
		choose(p3, "Output", "CAN0_TX (CAN0 transmit)");
		assertTrue(state.isDirty());
		assertEquals("P3 CAN0_TX", label(p3));
		assertTrue(state.getModelElement(p3).get().getCssClasses().contains("configured"));
		dispatch(new SaveModelAction());
		assertFalse(state.isDirty());
		assertTrue(text(), text().contains("module CAN {\n\tPIN_CAN0_TX -> P3 : CAN0_TX output"));

		// the rename dialog needs the workbench
		dispatch(new RenamePinOperation(cfg, setting(p3), "CAN_TX"));
		dispatch(new SaveModelAction());
		assertTrue(text(), text().contains("CAN_TX -> P3 : CAN0_TX output"));

		// Not used removes the setting. With no other CAN setting left, the CAN module block also
		// leaves the text, and the node becomes free.
		choose(p3, "Not used");
		dispatch(new SaveModelAction());
		assertFalse(text(), text().contains("-> P3 "));
		assertFalse(text(), text().contains("module CAN"));
		assertEquals("P3", label(p3));
		assertTrue(state.getModelElement(p3).get().getCssClasses().contains("free"));
	}

	@Test
	public void aFunctionOnAnotherPinMovesOnlyWhenConfirmed() throws Exception {
		Pin p1 = GpioCfgHelper.instance.findPin(cfg, "P1");
		Pin p7 = GpioCfgHelper.instance.findPin(cfg, "P7");
		List<String> questions = new ArrayList<>();
		// Runs 200 ms later on the display thread, by which time choose has brought up the dialog,
		// and cancels it.
		Display.getDefault().timerExec(200, () -> answer("Cancel", questions));
		choose(p7, "Output", "UART0_TX (UART0 transmit)");
		// The cancelled move leaves the model clean and UART0_TX on P1.
		assertFalse(state.isDirty());
		assertEquals("P1 UART0_TX", label(p1));

		Display.getDefault().timerExec(200, () -> answer("Confirm", questions));
		choose(p7, "Output", "UART0_TX (UART0 transmit)");
		assertEquals("P1", label(p1));
		assertEquals("P7 UART0_TX", label(p7));
		// Each attempt asked once, so two questions are noted; only the confirmed one's text is
		// checked.
		assertEquals(2, questions.size());
		assertTrue(questions.get(1), questions.get(1).startsWith("Function is already defined: "));
		assertTrue(questions.get(1), questions.get(1).contains("It will be removed from PAD 'PA[0]' (pin 'P1')"));
	}

	@Test
	public void aSettingWithoutFunctionLeavesThePinMenusWorking() throws Exception {
		Pin p2 = GpioCfgHelper.instance.findPin(cfg, "P2");
		Pin p3 = GpioCfgHelper.instance.findPin(cfg, "P3");
		// a setting without its function, as a text that misses it is read
		setting(p2).getConfig().setAlt(null);
		choose(p3, "Output", "CAN0_TX (CAN0 transmit)");
		assertEquals("P3 CAN0_TX", label(p3));
		// P2's label shows no function once its setting has lost it.
		assertEquals("P2", label(p2));
		choose(p2, "Input", "UART1_RX (UART1 receive)");
		assertEquals("P2 UART1_RX", label(p2));
	}

	@Test
	public void savedSettingsHaveTheirPlaceInTheSavedText() throws Exception {
		com.st.stellar.pinmap.gpioCfg.PinSetting adc = setting(GpioCfgHelper.instance.findPin(cfg, "P5"));
		Pin p2 = GpioCfgHelper.instance.findPin(cfg, "P2");
		// An assignment of P1 with all nulls, then a rename of P2; each is saved and checked in
		// turn.
		for (Action change : List.of(new AssignPinFunctionOperation(cfg, GpioCfgHelper.instance.findPin(cfg, "P1"), null, null, null),
				new RenamePinOperation(cfg, setting(p2), "RX"))) {
			dispatch(change);
			dispatch(new SaveModelAction());
			// The offset comes from the setting's node and the line from the file as saved, so
			// after each save the node must point into the new text at the ADC setting's line.
			assertEquals("PIN_ADC0_IN0 -> P5 : ADC0_IN0 input", lineOf(adc));
		}
		assertEquals("RX -> P2 : UART0_RX input", lineOf(setting(p2)));
	}

	@Test
	public void saveWritesOnlyTheChangedFilesInTheirLayout() throws Exception {
		Path board = file.resolveSibling("EvalBoard.gpioboard");
		String boardText = Files.readString(board);
		// Modification times are taken before the change, so files that are not rewritten compare
		// equal afterwards.
		FileTime deviceTime = Files.getLastModifiedTime(file.resolveSibling("SR6P3.gpio"));
		FileTime cfgTime = Files.getLastModifiedTime(file);
		dispatch(new RenamePinOperation(cfg, setting(GpioCfgHelper.instance.findPin(cfg, "P8")), "LED1"));
		dispatch(new SaveModelAction());
		// Only LED0 changes to LED1; the rest of the board text keeps its layout.
		assertEquals(boardText.replace("LED0", "LED1"), Files.readString(board));
		assertEquals(deviceTime, Files.getLastModifiedTime(file.resolveSibling("SR6P3.gpio")));
		assertEquals(cfgTime, Files.getLastModifiedTime(file));
	}

	@Test
	public void reloadingTheFileDiscardsTheDiagramsChanges() throws Exception {
		// The change is made only so that the state is dirty before the reload.
		dispatch(new AssignPinFunctionOperation(cfg, GpioCfgHelper.instance.findPin(cfg, "P1"), null, null, null));
		assertTrue(state.isDirty());
		// as the editor asks after an outside change
		dispatch(new RequestModelAction(Map.of("sourceUri", file.toUri().toString())));
		assertFalse(state.isDirty());
	}

	@Test
	public void boardAndUnconfigurablePins() {
		Pin p8 = GpioCfgHelper.instance.findPin(cfg, "P8");
		// A board pin's node carries only the board class, and a pin that cannot be configured
		// carries only notConfigurable.
		assertEquals(List.of("board"), state.getModelElement(p8).get().getCssClasses());
		assertEquals(List.of("notConfigurable"), state.getModelElement(GpioCfgHelper.instance.findPin(cfg, "P9")).get().getCssClasses());
		selected = state.getModelElement(p8).get();
		// With P8's node selected, the editor maps the selection to its setting and reports that
		// setting as a board pin.
		assertTrue(editor.isBoardPin(editor.getSelectedPinSetting(editor.getSelection()).get()));
	}

	/** Chooses the item at the path in the menu of the pin, as the user does, and waits for what it dispatches. */
	private void choose(Pin pin, String... path) throws Exception {
		// Stays completed if the chosen item dispatches nothing, so the wait below returns at
		// once.
		dispatched = CompletableFuture.completedFuture(null);
		selected = state.getModelElement(pin).get();
		Menu menu = new Menu(GpioCfgGLSPDiagramEditorTest.shell);
		// Builds the menu the editor shows for the node in selected.
		editor.createMenuItems(menu);
		MenuItem item = null;
		// Each text picks an item of the current menu, and that item's submenu becomes the menu
		// for the next text. The path must end on the item to choose.
		for (String text : path) {
			item = GpioCfgGLSPDiagramEditorTest.item(menu, text);
			menu = item.getMenu();
		}
		// Marks the item as selected before the event, as a click does, so a handler that reads
		// the item's selection sees it checked.
		item.setSelection(true);
		item.notifyListeners(SWT.Selection, new Event());
		// Throws TimeoutException if the action is not done within 30 seconds.
		dispatched.get(30, TimeUnit.SECONDS);
	}

	/** Notes the title and text of the dialog the editor shows and answers it with the button. */
	private static void answer(String button, List<String> questions) {
		for (Shell dialog : Display.getDefault().getShells()) {
			// Only dialogs have a parent; the shared test shell was made on the display and has
			// none.
			if (dialog.getParent() != null) {
				// Notes the question as the title, a colon and a space, then every label text of
				// the dialog joined with nothing between them.
				questions.add(dialog.getText() + ": " + controls(dialog).filter(Label.class::isInstance).map(it -> ((Label) it).getText()).collect(Collectors.joining()));
				// Presses the first button whose text is exactly the one given, or closes the
				// dialog if it has no such button.
				controls(dialog).filter(it -> it instanceof Button && ((Button) it).getText().equals(button)).findFirst()
						.ifPresentOrElse(it -> it.notifyListeners(SWT.Selection, new Event()), dialog::close);
			}
		}
	}

	private static Stream<Control> controls(Control control) {
		// Depth-first: each control comes before its children, and only composites are descended
		// into.
		return control instanceof Composite ? Stream.concat(Stream.of(control),
				Arrays.stream(((Composite) control).getChildren()).flatMap(GpioCfgDiagramServerTest::controls)) : Stream.of(control);
	}

	/** The line of the saved text where "Show in Xtext editor" puts the caret for the setting. */
	private String lineOf(EObject setting) throws Exception {
		// Offset of the setting's node in the parsed text.
		int offset = NodeModelUtils.findActualNodeFor(setting).getOffset();
		String text = text();
		// The line runs from the offset to the next newline; if no newline follows, indexOf gives
		// -1 and substring throws.
		return text.substring(offset, text.indexOf('\n', offset));
	}

	private void dispatch(Action action) throws Exception {
		// Waits up to 30 seconds; a failure in the action comes back as an ExecutionException.
		session.getActionDispatcher().dispatch(action).get(30, TimeUnit.SECONDS);
	}

	private FunctionRef function(Pin pin, String name) {
		return ((ConfigurablePin) pin.getPinConfigurations().get(0)).getRef().getFunctions().stream()
				.filter(ref -> ref.getName().getName().equals(name)).findFirst().get();
	}

	private com.st.stellar.pinmap.gpioCfg.PinSetting setting(Pin pin) {
		// The first setting whose pin is this same Pin object; get throws NoSuchElementException
		// when the pin has no setting.
		return GpioCfgHelper.getAllPinSettings(cfg).stream().filter(it -> it.getPin() == pin).findFirst().get();
	}

	private String label(Pin pin) {
		GModelElement node = state.getModelElement(pin).get();
		// The pin's label is taken as the node's first child.
		return ((GLabel) node.getChildren().get(0)).getText();
	}

	private String text() throws Exception {
		// Reads the saved file from disk, not the model in memory.
		return Files.readString(file);
	}
}
