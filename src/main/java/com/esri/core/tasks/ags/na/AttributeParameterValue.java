package com.esri.core.tasks.ags.na;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Holds a value for a parameter of a network attribute: the attribute name, the parameter name and the value.
 */
@Deprecated
public class AttributeParameterValue {
    private String attributeName;
    private String parameterName;
    private String value;

    public AttributeParameterValue() {
        super();
    }

    public AttributeParameterValue(String attributeName, String parameterName, String value) {
        super();
        this.attributeName = attributeName;
        this.parameterName = parameterName;
        this.value = value;
    }

    /**
     * @return the attributeName
     */
    public String getAttributeName() {
        return this.attributeName;
    }

    /**
     * @param attributeName
     *        the attributeName to set
     */
    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    /**
     * @return the parameterName
     */
    public String getParameterName() {
        return this.parameterName;
    }

    /**
     * @param paramterName
     *        the parameterName to set
     */
    public void setParamterName(String paramterName) {
        this.parameterName = paramterName;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return this.value;
    }

    /**
     * @param value
     *        the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Reads one attribute parameter object from the parser and returns null when
     * the parser is not at the start of an object. Each value is read with getText, so a number
     * or boolean is kept as its text. Unknown keys go through skipChildren, so a nested object or
     * array under such a key is passed over whole and the loop stays on field names.
     */
    public static AttributeParameterValue fromJson(JsonParser jp) throws Exception {
        if (!JsonUtils.isObjectStart(jp))
            return null;

        AttributeParameterValue err = new AttributeParameterValue();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String key = jp.getCurrentName();
            // The loop token is the field name, so the parser must move to the value before
            // getText.
            jp.nextToken(); //Get to value
            if ("attributeName".equals(key))
                err.attributeName = jp.getText();
            else if ("parameterName".equals(key))
                err.parameterName = jp.getText();
            else if ("value".equals(key))
                err.value = jp.getText();
            else
                jp.skipChildren();
        }
        return err;
    }

    /**
     * Uses the same three fields as equals, each allowed to be null, so equal objects always hash
     * alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((attributeName == null) ? 0 : attributeName.hashCode());
        result = prime * result + ((parameterName == null) ? 0 : parameterName.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass rather than instanceof, so a subclass instance never equals this class.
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
