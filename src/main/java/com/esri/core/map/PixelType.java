package com.esri.core.map;

/**
 * The type of a raster's pixel values, by the code the native raster engine gives it.
 */
public enum PixelType {
	UNKNOWN(-1), U1(0), U2(1), U4(2), U8(3), S8(4), U16(5), S16(6), U32(7), S32(8), F32(9), F64(10);

	private final int value;

	PixelType(int value) {
		this.value = value;
	}

	/** The type of this code; UNKNOWN for a code that no type has. */
	public static PixelType fromValue(int value) {
		for (PixelType type : values()) {
			if (type.value == value)
				return type;
		}
		return UNKNOWN;
	}
}
