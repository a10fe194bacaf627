/*
 * Converts font decorations to lowercase text names and back, ignoring case when parsing; null or
 * unknown input yields null.
 */
package com.esri.core.symbol;

import java.util.Locale;

  /**
   * The FontDecoration enumeration.
   */
  public enum FontDecoration {
    
    LINE_THROUGH ("line-through"),
    UNDERLINE,
    NONE;
    
    private String cssName = null;
    
    private FontDecoration() {
    }

    private FontDecoration(String name) {
      this.cssName = name;
    }
    
    public static FontDecoration fromString(String str) {
      if (str == null)
        return null;
      
      for (FontDecoration decoration : FontDecoration.values()) {
        // Matches against toString, so "Line-Through" finds LINE_THROUGH but "line_through" finds
        // nothing.
        if (str.equalsIgnoreCase(decoration.toString()))
          return decoration;
      }
      
      return null;
    }

    @Override
    public String toString() {
      // UNDERLINE has no CSS name, so it prints "underline".
      if (this.cssName == null)
        return this.name().toLowerCase(Locale.ENGLISH);
      
      return this.cssName;
    }
    
  }
