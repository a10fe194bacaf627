package com.esri.core.map;

/**
 * ImageFormat options.
 */
public enum ImageFormat
{
  /**
   * JPG_PNG image format
   */
  JPG_PNG("jpgpng"),
  /**
   * PNG image format
   */
  PNG("png"),
  /**
   * PNG8 image format
   */
  PNG8("png8"),
  /**
   * PNG24
   */
  PNG24("png24"),
  /**
   * JPG
   */
  JPG("jpg"),
  /**
   * BMP
   */
  BMP("bmp"),
  /**
   * GIF
   */
  GIF("gif"),
  /**
   * TIFF
   */
  TIFF("tiff"),

  /**
   * PNG32
   */
  PNG32("png32");

  private final String label;

  private ImageFormat(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }

  /**
   * Matches the label exactly and case-sensitively: "png8" gives PNG8, while "PNG8" and null give
   * null.
   */
  public static ImageFormat fromString(String text) {
    if (text == null) {
        return null;
    }
    for (ImageFormat b : ImageFormat.values()) {
      if (text.equals(b.label)) {
        return b;
      }
    }
    return null;
  }
}
