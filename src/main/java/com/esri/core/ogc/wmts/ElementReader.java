package com.esri.core.ogc.wmts;

import com.esri.core.geometry.Envelope;

import org.xml.sax.Attributes;

/**
 * Reads the elements inside one part of a capabilities document, which the document's handler
 * hands on: each element's text is collected and given to end() when the element closes.
 */
abstract class ElementReader {
  private final StringBuilder text = new StringBuilder();
  private double[] lowerCorner;

  public void startElement(String tag, Attributes atts) {
    text.setLength(0);
    start(tag, atts);
  }

  public void characters(char[] ch, int start, int length) {
    text.append(ch, start, length);
  }

  public void endElement(String tag) {
    end(tag, text.toString().trim());
    text.setLength(0);
  }

  abstract void start(String tag, Attributes atts);

  abstract void end(String tag, String text);

  /** Reads the corners of an ows bounding box; its UpperCorner gives the box, else null. */
  Envelope readCorner(String tag, String text) {
    if (tag.equals("LowerCorner"))
      lowerCorner = numbers(text);
    if (!tag.equals("UpperCorner") || lowerCorner == null)
      return null;
    double[] upper = numbers(text);
    return new Envelope(lowerCorner[0], lowerCorner[1], upper[0], upper[1]);
  }

  /** The numbers of a space-separated list such as "-20037508.34 20037508.34". */
  static double[] numbers(String text) {
    String[] parts = text.split("\\s+");
    double[] values = new double[parts.length];
    for (int i = 0; i < parts.length; i++)
      values[i] = Double.parseDouble(parts[i]);
    return values;
  }
}
