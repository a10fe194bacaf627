/*
 * Turns a geoprocessing task description, fetched from a service URL as JSON, into a GPTaskInfo
 * holding an array of GPParameterInfo entries. fromUrl sends the request through
 * ServiceRequestHandler2 and passes the returned parser to fromJson, which walks the top-level
 * object field by field and hands each object in the "parameters" array to
 * GPParameterInfo.fromJson. The three enums turn service strings into constants
 * case-insensitively, and their toString gives the same strings back. Setters are protected, so
 * the values are filled in while parsing and read through the getters afterwards. Fields that are
 * not recognised are passed over with skipChildren, which keeps nested content from throwing the
 * token stream out of step.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The GPTaskInfo represents information about a gp task found at the given url.
 */
public class GPTaskInfo {
  /**
   * The execution type of a task.
   */
  public static enum ExecutionType {
    
    /**
     * esriExecutionTypeAsynchronous
     */
    ESRI_EXECUTION_TYPE_ASYNCHRONOUS("esriExecutionTypeAsynchronous"),
    /**
     *  esriExecutionTypeSynchronous
     */
    ESRI_EXECUTION_TYPE_SYNCHRONOUS("esriExecutionTypeSynchronous");

    /**
     * Holds the service string given to the constructor; toString returns it unchanged.
     */
    String value;

    /**
     * Compares case-insensitively, so "ESRIEXECUTIONTYPESYNCHRONOUS" gives the synchronous
     * constant. Any other string gives null, and a null argument throws NullPointerException at
     * equalsIgnoreCase.
     */
    static ExecutionType fromString(String value) {
      ExecutionType _value = null;
      if (value.equalsIgnoreCase("esriExecutionTypeSynchronous"))
        _value = ExecutionType.ESRI_EXECUTION_TYPE_SYNCHRONOUS;
      if (value.equalsIgnoreCase("esriExecutionTypeAsynchronous"))
        _value = ExecutionType.ESRI_EXECUTION_TYPE_ASYNCHRONOUS;
      return _value;
    }

    ExecutionType(String value) {
      this.value = value;
    }

    public String toString() {
      return this.value;
    }
  }

  /**
   * The parameter type.
   */
  public static enum ParamType {
    
    /**
     * esriGPParameterTypeRequired
     */
    ESRI_GP_PARAMETER_TYPE_REQUIRED("esriGPParameterTypeRequired"),
    /**
     * esriGPParameterTypeOptional
     */
    ESRI_GP_PARAMETER_TYPE_OPTIONAL("esriGPParameterTypeOptional"),
    /**
     * esriGPParameterTypeDerived
     */
    ESRI_GP_PARAMETER_TYPE_DERIVED("esriGPParameterTypeDerived");

    String value;

    ParamType(String value) {
      this.value = value;
    }

    public String toString() {
      return this.value;
    }

    static ParamType fromString(String value) {
      // Starts from REQUIRED, so a string matching neither later test, such as an unknown type
      // name, gives REQUIRED instead of null, unlike ExecutionType.fromString.
      ParamType type = ParamType.ESRI_GP_PARAMETER_TYPE_REQUIRED;
      if (value.equalsIgnoreCase("esriGPParameterTypeOptional")) {
        type = ParamType.ESRI_GP_PARAMETER_TYPE_OPTIONAL;
      }

      if (value.equalsIgnoreCase("esriGPParameterTypeDerived")) {
        type = ParamType.ESRI_GP_PARAMETER_TYPE_DERIVED;
      }

      return type;
    }
  }

  /**
   * The parameter direction.
   */
  public static enum ParamDirection {
    
    /**
     * esriGPParameterDirectionInput
     */
    ESRI_GP_PARAMETER_DIRECTION_INPUT("esriGPParameterDirectionInput"),
    /**
     * esriGPParameterDirectionOutput
     */
    ESRI_GP_PARAMETER_DIRECTION_OUTPUT("esriGPParameterDirectionOutput");

    String value;

    ParamDirection(String value) {
      this.value = value;
    }

    public String toString() {
      return this.value;
    }

    static ParamDirection fromString(String value) {
      // Anything other than the output name, compared case-insensitively, falls back to INPUT,
      // including unknown strings.
      ParamDirection dir = ParamDirection.ESRI_GP_PARAMETER_DIRECTION_INPUT;
      if (value.equalsIgnoreCase("esriGPParameterDirectionOutput")) {
        dir = ParamDirection.ESRI_GP_PARAMETER_DIRECTION_OUTPUT;
      }

      return dir;
    }
  }

  /**
   * GPParameterInfo represents the part of a task that defines parameters.
   */
  public static class GPParameterInfo {
    private String _name;
    private String _displayName;
    private String _category;
    /**
     * Stays null when setDataType finds no known type name in the string it is given.
     */
    private Class<?> _dataType;
    private ParamDirection _direction;
    private ParamType _type;
    private String[] _choiceList;
    private GPParameter _defaultValue;

    /**
     * Returns the parameter name.
     * 
     * @return The parameter name.
     */
    public String getName() {
      return this._name;
    }

    protected void setName(String name) {
      this._name = name;
    }

    /**
     * Returns the display name
     * 
     * @return The display name
     */
    public String getDisplayName() {
      return this._displayName;
    }

    protected void setDisplayName(String displayName) {
      this._displayName = displayName;
    }

    /**
     * Returns the category
     * 
     * @return The category
     */
    public String getCategory() {
      return this._category;
    }

    protected void setCategory(String category) {
      this._category = category;
    }

    /**
     * Returns the Class type
     * 
     * @return The the Class type
     */
    public Class<?> getDataType() {
      return this._dataType;
    }

    /**
     * Matches by substring and takes the first test that hits, so the order of the tests decides
     * the result when one name contains another. A string with no known name leaves _dataType
     * unchanged, which is null on a newly parsed instance.
     */
    protected void setDataType(String gpShortType) {
     if (gpShortType.contains("GPBoolean")) {
       this._dataType = GPBoolean.class;
     }
     else if (gpShortType.contains("GPDataFile")) { 
       this._dataType =  GPDataFile.class;
     }
     else if (gpShortType.contains("GPDate")) { 
       this._dataType =  GPDate.class;
       
     }
     else if (gpShortType.contains("GPDouble")) 
     { 
       this._dataType =  GPDouble.class;
       
     }
     else if (gpShortType.contains("GPFeatureRecordSetLayer")) { 
       this._dataType =  GPFeatureRecordSetLayer.class;
       
     }
     else if (gpShortType.contains("GPLinearUnit")) { 
       this._dataType =  GPLinearUnit.class;
       
     }
     else if (gpShortType.contains("GPLong")) 
     { 
       this._dataType =  GPLong.class;
     }
     else if (gpShortType.contains("GPMapImage")) { 
       this._dataType =  GPMapImage.class;
     }
     else if (gpShortType.contains("GPRasterDataLayer")) { 
       this._dataType =  GPRasterDataLayer.class;
     }
     else if (gpShortType.contains("GPRasterData")) {
       this._dataType =  GPRasterData.class;
     }
     else if (gpShortType.contains("GPRecordSet")) 
     { 
       this._dataType =  GPRecordSet.class;
     }
     else if (gpShortType.contains("GPString")) 
     { 
       this._dataType =  GPString.class;
     }
    }

    /**
     * Returns the parameter direction
     * 
     * @return The parameter direction
     */
    public ParamDirection getDirection() {
      return this._direction;
    }

    protected void setDirection(ParamDirection direction) {
      this._direction = direction;
    }

    /**
     * Returns the parameter type
     * 
     * @return The parameter type
     */
    public ParamType getParameterType() {
      return this._type;
    }

    protected void setParameterType(ParamType type) {
      this._type = type;
    }

    /**
     * Returns the choices for the parameter, if any.
     * 
     * @return The choices for the parameter, if any.
     */
    public String[] getChoiceList() { 
      return this._choiceList;
    }

    protected void setChoiceList(String[] choiceList) {
      this._choiceList = choiceList;
    }

    /**
     * Returns the default value for the parameter, if any.
     * 
     * @return The default value for the parameter, if any.
     */
    public GPParameter getDefaultValue() {
      return this._defaultValue;
    }

    protected void setDefaultValue(GPParameter defaultValue) {
      this._defaultValue = defaultValue;
    }

    /**
     * Expects the parser to sit on the START_OBJECT of one parameter. It returns with the parser
     * on the matching END_OBJECT, and GPTaskInfo.fromJson relies on that position to move on to
     * the next array element.
     */
    public static GPParameterInfo fromJson(JsonParser parser) throws Exception {
      if (!JsonUtils.isObjectStart(parser))
        throw new EsriServiceException("Unable to parse the Response for this GPParameterInfo.");

      GPParameterInfo paramInfo = new GPParameterInfo();
      GPParameter parameter = null;

      while (parser.nextToken() != JsonToken.END_OBJECT) {
        // Reads the field name first, then advances to the value, so the getText and
        // getCurrentToken calls below see the value and not the name.
        String n = parser.getCurrentName();
        parser.nextToken();
        if ("name".equals(n)) {
          // The name and display name are trimmed, while category and the enum strings are used as
          // given.
          paramInfo.setName(parser.getText().trim());
        } else if ("dataType".equals(n)) {
          paramInfo.setDataType(parser.getText());
        } else if ("displayName".equals(n)) {
          paramInfo.setDisplayName(parser.getText().trim());
        } else if ("direction".equals(n)) {
          paramInfo.setDirection(ParamDirection.fromString(parser.getText()));
        } else if ("defaultValue".equals(n)) {
          // Only an object default is parsed into a GPParameter. A scalar or array default is
          // passed over and leaves getDefaultValue null.
          if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
            parameter = GPParameter.createFromJson(parser);
            paramInfo.setDefaultValue(parameter);
          } else
            parser.skipChildren();
        } else if ("parameterType".equals(n)) {  
          paramInfo.setParameterType(ParamType.fromString(parser.getText()));
        } else if ("category".equals(n)) {
          paramInfo.setCategory(parser.getText());
        } else if ("choiceList".equals(n)) {
          // Only string elements are kept, so ["a", 1, "b"] gives {"a", "b"}. An empty array gives
          // a zero-length array, while a value that is not an array leaves the choice list null.
          if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
            List<String> choices = new ArrayList<String>();
            while (parser.nextToken() != JsonToken.END_ARRAY) {
              if (parser.getCurrentToken() == JsonToken.VALUE_STRING)
                choices.add(parser.getText());
              else
                parser.skipChildren();
            }
            paramInfo.setChoiceList(choices.toArray(new String[0]));
          }
        } else
          parser.skipChildren();
      }

      // The name is attached after the loop because "name" may come after "defaultValue" in the
      // JSON. Setting it inside the defaultValue branch could pick up a null name.
      if (parameter != null) {
        parameter.setParamName(paramInfo.getName());
      }

      return paramInfo;
    }
  }

  private String _name;
  private String _displayName;
  private String _category;
  private String _helpUrl;
  private ExecutionType _execType;
  /**
   * Holds null when the response has no "parameters" array, and a zero-length array when that
   * array is empty.
   */
  private GPParameterInfo[] _parameterInfo;

  /**
   * Sends the request with no extra parameters. Exceptions from the request or from parsing reach
   * the caller unchanged.
   */
  static public GPTaskInfo fromUrl(String url) throws Exception {
    JsonParser parser = ServiceRequestHandler2.sendRequest(url, null);
    return fromJson(parser);
  }

  static public GPTaskInfo fromUrl(String url, UserCredentials userCredentials) throws Exception {
    // Same as the plain overload, except that the URL is paired with the caller's credentials
    // through AuthenticatedUrl.create before sending.
    JsonParser parser = ServiceRequestHandler2.sendRequest(url, null, AuthenticatedUrl.create(url, userCredentials));
    return fromJson(parser);
  }

  /**
   * Requires the parser to be at the response's START_OBJECT and throws EsriServiceException
   * otherwise. It then reads top-level fields until the matching END_OBJECT, so any field it does
   * not recognise, including nested objects, is skipped whole.
   */
  public static GPTaskInfo fromJson(JsonParser parser) throws Exception {
    if (!JsonUtils.isObjectStart(parser))
      throw new EsriServiceException("Unable to parse the Response for this GPTaskInfo.");

    GPTaskInfo ti = new GPTaskInfo();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String n = parser.getCurrentName();
      // Moves from the field name to its value before any branch reads the text.
      parser.nextToken();
      if ("name".equals(n)) {
        ti.setName(parser.getText());
      } else if ("displayName".equals(n)) {
        ti.setDisplayName(parser.getText());
      } else if ("category".equals(n)) {
        ti.setCategory(parser.getText());
      } else if ("helpUrl".equals(n)) {
        ti.setHelpUrl(parser.getText());
      } else if ("executionType".equals(n)) {
        // An execution type string that is not recognised stores null, so callers of
        // getExecutionType must allow for null.
        ti.setExecutionType(ExecutionType.fromString(parser.getText()));
      } else if ("parameters".equals(n)) {
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          List<GPParameterInfo> params = new ArrayList<GPParameterInfo>();
          // Parses elements until END_ARRAY. Each object element becomes one GPParameterInfo, and
          // anything else is skipped, so the result can be shorter than the JSON array.
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            if (parser.getCurrentToken() == JsonToken.START_OBJECT)
              params.add(GPParameterInfo.fromJson(parser));
            else
              parser.skipChildren();
          }
          // Stored only when "parameters" was an array; otherwise the parameters stay null.
          ti.setParameters(params.toArray(new GPParameterInfo[0]));
        }
      } else
        parser.skipChildren();
    }
    return ti;
  }

  /**
   * Returns the task name
   * 
   * @return The task name
   */
  public String getName() {
    return this._name;
  }

  protected void setName(String taskName) {
    this._name = taskName;
  }

  /**
   * Returns the task display name
   * 
   * @return The task display name
   */
  public String getDisplayName() {
    return this._displayName;
  }

  protected void setDisplayName(String taskDisplayName) {
    this._displayName = taskDisplayName;
  }

  /**
   * Returns the task category
   * 
   * @return The task category
   */
  public String getCategory() {
    return this._category;
  }

  protected void setCategory(String taskCategory) {
    this._category = taskCategory;
  }

  /**
   * Returns the task help Url
   * 
   * @return The task help Url
   */
  public String getHelpUrl() {
    return this._helpUrl;
  }

  protected void setHelpUrl(String taskHelpUrl) {
    this._helpUrl = taskHelpUrl;
  }

  /**
   * Returns the type of execution method of this task
   * 
   * @return The type of execution method of this task
   */
  public ExecutionType getExecutionType() {
    return this._execType;
  }

  protected void setExecutionType(ExecutionType executionType) {
    this._execType = executionType;
  }

  /**
   * Returns the parameters for this task
   * 
   * @return The parameters for this task
   */
  public GPParameterInfo[] getParameters() {
    // Returns the stored array itself, so changes a caller makes to its elements show up in this
    // object.
    return this._parameterInfo;
  }

  protected void setParameters(GPParameterInfo[] parameterInfo) {
    this._parameterInfo = parameterInfo;
  }
}
