/*
 * Converts font styles to lowercase names and back; fromString ignores case and returns null for
 * null or unrecognized input.
 */
package com.esri.core.symbol;

import java.util.Locale;

  /**
   * The FontStyle enumeration.
   */
  public enum FontStyle {

    ITALIC,
    NORMAL;
    
    public static FontStyle fromString(String str) {
      if (str == null)
        return null;
      
      for (FontStyle style : FontStyle.values()) {
        // For example "Italic" finds ITALIC.
        if (str.equalsIgnoreCase(style.toString()))
          return style;
      }
      
      return null;
    }
    
    @Override
    public String toString() {
      return this.name().toLowerCase(Locale.ENGLISH);
    }
    
  }
