/*
 * Formats by kind of object. A resource goes through the inherited resource formatting. A module
 * gets line breaks before itself, each of its pin settings and its closing brace, plus an indented
 * body. A board gets an indented body and its closing brace on a new line before its contents are
 * formatted. Any other model object gets the inherited object formatting.
 */
package com.st.stellar.pinmap.formatting2;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.xtext.formatting2.AbstractFormatter2;
import org.eclipse.xtext.formatting2.IFormattableDocument;
import org.eclipse.xtext.formatting2.regionaccess.ISemanticRegionsFinder;
import org.eclipse.xtext.resource.XtextResource;

import com.st.stellar.pinmap.gpioCfg.Board;
import com.st.stellar.pinmap.gpioCfg.Module;
import com.st.stellar.pinmap.gpioCfg.PinSetting;

/** Layout of a pin configuration or board: a module per line, each pin setting of a module on its own indented line. */
public class GpiocfgFormatter extends AbstractFormatter2 {

	@Override
	public void format(Object object, IFormattableDocument document) {
		if (object instanceof XtextResource) {
			_format((XtextResource) object, document);
		} else if (object instanceof Module) {
			ISemanticRegionsFinder regions = textRegionExtensions.regionFor((Module) object);
			// Keeps the existing line breaks before a module but clamps them to one or two: none
			// becomes one and three become two, so one blank line between modules survives.
			document.prepend((Module) object, it -> it.setNewLines(1, 1, 2));
			document.interior(regions.keyword("{"), regions.keyword("}"), it -> it.indent());
			for (PinSetting pin : ((Module) object).getPins()) {
				document.prepend(pin, it -> it.setNewLines(1));
			}
			document.prepend(regions.keyword("}"), it -> it.setNewLines(1));
		} else if (object instanceof Board) {
			ISemanticRegionsFinder regions = textRegionExtensions.regionFor((Board) object);
			document.interior(regions.keyword("{"), regions.keyword("}"), it -> it.indent());
			document.prepend(regions.keyword("}"), it -> it.setNewLines(1));
			// The inherited object formatting then formats each object the board contains, passing
			// each back through this method.
			_format((Board) object, document);
		} else if (object instanceof EObject) {
			_format((EObject) object, document);
		}
	}
}
