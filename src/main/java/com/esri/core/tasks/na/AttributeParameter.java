package com.esri.core.tasks.na;

/**
 * A parameter of a network attribute, with the value the service uses when a
 * request gives none.
 */
public class AttributeParameter {

  private final String name;
  private final String defaultValue;

  AttributeParameter(String name, String defaultValue) {
    this.name = name;
    this.defaultValue = defaultValue;
  }

  public String getName() {
    return name;
  }

  public String getDefaultValue() {
    return defaultValue;
  }
}
