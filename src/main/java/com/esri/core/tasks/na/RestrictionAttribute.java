package com.esri.core.tasks.na;

import java.util.List;

/**
 * A restriction attribute of a network, with the name of the parameter that
 * says how the restriction is used, and its parameters.
 */
public class RestrictionAttribute {

  private final String name;
  private final String restrictionUsageParameterName;
  private final List<AttributeParameter> parameters;

  RestrictionAttribute(String name, String restrictionUsageParameterName,
      List<AttributeParameter> parameters) {
    this.name = name;
    this.restrictionUsageParameterName = restrictionUsageParameterName;
    this.parameters = parameters;
  }

  public String getName() {
    return name;
  }

  public String getRestrictionUsageParameterName() {
    return restrictionUsageParameterName;
  }

  public List<AttributeParameter> getParameters() {
    return parameters;
  }
}
