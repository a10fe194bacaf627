package com.esri.core.tasks.na;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Specify which attribute to use with which parameter.
 */
public class AttributeParameterValue {

  /**
   * Any of the three fields may stay null when fromJson finds no matching field or the empty
   * constructor is used.
   */
  private String attributeName;
  private String parameterName;
  private String value;

  /**
   * Creates an empty AttributeParameterValue object.
   */
  public AttributeParameterValue() {

  }

  /**
   * Creates a new AttributeParameterValue object.
   * 
   * @param attName
   *          The name of the attribute to which the attribute parameter value
   *          applies.
   * 
   * @param paramName
   *          The name of the parameter that will accept the attribute
   *          parameter.
   * 
   * @param pValue
   *          The Value for the parameter.
   */
  public AttributeParameterValue(String attName, String paramName,
      String pValue) {
    this.attributeName = attName;
    this.parameterName = paramName;
    this.value = pValue;
  }

  /**
   * Gets the name of the attribute to which the attribute parameter value
   * applies.
   * 
   * @return The name of the attribute to which this attribute parameter value
   *         applies.
   */
  public String getAttributeName() {
    return attributeName;
  }

  /**
   * Sets the name of the attribute to which the attribute parameter value
   * applies.
   * 
   * @param attributeName
   *          The name of the attribute to which this attribute parameter value
   *          applies.
   */
  public void setAttributeName(String attributeName) {
    this.attributeName = attributeName;
  }

  /**
   * Gets the name of the parameter that will accept the attribute parameter.
   * 
   * @return The name of the parameter that will accept the attribute
   *         parameter.
   */
  public String getParameterName() {
    return parameterName;
  }

  /**
   * Sets the name of the parameter that will accept the attribute parameter.
   * 
   * @param paramterName
   *          The name of the parameter that will accept the attribute
   *          parameter.
   */
  public void setParamterName(String paramterName) {
    // The value set here is returned by getParameterName.
    this.parameterName = paramterName;
  }

  /**
   * Gets the parameter value.
   * 
   * @return The value for the parameter.
   */
  public String getValue() {
    return value;
  }

  /**
   * Sets the value for the parameter.
   * 
   * @param value
   *          The value for the parameter.
   */
  public void setValue(String value) {
    this.value = value;
  }

  public static AttributeParameterValue fromJson(JsonParser jsonParser)
      throws Exception {

    // Returns null instead of throwing when the parser is not on an object start.
    if (!JsonUtils.isObjectStart(jsonParser)) {
      return null;
    }

    AttributeParameterValue attrParam = new AttributeParameterValue();
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

      // Each pass reads a field name and then advances to that field's value.
      String currentName = jsonParser.getCurrentName();
      jsonParser.nextToken();

      // All three fields are read as text; any other field is skipped together with its children.
      if ("attributeName".equals(currentName))
        attrParam.attributeName = jsonParser.getText();
      else if ("parameterName".equals(currentName))
        attrParam.parameterName = jsonParser.getText();
      else if ("value".equals(currentName))
        attrParam.value = jsonParser.getText();
      else
        jsonParser.skipChildren();
    }
    return attrParam;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Uses the same three fields as equals, so equal objects hash alike.
    result = prime * result
        + ((attributeName == null) ? 0 : attributeName.hashCode());
    result = prime * result
        + ((parameterName == null) ? 0 : parameterName.hashCode());
    result = prime * result + ((value == null) ? 0 : value.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    AttributeParameterValue other = (AttributeParameterValue) obj;
    if (attributeName == null) {
      if (other.attributeName != null)
        return false;
    } else if (!attributeName.equals(other.attributeName))
      return false;
    if (parameterName == null) {
      if (other.parameterName != null)
        return false;
    } else if (!parameterName.equals(other.parameterName))
      return false;
    if (value == null) {
      if (other.value != null)
        return false;
    } else if (!value.equals(other.value))
      return false;
    return true;
  }

}
