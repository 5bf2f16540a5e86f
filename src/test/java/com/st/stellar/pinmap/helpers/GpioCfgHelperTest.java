/*
 * Checks GpioCfgHelper's lookups on the example configuration and on configurations parsed from
 * inline text. load is shared with the editor tests: it reads a file from the examples folder, or
 * parses the given text under a URI in that folder, then resolves every reference and fails on any
 * parse error.
 */
package com.st.stellar.pinmap.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.junit.Test;

import com.st.stellar.pinmap.GpiocfgStandaloneSetup;
import com.st.stellar.pinmap.gpio.gpioDsl.Function;
import com.st.stellar.pinmap.gpioCfg.Board;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinSetting;

public class GpioCfgHelperTest {

	private static final String DIR = "examples/pinmap-example/";
	private final GpioCfgHelper helper = GpioCfgHelper.instance;

	public static Resource load(String file, String text) throws Exception {
		XtextResourceSet resourceSet = new GpiocfgStandaloneSetup().createInjectorAndDoEMFRegistration().getInstance(XtextResourceSet.class);
		URI uri = URI.createFileURI(new File(DIR + file).getAbsolutePath());
		// Without text the file is read from disk. With text, an empty resource is created at that
		// URI and filled from the string, so the resource has the examples folder as its location.
		Resource resource = text == null ? resourceSet.getResource(uri, true) : resourceSet.createResource(uri);
		if (text != null) {
			resource.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null);
		}
		// Loads the files the resource refers to, such as the device file.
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
	public void boardPinsAreConfiguredPads() throws Exception {
		PinConfiguration cfg = example();
		PinSetting led = GpioCfgHelper.getAllPinSettings(cfg).stream().filter(ps -> ps.getName().equals("LED0")).findFirst().get();
		// LED0's setting sits two containers below a Board, the board file's part of the
		// configuration.
		assertTrue(led.eContainer().eContainer() instanceof Board);
		// A board setting's pad also counts among the configured pads, here PB[3] with GPIO_PB3.
		assertTrue(helper.getConfiguredPADs(cfg).stream().anyMatch(p -> p.getKey().getLabel().equals("PB[3]") && p.getValue().getName().equals("GPIO_PB3")));
	}

	@Test
	public void gpioFunctionsAreThoseOfGpioPeripherals() throws Exception {
		PinConfiguration cfg = example();
		// A function counts as GPIO through its peripheral: GPIO_PA0 does, and UART0_TX does not.
		assertTrue(helper.isGPIO(function(cfg, "GPIO_PA0")));
		assertFalse(helper.isGPIO(function(cfg, "UART0_TX")));
	}

	@Test
	public void packageAndFamilyKnownWithoutAssignedPin() throws Exception {
		// Names only the device file and the package, and assigns no pin.
		PinConfiguration cfg = (PinConfiguration) load("empty.gpiocfg", "configuration \"SR6P3.gpio\" package LQFP12").getContents().get(0);
		assertEquals("LQFP12", helper.getPack(cfg.getPinSetting()).getName());
		assertEquals("SR6P3", helper.getFamily(cfg).getName());
		// The pins that offer UART0_TX are found without any setting, here two (P1 and P7 in the
		// outline test).
		assertEquals(2, GpioCfgHelper.getPinsForFunction(cfg.getPinSetting(), function(cfg, "UART0_TX")).size());
	}
}
