package com.st.stellar.pinmap.gpio;

/**
 * Guice bindings of the device description language (the generated defaults).
 */
public class GpioDslRuntimeModule extends AbstractGpioDslRuntimeModule {
}
