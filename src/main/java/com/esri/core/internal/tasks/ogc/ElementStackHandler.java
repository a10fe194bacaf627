package com.esri.core.internal.tasks.ogc;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that keeps the local names of the open elements, innermost on top, so that a
 * subclass knows where it is in an OGC capabilities document.
 */
public class ElementStackHandler extends DefaultHandler {

  protected final Stack<String> elementStack = new Stack<String>();

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    elementStack.push(localName);
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    if (!elementStack.isEmpty())
      elementStack.pop();
  }

  /** Text is for the subclass to collect; a subclass may call this without handling SAXException. */
  @Override
  public void characters(char[] ch, int start, int length) {
  }
}
