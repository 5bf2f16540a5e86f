package com.st.stellar.pinmap.gpiocfg.glsp.server;

import java.util.List;

import org.eclipse.glsp.server.diagram.BaseDiagramConfiguration;
import org.eclipse.glsp.server.types.EdgeTypeHint;
import org.eclipse.glsp.server.types.ShapeTypeHint;

/** The pin diagram has no edges, nothing to create, and its elements come placed by the server. */
public class GpioCfgDiagramConfiguration extends BaseDiagramConfiguration {

	@Override
	public List<ShapeTypeHint> getShapeTypeHints() {
		return List.of();
	}

	@Override
	public List<EdgeTypeHint> getEdgeTypeHints() {
		return List.of();
	}

	@Override
	public boolean needsClientLayout() {
		return false;
	}
}
