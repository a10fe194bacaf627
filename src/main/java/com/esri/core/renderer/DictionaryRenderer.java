package com.esri.core.renderer;

import com.esri.core.map.Feature;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MultiLayerSymbol;
import com.esri.core.symbol.Symbol;

/**
 * Renderer backed by a native dictionary renderer.
 * 
 */
public class DictionaryRenderer implements Renderer {
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "dictionary";
	
	/**
	 * Transient, so it is zero after deserialization. Every check uses > 0, which treats zero and
	 * negative values alike as having no native renderer.
	 */
	private transient long handle = 0;

	private DictionaryRenderer(Long nativeRenderer) {
		// The Long is unboxed here, so a null argument throws NullPointerException.
		handle = nativeRenderer;
	}

	/**
	 * Gets current scale factor for symbol size, or NaN if there is no
	 * native renderer.
	 */
	public double getSymbolScaleFactor() {
		double result = Double.NaN;

		if (handle > 0)
			result = nativeGetSymbolScaleFactor(handle);

		return result;
	}

	/**
	 * Determines whether or not labels are drawn.
	 * 
	 * @return <b>true</b> if labels are drawn, otherwise <b>false</b>.
	 */
	public boolean isLabelsVisible() {
		// Without a native renderer this reports labels as visible.
		boolean visible = true;
		if (handle > 0)
			visible = nativeGetLabelsVisible(handle);
		return visible;
	}

	/**
	 * Defines whether or not labels are drawn.
	 * 
	 * @param value
	 *            Set to <b>true</b> to draw labels, otherwise <b>false</b>.
	 */
	public void setLabelsVisible(boolean value) {
		// Without a native renderer this setter, like the other setters, does nothing.
		if (handle > 0)
			nativeSetLabelsVisible(handle, value);
	}
	
	/**
	 * Get minimum scale range of labels visibility, or NaN if there is no
	 * native renderer.
	 */
	public double getMinLabelScale() {
		double result = Double.NaN;

		if (handle > 0)
			result = nativeGetLabelMinScale(handle);

		return result;
	}

	/**
	 * Set minimum scale range of labels visibility.
	 */
	public void setMinLabelScale(double value) {
		if (handle > 0)
			nativeSetLabelMinScale(handle, value);
	}

	/**
	 * Get maximum scale range of labels visibility, or NaN if there is no
	 * native renderer.
	 */
	public double getMaxLabelScale() {
		double result = Double.NaN;

		if (handle > 0)
			result = nativeGetLabelMaxScale(handle);

		return result;
	}

	/**
	 * Set maximum scale range of labels visibility.
	 */
	public void setMaxLabelScale(double value) {
		if (handle > 0)
			nativeSetLabelMaxScale(handle, value);
	}

	/**
	 * Returns the symbol to draw a given graphic.
	 * @deprecated
	 * @param graphic The graphic.
	 * @return The symbol.  Always a new {@link MultiLayerSymbol}.
	 */
	@Deprecated
	public Symbol getSymbol(Graphic graphic) {
		return getSymbol((Feature)graphic);
	}

	@Override
	public Symbol getSymbol(Feature graphic) {
		// Ignores the feature and always returns a new MultiLayerSymbol.
		return new MultiLayerSymbol();
	}

	@Override
	public String toJson() throws Exception {
		return null;
	}

	private native double nativeGetLabelMaxScale(long nativeRenderer);

	private native void nativeSetLabelMaxScale(long nativeRenderer,
			double value);

	private native double nativeGetLabelMinScale(long nativeRenderer);

	private native void nativeSetLabelMinScale(long nativeRenderer, double value);

	private native boolean nativeGetLabelsVisible(long nativeRenderer);

	private native void nativeSetLabelsVisible(long nativeRenderer,
			boolean visible);

	private native double nativeGetSymbolScaleFactor(long nativeRenderer);

}
