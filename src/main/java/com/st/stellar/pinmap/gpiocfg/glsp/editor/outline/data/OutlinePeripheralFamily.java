/*
 * Represents one peripheral-family node of the pin outline, named by a peripheral label and bound
 * to a PinConfiguration, from which the device Package and Family are reached through
 * GpioCfgHelper. getPackagePeripheralFamilies creates one node for each distinct label found among
 * the functions of the package pins' configurable pin settings. The child OutlinePeripheral set is
 * built lazily on the first getPeripheralList call. It holds the package peripherals whose label
 * equals this node's name and stays cached until dispose clears it. The other methods query
 * functions and peripherals by label or by peripheral name.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor.outline.data;

import com.google.common.collect.Iterables;
import com.st.stellar.pinmap.gpio.gpioDsl.ConfigurablePin;
import com.st.stellar.pinmap.gpio.gpioDsl.Configuration;
import com.st.stellar.pinmap.gpio.gpioDsl.Family;
import com.st.stellar.pinmap.gpio.gpioDsl.Function;
import com.st.stellar.pinmap.gpio.gpioDsl.FunctionRef;
import com.st.stellar.pinmap.gpio.gpioDsl.Peripheral;
import com.st.stellar.pinmap.gpio.gpioDsl.Pin;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;

public class OutlinePeripheralFamily {
    /**
     * Compared against Peripheral.getLabel(), not getName(), everywhere in this class.
     */
    private String name;
    /**
     * Null until getPeripheralList fills it and null again after dispose, so addPeripheral throws
     * NullPointerException if it is called outside that window.
     */
    private Set<OutlinePeripheral> peripherals;
    private PinConfiguration pinConfiguration;

    public OutlinePeripheralFamily(PinConfiguration cfg, String name) {
        this.name = name;
        this.peripherals = null;
        this.pinConfiguration = cfg;
    }

    /**
     * Uses the argument's name but this node's configuration to find the Family, and returns every
     * family function whose peripheral label equals that name.
     */
    public List<Function> getFunctionForPeripheral(final OutlinePeripheralFamily peripheralFam) {
        final Family family = GpioCfgHelper.instance.getFamily(this.pinConfiguration);
        final Functions.Function1<Function, Boolean> inFamily = (Function it) -> {
            return Boolean.valueOf(it.getPeripheralRef() != null && it.getPeripheralRef().getLabel().equals(peripheralFam.getName()));
        };
        return IterableExtensions.<Function>toList(IterableExtensions.<Function>filter(family.getFunctions(), inFamily));
    }

    /**
     * Searches every Configuration of the Family that contains this node's package, not only the
     * package pins. The cast throws ClassCastException if the container is not a Family. The
     * HashSet removes duplicates, so the list order is unspecified.
     */
    public static List<Peripheral> getPeripherals(final OutlinePeripheralFamily peripheralFam) {
        final com.st.stellar.pinmap.gpio.gpioDsl.Package pckg = peripheralFam.getPackage();
        final HashSet<Peripheral> peripherals = new HashSet<Peripheral>();
        final Family family = (Family) pckg.eContainer();
        for (final Configuration configuration : family.getConfigurations()) {
            for (final FunctionRef fct : configuration.getFunctions()) {
                if (fct.getName().getPeripheralRef() != null && fct.getName().getPeripheralRef().getLabel().equals(peripheralFam.name)) {
                    peripherals.add(fct.getName().getPeripheralRef());
                }
            }
        }
        return IterableExtensions.<Peripheral>toList(peripherals);
    }

    public String getName() {
        return this.name;
    }

    /**
     * Resolved again from the configuration on each call instead of being cached.
     */
    public com.st.stellar.pinmap.gpio.gpioDsl.Package getPackage() {
        return GpioCfgHelper.instance.getPack(this.pinConfiguration);
    }

    public PinConfiguration getPinConfiguration() {
        return this.pinConfiguration;
    }

    public boolean addPeripheral(final OutlinePeripheral periph) {
        return this.peripherals.add(periph);
    }

    /**
     * Fills the cache once, keeping from all package peripherals only those whose label equals
     * this family's name. The returned unmodifiable list is a fresh snapshot that follows HashSet
     * iteration order, not sorted order.
     */
    public List<OutlinePeripheral> getPeripheralList() {
        if (this.peripherals == null) {
            this.peripherals = new HashSet<OutlinePeripheral>();
            final Predicate<Peripheral> inFamily = (Peripheral it) -> {
                return Boolean.valueOf(it.getLabel().equals(this.name));
            };
            final Consumer<Peripheral> addOutlinePeripheral = (Peripheral it) -> {
                this.addPeripheral(new OutlinePeripheral(this, it));
            };
            getPackagePeripherals(this.getPackage(), this).stream().filter(inFamily).forEach(addOutlinePeripheral);
        }
        return Collections.<OutlinePeripheral>unmodifiableList(this.peripherals.stream().toList());
    }



    public static Set<OutlinePeripheralFamily> getPackagePeripheralFamilies(final PinConfiguration cfg) {
        // Collects labels in a set so that each family appears once, no matter how many pins or
        // functions share the label.
        final HashSet<String> peripheralSet = new HashSet<String>();
        final com.st.stellar.pinmap.gpio.gpioDsl.Package pack = GpioCfgHelper.instance.getPack(cfg);
        // With no package the result is an empty set.
        if (pack != null) {
            for (final Pin packagePin : pack.getPins()) {
                final Iterable<ConfigurablePin> configurablePins = Iterables.<ConfigurablePin>filter(packagePin.getPinConfigurations(), ConfigurablePin.class);
                for (final ConfigurablePin pinConfig : configurablePins) {
                    for (final FunctionRef f : pinConfig.getRef().getFunctions()) {
                        if (f.getName().getPeripheralRef() != null) {
                            peripheralSet.add(f.getName().getPeripheralRef().getLabel());
                        }
                    }
                }
            }
        }
        final Functions.Function1<String, OutlinePeripheralFamily> newFamily = (String it) -> {
            return new OutlinePeripheralFamily(cfg, it);
        };
        // The labels are sorted before each one is wrapped in a new node and the result is
        // gathered into a set.
        return IterableExtensions.<OutlinePeripheralFamily>toSet(ListExtensions.<String, OutlinePeripheralFamily>map(IterableExtensions.sort(peripheralSet), newFamily));
    }

    /**
     * Unlike the label-based lookups, this matches on peripheral name, so it picks out exactly one
     * peripheral's functions within one configuration.
     */
    public List<Function> getFunctions(final Configuration config, final Peripheral periph) {
        final ArrayList<Function> list = CollectionLiterals.<Function>newArrayList();
        final Functions.Function1<FunctionRef, Function> function = (FunctionRef it) -> {
            return it.getName();
        };
        final Iterable<FunctionRef> ofPeripheral = IterableExtensions.<FunctionRef>filter(config.getFunctions(), (FunctionRef it) -> {
            return Boolean.valueOf(it.getName().getPeripheralRef() != null && it.getName().getPeripheralRef().getName().equals(periph.getName()));
        });
        Iterables.<Function>addAll(list, IterableExtensions.<FunctionRef, Function>map(ofPeripheral, function));
        return list;
    }

    /*
     * Get the list of peripherals having functions on the pins of a given package
     */
    public List<Peripheral> getPackagePeripherals(final com.st.stellar.pinmap.gpio.gpioDsl.Package pack, final OutlinePeripheralFamily family) {
        // The result holds peripherals from every family on the package pins; getPeripheralList
        // does the family filtering afterwards.
        if (pack == null) {
            return CollectionLiterals.<Peripheral>newArrayList();
        }
        final HashMap<String, Set<String>> functionsMap = new HashMap<String, Set<String>>();
        final Set<Peripheral> peripheralSet = new HashSet<Peripheral>();
        for (final Pin pin : pack.getPins()) {
            final Iterable<ConfigurablePin> configurablePins = Iterables.<ConfigurablePin>filter(pin.getPinConfigurations(), ConfigurablePin.class);
            for (final ConfigurablePin cfg : configurablePins) {
                for (final FunctionRef fctref : cfg.getRef().getFunctions()) {
                    // Functions with no peripheral cannot belong to any family, so they are
                    // skipped.
                    if (fctref.getName().getPeripheralRef() == null) {
                        continue;
                    }
                    final String periphName = fctref.getName().getPeripheralRef().getName();
                    final String periphDisplayName = fctref.getName().getPeripheralRef().getLabel();
                    Set<String> funcList = functionsMap.get(periphName);
                    if (funcList == null) {
                        funcList = new HashSet<String>();
                        functionsMap.put(periphName, funcList);
                    }
                    // Re-reads, within the same configuration, every function bound to this
                    // function's peripheral by name.
                    final List<Function> validFunctions = this.getFunctions(cfg.getRef(), fctref.getName().getPeripheralRef());
                    for (final Function f : validFunctions) {
                        // only keep functions of the given family
                        if (family.getName().equals(periphDisplayName)) {
                            funcList.add(f.getName());
                        }
                    }
                    if (validFunctions.size() > 0) {
                        // The HashSet keeps one entry per peripheral even when many pins or
                        // configurations refer to it.
                        peripheralSet.add(fctref.getName().getPeripheralRef());
                    }
                }
            }
        }
        return IterableExtensions.<Peripheral>toList(peripheralSet);
    }

    /**
     * Disposes each child before clearing, then resets the cache to null so the next
     * getPeripheralList call rebuilds it. Calling it twice is harmless, and it always returns
     * null.
     */
    public Set<OutlinePeripheral> dispose() {
    	if(this.peripherals!=null) {
    		for(final OutlinePeripheral f : this.peripherals) {
    			f.dispose();
    		}
    		this.peripherals.clear();
    		this.peripherals=null;
    	}
    	return null;
    }
}
