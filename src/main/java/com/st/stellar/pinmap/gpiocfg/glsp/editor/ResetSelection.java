package com.st.stellar.pinmap.gpiocfg.glsp.editor;

/**
 * Selection sent by the outline to clear the highlighted pins of the diagram.
 */
public class ResetSelection {
}
