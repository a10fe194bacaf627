package com.esri.core.tasks.na;

import java.util.List;

/**
 * A cost attribute of a network, such as travel time or length, with its units
 * and parameters. A cost attribute can be the impedance or an accumulated
 * attribute of a solve.
 */
public class CostAttribute {

  private final String name;
  private final AttributeUnits units;
  private final List<AttributeParameter> parameters;

  CostAttribute(String name, AttributeUnits units, List<AttributeParameter> parameters) {
    this.name = name;
    this.units = units;
    this.parameters = parameters;
  }

  public String getName() {
    return name;
  }

  public AttributeUnits getUnits() {
    return units;
  }

  public List<AttributeParameter> getParameters() {
    return parameters;
  }
}
