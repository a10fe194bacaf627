package com.esri.core.internal.geometry;

/**
 * The coordinate notations that the engine converts points to and from; the
 * code is what its natives take.
 */
public enum ConversionType {
	MGRS(0), USNG(1), UTM(2), DMS(3), DD(4);

	private final int code;

	ConversionType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
