package com.st.stellar.pinmap.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.junit.Test;

import com.st.stellar.pinmap.GpiocfgStandaloneSetup;
import com.st.stellar.pinmap.gpio.gpioDsl.Function;
import com.st.stellar.pinmap.gpioCfg.Board;
import com.st.stellar.pinmap.gpioCfg.GpioCfgFactory;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinProperties;
import com.st.stellar.pinmap.gpioCfg.PinSetting;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlineFunction;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePeripheral;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePeripheralFamily;
import com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data.OutlinePin;

public class GpioCfgHelperTest {

	private static final String DIR = "examples/pinmap-example/";
	private final GpioCfgHelper helper = GpioCfgHelper.instance;

	public static Resource load(String file, String text) throws Exception {
		XtextResourceSet resourceSet = new GpiocfgStandaloneSetup().createInjectorAndDoEMFRegistration().getInstance(XtextResourceSet.class);
		URI uri = URI.createFileURI(new File(DIR + file).getAbsolutePath());
		Resource resource = text == null ? resourceSet.getResource(uri, true) : resourceSet.createResource(uri);
		if (text != null) {
			resource.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null);
		}
		EcoreUtil.resolveAll(resource);
		assertEquals(Collections.emptyList(), resource.getErrors());
		return resource;
	}

	public static PinConfiguration example() throws Exception {
		return (PinConfiguration) load("example.gpiocfg", null).getContents().get(0);
	}

	private Function function(PinConfiguration cfg, String name) {
		return helper.getFamily(cfg).getFunctions().stream().filter(f -> f.getName().equals(name)).findFirst().get();
	}

	@Test
	public void outlineReachesPinsOfExample() throws Exception {
		PinConfiguration cfg = example();
		OutlinePeripheralFamily uart = OutlinePeripheralFamily.getPackagePeripheralFamilies(cfg).stream().filter(f -> f.getName().equals("UART")).findFirst().get();
		OutlinePeripheral uart0 = uart.getPeripheralList().stream().filter(p -> p.getName().equals("UART0")).findFirst().get();
		OutlineFunction tx = uart0.getFunctionsList().stream().filter(f -> f.getName().equals("UART0_TX")).findFirst().get();
		List<String> pins = tx.getPinsList().stream().map(OutlinePin::getName).sorted().collect(Collectors.toList());
		assertEquals(List.of("P1", "P7"), pins);
		PinSetting assigned = tx.getPinsList().stream().filter(p -> p.getName().equals("P1")).findFirst().get().getPinSetting();
		assertEquals("PIN_UART0_TX", assigned.getName());
		assertEquals("PA[0]", helper.getPadName(assigned.getPin()));
	}

	@Test
	public void boardPinsAreConfiguredPads() throws Exception {
		PinConfiguration cfg = example();
		PinSetting led = GpioCfgHelper.getAllPinSettings(cfg).stream().filter(ps -> ps.getName().equals("LED0")).findFirst().get();
		assertTrue(led.eContainer().eContainer() instanceof Board);
		assertTrue(helper.getConfiguredPADs(cfg).stream().anyMatch(p -> p.getKey().getLabel().equals("PB[3]") && p.getValue().getName().equals("GPIO_PB3")));
	}

	@Test
	public void padNameOfPinWithoutPadIsPinName() throws Exception {
		PinConfiguration cfg = example();
		assertEquals("P10", helper.getPadName(helper.findPin(cfg, "P10")));
	}

	@Test
	public void gpioFunctionsAreThoseOfGpioPeripherals() throws Exception {
		PinConfiguration cfg = example();
		assertTrue(helper.isGPIO(function(cfg, "GPIO_PA0")));
		assertFalse(helper.isGPIO(function(cfg, "UART0_TX")));
	}

	@Test
	public void functionAlreadyOnAnotherPin() throws Exception {
		PinConfiguration cfg = example();
		Function tx = function(cfg, "UART0_TX");
		PinSetting owner = GpioCfgHelper.getAllPinSettings(cfg).stream().filter(ps -> ps.getConfig().getAlt() == tx).findFirst().get();
		assertNotEquals(helper.findPin(cfg, "P7"), owner.getPin());
		assertEquals("P1", owner.getPin().getName());
	}

	@Test
	public void packageAndFamilyKnownWithoutAssignedPin() throws Exception {
		PinConfiguration cfg = (PinConfiguration) load("empty.gpiocfg", "configuration \"SR6P3.gpio\" package LQFP12").getContents().get(0);
		assertEquals("LQFP12", helper.getPack(cfg.getPinSetting()).getName());
		assertEquals("SR6P3", helper.getFamily(cfg).getName());
		assertEquals(2, GpioCfgHelper.getPinsForFunction(cfg.getPinSetting(), function(cfg, "UART0_TX")).size());
	}

	@Test
	public void newSettingIsSerialisedWithNames() throws Exception {
		PinConfiguration cfg = example();
		PinSetting setting = GpioCfgFactory.eINSTANCE.createPinSetting();
		setting.setName("PIN_CAN0_TX");
		setting.setPin(helper.findPin(cfg, "P3"));
		PinProperties config = GpioCfgFactory.eINSTANCE.createPinProperties();
		config.setAlt(function(cfg, "CAN0_TX"));
		config.setDirection(com.st.stellar.pinmap.gpioCfg.Direction.OUTPUT);
		setting.setConfig(config);
		GpioCfgHelper.getAllModules(cfg.getPinSetting()).get(0).getPins().add(setting);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cfg.eResource().save(out, null);
		assertTrue(out.toString(StandardCharsets.UTF_8), out.toString(StandardCharsets.UTF_8).matches("(?s).*PIN_CAN0_TX\\s*->\\s*P3\\s*:\\s*CAN0_TX\\s+output.*"));
	}
}
