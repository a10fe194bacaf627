/*
 * Contract for analysis functions: name, numeric id, and disposal.
 */
package com.esri.core.analysis;

public interface Function {

  public String getName();

  public long getId();

  public void dispose();
}
