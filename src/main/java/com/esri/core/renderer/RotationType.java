package com.esri.core.renderer;

import java.util.Locale;

/** 
 * Determine if the value that defines the rotation of a graphic should
 * be expressed using arithmetic or geographic orientation.
 */
public enum RotationType
{
	/**
	 * Defines a Cartesian orientation type.
	 */
	ARITHMETIC,

	/**
	 * Defines a Geographic orientation type.
	 */
	GEOGRAPHIC;

  /**
   * Matches the constant name ignoring case, so "Geographic" gives GEOGRAPHIC. Null or unknown
   * text gives null.
   */
  static public RotationType fromString(String str) {
    if (str == null)
      return null;

    for (RotationType value : RotationType.values()) {
      if (str.equalsIgnoreCase(value.toString()))
        return value;
    }
    
    return null;
  }
  
  public String getValue() {
    // Locale.ENGLISH keeps lowercasing stable under locales with different casing rules.
    return name().toLowerCase(Locale.ENGLISH);
  }
}
