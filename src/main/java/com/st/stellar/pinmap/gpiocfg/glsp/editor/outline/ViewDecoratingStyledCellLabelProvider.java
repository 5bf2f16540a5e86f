package com.st.stellar.pinmap.gpiocfg.glsp.editor.outline;

import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.jface.viewers.ILabelDecorator;

/**
 * Styled labels of the outline with the decorator applied; tooltips come from the label provider.
 */
public class ViewDecoratingStyledCellLabelProvider extends DecoratingStyledCellLabelProvider {

	public ViewDecoratingStyledCellLabelProvider(IStyledLabelProvider labelProvider, ILabelDecorator decorator,
			IDecorationContext decorationContext) {
		super(labelProvider, decorator, decorationContext);
	}
}
