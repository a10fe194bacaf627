/*
 * Converts font weights to lowercase names and back; fromString ignores case and returns null for
 * null or unknown input.
 */
package com.esri.core.symbol;

import java.util.Locale;

  /**
   * The FontWeight enumeration.
   */
  public enum FontWeight {
    
    BOLD,
    NORMAL;
    
    public static FontWeight fromString(String str) {
      if (str == null)
        return null;
      
      for (FontWeight weight : FontWeight.values()) {
        if (str.equalsIgnoreCase(weight.toString()))
          return weight;
      }
      
      return null;
    }

    @Override
    public String toString() {
      // The English locale keeps the result independent of the default locale.
      return this.name().toLowerCase(Locale.ENGLISH);
    }
    
  }
