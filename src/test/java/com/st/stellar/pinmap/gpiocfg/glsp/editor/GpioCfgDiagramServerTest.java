package com.st.stellar.pinmap.gpiocfg.glsp.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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
import org.eclipse.jface.viewers.StructuredSelection;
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

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ClientSession session;
	private GpioCfgModelState state;
	private PinConfiguration cfg;
	private Path file;

	@BeforeClass
	public static void registerLanguages() {
		// as the plug-in's start does
		GpiocfgStandaloneSetup.doSetup();
	}

	@Before
	public void openDiagram() throws Exception {
		for (String name : List.of("SR6P3.gpio", "EvalBoard.gpioboard", "example.gpiocfg")) {
			Files.copy(Path.of("examples/pinmap-example", name), folder.getRoot().toPath().resolve(name));
		}
		file = folder.getRoot().toPath().resolve("example.gpiocfg");
		session = new GpioCfgServerManager().openSession("test", List.of(SetModelAction.KIND, UpdateModelAction.KIND, SetDirtyStateAction.KIND, "status", "startProgress", "endProgress"));
		state = (GpioCfgModelState) session.getInjector().getInstance(EMFModelState.class);
		dispatch(new RequestModelAction(Map.of("sourceUri", file.toUri().toString())));
		cfg = state.getPinConfiguration();
	}

	@Test
	public void assignRenameAndFreeAPin() throws Exception {
		Pin p3 = GpioCfgHelper.instance.findPin(cfg, "P3");
		dispatch(new AssignPinFunctionOperation(cfg, p3, function(p3, "CAN0_TX"), Direction.OUTPUT, "PIN_CAN0_TX"));
		assertTrue(state.isDirty());
		assertEquals("P3 CAN0_TX", label(p3));
		assertTrue(state.getModelElement(p3).get().getCssClasses().contains("configured"));
		dispatch(new SaveModelAction());
		assertFalse(state.isDirty());
		assertTrue(text(), text().contains("PIN_CAN0_TX -> P3 : CAN0_TX output"));

		dispatch(new RenamePinOperation(cfg, setting(p3), "CAN_TX"));
		dispatch(new SaveModelAction());
		assertTrue(text(), text().contains("CAN_TX -> P3 : CAN0_TX output"));

		dispatch(new AssignPinFunctionOperation(cfg, p3, null, null, null));
		dispatch(new SaveModelAction());
		assertFalse(text(), text().contains("-> P3 "));
		assertEquals("P3", label(p3));
		assertTrue(state.getModelElement(p3).get().getCssClasses().contains("free"));
	}

	@Test
	public void aFunctionAssignedElsewhereMoves() throws Exception {
		Pin p1 = GpioCfgHelper.instance.findPin(cfg, "P1");
		Pin p7 = GpioCfgHelper.instance.findPin(cfg, "P7");
		dispatch(new AssignPinFunctionOperation(cfg, p7, function(p7, "UART0_TX"), Direction.OUTPUT, "PIN_UART0_TX"));
		dispatch(new SaveModelAction());
		assertTrue(text(), text().contains("PIN_UART0_TX -> P7 : UART0_TX output"));
		assertFalse(text(), text().contains("-> P1 "));
		assertEquals("P1", label(p1));
		assertEquals("P7 UART0_TX", label(p7));
	}

	@Test
	public void aSelectedBoardPinHasItsBoardSetting() {
		GpioCfgGLSPDiagramEditor editor = new GpioCfgGLSPDiagramEditor() {
			@Override
			public Injector getInjector() {
				return session.getInjector();
			}
		};
		Pin p8 = GpioCfgHelper.instance.findPin(cfg, "P8");
		assertTrue(editor.isBoardPin(editor.getSelectedPinSetting(new StructuredSelection(state.getModelElement(p8).get())).get()));
	}

	private void dispatch(Action action) throws Exception {
		session.getActionDispatcher().dispatch(action).get(30, TimeUnit.SECONDS);
	}

	private FunctionRef function(Pin pin, String name) {
		return ((ConfigurablePin) pin.getPinConfigurations().get(0)).getRef().getFunctions().stream()
				.filter(ref -> ref.getName().getName().equals(name)).findFirst().get();
	}

	private com.st.stellar.pinmap.gpioCfg.PinSetting setting(Pin pin) {
		return GpioCfgHelper.getAllPinSettings(cfg).stream().filter(it -> it.getPin() == pin).findFirst().get();
	}

	private String label(Pin pin) {
		GModelElement node = state.getModelElement(pin).get();
		return ((GLabel) node.getChildren().get(0)).getText();
	}

	private String text() throws Exception {
		return Files.readString(file);
	}
}
