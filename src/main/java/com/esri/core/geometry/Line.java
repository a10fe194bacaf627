package com.esri.core.geometry;

/**
 * A single segment. The engine refuses it where it needs a whole geometry;
 * nothing builds one with coordinates, so it is always empty.
 */
public final class Line extends Geometry {
	private static final long serialVersionUID = 1L;

	@Override
	public Type getType() {
		return Type.LINE;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		envelope.setEmpty();
	}
}
