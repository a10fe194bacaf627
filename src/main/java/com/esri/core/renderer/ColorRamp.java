package com.esri.core.renderer;

/**
 * A range of colours that a classification spreads over its classes.
 */
public abstract class ColorRamp {

	public abstract String toJson() throws Exception;
}
