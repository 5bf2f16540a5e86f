/*
 * Stands in for org.spiritconsorsium.xml.spiritmodel.Spirit.provider.SpiritItemProviderAdapterFactory, the item
 * providers of the SPIRIT (IP-XACT) model (not served). No SPIRIT model is edited here: it adapts nothing.
 */
package org.spiritconsorsium.xml.spiritmodel.Spirit.provider;

import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;

public class SpiritItemProviderAdapterFactory extends AdapterFactoryImpl {
}
