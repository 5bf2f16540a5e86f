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

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;

public class OutlinePeripheralFamily {
    private String name;
    private Set<OutlinePeripheral> peripherals;
    private PinConfiguration pinConfiguration;

    public OutlinePeripheralFamily(PinConfiguration cfg, String name) {
        this.name = name;
        this.peripherals = null;
        this.pinConfiguration = cfg;
    }

    public List<Function> getFunctionForPeripheral(final OutlinePeripheralFamily peripheralFam) {
        List<Function> _xblockexpression = null;
        {
            final Family family = GpioCfgHelper.instance.getFamily(this.pinConfiguration);
            EList<Function> _functions = family.getFunctions();
            final Functions.Function1<Function, Boolean> _function = (Function it) -> {
                boolean _and = false;
                Peripheral _peripheralRef = it.getPeripheralRef();
                boolean _tripleNotEquals = (_peripheralRef != null);
                if (!_tripleNotEquals) {
                    _and = false;
                } else {
                    String _label = it.getPeripheralRef().getLabel();
                    String _familyName = peripheralFam.getName();
                    boolean _equals = _label.equals(_familyName);
                    _and = _equals;
                }
                return Boolean.valueOf(_and);
            };
            final List<Function> functions = IterableExtensions.<Function>toList(IterableExtensions.<Function>filter(_functions, _function));
            _xblockexpression = functions;
        }
        return _xblockexpression;
    }

    public static List<Peripheral> getPeripherals(final OutlinePeripheralFamily peripheralFam) {
        List<Peripheral> _xblockexpression = null;
        {
            final com.st.stellar.pinmap.gpio.gpioDsl.Package pckg = peripheralFam.getPackage();
            final HashSet<Peripheral> peripherals = new HashSet<Peripheral>();
            EObject _eContainer = pckg.eContainer();
            final Family family = ((Family) _eContainer);
            EList<Configuration> _configurations = family.getConfigurations();
            for (final Configuration configuration : _configurations) {
                {
                    EList<FunctionRef> _functions = configuration.getFunctions();
                    for (final FunctionRef fct : _functions) {

                        boolean equal = fct.getName().getPeripheralRef() != null && fct.getName().getPeripheralRef().getLabel().equals(peripheralFam.name);
                        if (equal) {
                            peripherals.add(fct.getName().getPeripheralRef());
                        }

                    }
                }
            }

            final List<Peripheral> _list = IterableExtensions.<Peripheral>toList(peripherals);
            _xblockexpression = _list;
        }
        return _xblockexpression;
    }

    public String getName() {
        return this.name;
    }

    public com.st.stellar.pinmap.gpio.gpioDsl.Package getPackage() {
        return GpioCfgHelper.instance.getPack(this.pinConfiguration);
    }

    public PinConfiguration getPinConfiguration() {
        return this.pinConfiguration;
    }

    public boolean addPeripheral(final OutlinePeripheral periph) {
        return this.peripherals.add(periph);
    }

    public List<OutlinePeripheral> getPeripheralList() {
        if (this.peripherals == null) {
            {
                HashSet<OutlinePeripheral> _hashSet = new HashSet<OutlinePeripheral>();
                this.peripherals = _hashSet;
                List<Peripheral> _peripheralList = getPackagePeripherals(this.getPackage(), this);
                final Predicate<Peripheral> _function = (Peripheral it) -> {
                    return Boolean.valueOf(it.getLabel().equals(this.name));
                };
                final Consumer<Peripheral> _function_1 = (Peripheral it) -> {
                    final OutlinePeripheral outlinePeripheral = new OutlinePeripheral(this, it);
                    this.addPeripheral(outlinePeripheral);
                };
                _peripheralList.stream().filter(_function).forEach(_function_1);
            }
        }
        return Collections.<OutlinePeripheral>unmodifiableList(this.peripherals.stream().toList());
    }



    public static Set<OutlinePeripheralFamily> getPackagePeripheralFamilies(final PinConfiguration cfg) {
        Set<OutlinePeripheralFamily> _xblockexpression = null;
        {
            final HashSet<String> peripheralSet = new HashSet<String>();
            final com.st.stellar.pinmap.gpio.gpioDsl.Package pack = GpioCfgHelper.instance.getPack(cfg);
            if (pack != null) {
                EList<Pin> _pins = pack.getPins();
                for (final Pin packagePin : _pins) {
                    {
                        final Iterable<ConfigurablePin> configurablePins = Iterables.<ConfigurablePin>filter(packagePin.getPinConfigurations(), ConfigurablePin.class);
                        for (final ConfigurablePin pinConfig : configurablePins) {
                            {
                                final Configuration ref = pinConfig.getRef();
                                EList<FunctionRef> _functions = ref.getFunctions();
                                for (final FunctionRef f : _functions) {
                                    boolean notNull = f.getName().getPeripheralRef() != null;
                                    if (notNull) {
                                        peripheralSet.add(f.getName().getPeripheralRef().getLabel());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            final Functions.Function1<String, OutlinePeripheralFamily> _function = (String it) -> {
                return new OutlinePeripheralFamily(cfg, it);
            };
            final Iterable<OutlinePeripheralFamily> _map = ListExtensions.<String, OutlinePeripheralFamily>map(IterableExtensions.sort(peripheralSet), _function);
            final Set<OutlinePeripheralFamily> _set = IterableExtensions.<OutlinePeripheralFamily>toSet(_map);
            _xblockexpression = _set;
        }
        return _xblockexpression;
    }

    public List<Function> getFunctions(final Configuration config, final Peripheral periph) {
        ArrayList<Function> _xblockexpression = null;
        {
            final ArrayList<Function> list = CollectionLiterals.<Function>newArrayList();
            EList<FunctionRef> _functions = config.getFunctions();
            final Functions.Function1<FunctionRef, Function> _function = (FunctionRef it) -> {
                return it.getName();
            };
            final Iterable<FunctionRef> _filter = IterableExtensions.<FunctionRef>filter(_functions, (FunctionRef it) -> {
                boolean _and = false;
                Peripheral _peripheralRef = it.getName().getPeripheralRef();
                boolean _tripleNotEquals = (_peripheralRef != null);
                if (!_tripleNotEquals) {
                    _and = false;
                } else {
                    String _name = it.getName().getPeripheralRef().getName();
                    String _name_1 = periph.getName();
                    boolean _equals = _name.equals(_name_1);
                    _and = _equals;
                }
                return Boolean.valueOf(_and);
            });
            final Iterable<Function> functions = IterableExtensions.<FunctionRef, Function>map(_filter, _function);
            Iterables.<Function>addAll(list, functions);
            _xblockexpression = list;
        }
        return _xblockexpression;
    }

    /*
     * Get the list of peripherals having functions on the pins of a given package
     */
    public List<Peripheral> getPackagePeripherals(final com.st.stellar.pinmap.gpio.gpioDsl.Package pack, final OutlinePeripheralFamily family) {
        List<Peripheral> _xblockexpression = null;
        {
            if ((pack == null)) {
                return CollectionLiterals.<Peripheral>newArrayList();
            }
            final HashMap<String, Set<String>> functionsMap = new HashMap<String, Set<String>>();
            final Set<Peripheral> peripheralSet = new HashSet<Peripheral>();
            EList<Pin> _pins = pack.getPins();
            for (final Pin pin : _pins) {
                {
                    final Iterable<ConfigurablePin> configurablePins = Iterables.<ConfigurablePin>filter(pin.getPinConfigurations(), ConfigurablePin.class);
                    for (final ConfigurablePin cfg : configurablePins) {
                        {
                            EList<FunctionRef> _functions = cfg.getRef().getFunctions();
                            for (final FunctionRef fctref : _functions) {
                                {
                                    if (fctref.getName().getPeripheralRef() == null) {
                                        continue;
                                    }
                                    final String periphName = fctref.getName().getPeripheralRef().getName();
                                    final String periphDisplayName = fctref.getName().getPeripheralRef().getLabel();
                                    Set<String> funcList = functionsMap.get(periphName);
                                    if ((funcList == null)) {
                                        HashSet<String> _hashSet = new HashSet<String>();
                                        funcList = _hashSet;
                                        functionsMap.put(periphName, funcList);
                                    }
                                    final List<Function> validFunctions = this.getFunctions(cfg.getRef(), fctref.getName().getPeripheralRef());
                                    for (final Function f : validFunctions) {
                                        {
                                            boolean equal = family.getName().equals(periphDisplayName);
                                            // only keep functions of the given family
                                            if (equal) {
                                                funcList.add(f.getName());
                                            }
                                        }
                                    }
                                    int size = validFunctions.size();
                                    boolean gt = size > 0;
                                    if (gt) {
                                        peripheralSet.add(fctref.getName().getPeripheralRef());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            final List<Peripheral> _list = IterableExtensions.<Peripheral>toList(peripheralSet);
            _xblockexpression = _list;
        }
        return _xblockexpression;
    }

    public Set<OutlinePeripheral> dispose() {
    	Set<OutlinePeripheral> _xblockexpression = null;
    	{
    		if(this.peripherals!=null) {
    			Set<OutlinePeripheral> _peripherals = this.peripherals;
    			for(final OutlinePeripheral f : _peripherals) {
    				f.dispose();
    			}
    			this.peripherals.clear();
    			this.peripherals=null;
    		}
    		_xblockexpression = null;
    	}
    	return _xblockexpression;
    }
}
