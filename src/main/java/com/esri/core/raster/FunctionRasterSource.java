package com.esri.core.raster;

import com.esri.core.analysis.Function;

import java.util.LinkedList;

/**
 * A raster source made by analysis functions, such as a viewshed; the last function gives the
 * output.
 */
public class FunctionRasterSource extends RasterSource {
	private static final long serialVersionUID = 1L;

	private transient LinkedList<Function> functions = new LinkedList<Function>();

	public LinkedList<Function> getFunctions() {
		return functions;
	}

	public void setFunctions(LinkedList<Function> functions) {
		this.functions = functions;
	}

	/**
	 * Returns the handle of the last function, or 0 when there is none.
	 */
	@Override
	public long getId() {
		return functions == null || functions.isEmpty() ? 0 : functions.getLast().getId();
	}

	@Override
	public void dispose() {
		if (functions != null) {
			for (Function function : functions) {
				function.dispose();
			}
		}
	}
}
