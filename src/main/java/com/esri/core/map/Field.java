package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A field describes an attribute: its name, alias, type and related settings.
 */
public class Field implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Type codes step by 10 and must stay paired with the names below in both toFieldType and
	 * toEsriFieldType. Code -1 stands for an unknown type string.
	 */
	public static final int esriFieldTypeInteger = 10;
	public static final int esriFieldTypeSmallInteger = 20;
	public static final int esriFieldTypeDouble = 30;
	public static final int esriFieldTypeSingle = 40;
	public static final int esriFieldTypeDate = 50;
	public static final int esriFieldTypeString = 60;
	public static final int esriFieldTypeGeometry = 70;
	public static final int esriFieldTypeOID = 80;
	public static final int esriFieldTypeBlob = 90;
	public static final int esriFieldTypeGlobalID = 100;
	public static final int esriFieldTypeGUID = 110;
	public static final int esriFieldTypeRaster = 120;
	public static final int esriFieldTypeXML = 130;

	private static final String INTEGER_TYPE_NAME = "esriFieldTypeInteger";
	private static final String SMALL_INTEGER_TYPE_NAME = "esriFieldTypeSmallInteger";
	private static final String DOUBLE_TYPE_NAME = "esriFieldTypeDouble";
	private static final String SINGLE_TYPE_NAME = "esriFieldTypeSingle";
	private static final String STRING_TYPE_NAME = "esriFieldTypeString";
	private static final String DATE_TYPE_NAME = "esriFieldTypeDate";
	private static final String GEOMETRY_TYPE_NAME = "esriFieldTypeGeometry";
	private static final String OID_TYPE_NAME = "esriFieldTypeOID";
	private static final String BLOB_TYPE_NAME = "esriFieldTypeBlob";
	private static final String GLOBAL_ID_TYPE_NAME = "esriFieldTypeGlobalID";
	private static final String GUID_TYPE_NAME = "esriFieldTypeGUID";
	private static final String RASTER_TYPE_NAME = "esriFieldTypeRaster";
	private static final String XML_TYPE_NAME = "esriFieldTypeXML";

	/** The field name */
	private String name;
	/** The special-format alias name, if set */
	private String alias;
	/** The type, as a string */
	private String typeName;
	/** The type, as an integer */
	private int fieldTypeCode;
	/** Whether the field is editable */
	private boolean editable;
	/** Whether a blank (null) value is allowed */
	private boolean nullable = true;
	/** For text, the number of permitted characters */
	private int length;
	/**
	 * Stays null when the field has no domain.
	 */
	private Domain domain = null;

	/**
	 * Used by fromJson(JsonParser), which sets the members directly. Until a "type" member is
	 * read, fieldTypeCode stays 0, which matches no type constant. nullable stays true unless the
	 * JSON says otherwise.
	 */
	public Field()
	{
	}

	/**
	 * Constructs a new field object.
	 * 
	 * @param name
	 *            The name of the field.
	 * @param alias
	 *            The special-format alias name, if applicable.
	 * @param type
	 *            The type of the field.
	 * @throws Exception
	 */
	public Field(String name, String alias, String type) throws Exception
	{
		this(name, alias, type, null);
	}

	/**
	 * Constructs a new field object.
	 * 
	 * @param name
	 *            The name of the field.
	 * @param alias
	 *            The special-format alias name, if applicable.
	 * @param type
	 *            The type of the field.
	 * @param domain
	 *            The domain of the field, if applicable.
	 * @throws Exception
	 */
	public Field(String name, String alias, String type, Domain domain) throws Exception
	{
		this.name = name;
		// An empty name is rejected. A null name throws NullPointerException here instead of the
		// service exception.
		if (this.name.equals(""))
			throw new EsriServiceException("Field Name Empty Exception");
		this.alias = alias;
		this.typeName = type;
		// Both an unrecognised and a null type string give -1, so both end in the exception below.
		this.fieldTypeCode = toFieldType(type);
		if (fieldTypeCode < 0)
			throw new EsriServiceException("Invalid field type: " + type);
		this.domain = domain;
	}

	/**
	 * Retrieves the name of the field.
	 * 
	 * @return String
	 */
	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("Field [");
		if (name != null)
			sb.append("name=" + name + ", ");
		if (alias != null)
			sb.append("alias=" + alias + ", ");
		if (typeName != null)
			sb.append("type=" + typeName + ", ");
		// The type code, editable and length are always printed, even when zero or false. nullable
		// is never printed.
		sb.append("type_int=" + fieldTypeCode + ", editable=" + editable + ", length=" + length + ", ");
		if (domain != null)
			sb.append("domain=" + domain);

		sb.append("]");
		return sb.toString();
	}

	/**
	 * Retrieves the special-format alias name, if set.
	 * 
	 * @return String
	 */
	public String getAlias()
	{
		return alias;
	}

	/**
	 * Retrieve the type of the field.
	 * 
	 * @return type of field as an int that matches a static variable on the this class
	 * @see Field#esriFieldTypeDate
	 * @see Field#esriFieldTypeOID
	 * @see Field#esriFieldTypeInteger
	 * @see Field#esriFieldTypeSmallInteger
	 * @see Field#esriFieldTypeDouble
	 * @see Field#esriFieldTypeSingle
	 * @see Field#esriFieldTypeString
	 * @see Field#esriFieldTypeGeometry
	 * @see Field#esriFieldTypeGlobalID
	 * @see Field#esriFieldTypeGUID
	 * @see Field#esriFieldTypeRaster
	 * @see Field#esriFieldTypeBlob
	 * @see Field#esriFieldTypeXML
	 */
	public int getFieldType()
	{
		return fieldTypeCode;
	}

	/**
	 * Indicate is the field is editable
	 * 
	 * @return boolean
	 */
	public boolean isEditable()
	{
		return editable;
	}

	/**
	 * Indicate if a null (blank) value is allowed
	 * 
	 * @return boolean
	 */
	public boolean isNullable()
	{
		return nullable;
	}

	/**
	 * Retrieve the number of permitted characters for a text attribute.
	 * 
	 * @return The number of permitted characters.
	 */
	public int getLength()
	{
		return length;
	}

	void setLength(int length)
	{
		this.length = length;
	}

	/**
	 * Retrieve the domain for this field, if applicable. If there is no preset domain, this method return null.
	 * 
	 * @return Domain
	 */
	public Domain getDomain()
	{
		return domain;
	}

	/**
	 * Create a field list from a json array.
	 * 
	 * @param fieldsJson
	 *            The json string containing an array of field objects.
	 * @return A list of field objects.
	 * @throws Exception
	 */
	public static List<Field> fromJson(String fieldsJson) throws Exception
	{
		// Returns an empty list when the top-level token is not an array. The parser is closed in
		// every case, including when a field fails to parse.
		JsonParser parser = JsonUtils.createParser(fieldsJson);
		List<Field> fields = new ArrayList<Field>();
		try
		{
			parser.nextToken(); // move to contents
			if (JsonToken.START_ARRAY == parser.getCurrentToken())
			{
				fields = new ArrayList<Field>();

				// Each array element is handed to fromJson(parser). An element that is not an
				// object yields null, and that null is added to the list.
				while (parser.nextToken() != JsonToken.END_ARRAY)
				{
					fields.add(fromJson(parser));
				}
			}

		} finally
		{
			parser.close();
		}

		return fields;
	}

	/**
	 * Create a field from json. The current token must be the start of the field object, otherwise null is returned.
	 * 
	 * @param parser
	 *            The json parser pointing at a field object in the json.
	 * @return A Field object.
	 * @throws Exception
	 */
	public static Field fromJson(JsonParser parser) throws Exception
	{
		// Precondition: the parser must sit on the field's START_OBJECT. On return it sits on the
		// matching END_OBJECT, so the caller's next nextToken() moves past this field.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		Field field = new Field();
		while (parser.nextToken() != JsonToken.END_OBJECT)
		{
			String fieldName = parser.getCurrentName();
			// Moves from the member name to its value. The getText/get*Value calls below read this
			// value token.
			parser.nextToken();

			if ("name".equals(fieldName))
			{
				// Only the text after the last dot is kept, so "parcels.OWNER" is stored as
				// "OWNER".
				field.name = lastSegment(parser.getText());
			} else if ("type".equals(fieldName))
			{
				field.typeName = parser.getText();
				// Unlike the constructor, an unknown type here raises nothing. It leaves
				// fieldTypeCode at -1.
				field.fieldTypeCode = toFieldType(field.typeName);
			} else if ("alias".equals(fieldName))
			{
				field.alias = parser.getText();
			} else if ("editable".equals(fieldName))
			{
				field.editable = parser.getBooleanValue();
			} else if ("nullable".equals(fieldName))
			{
				field.nullable = parser.getBooleanValue();
			} else if ("length".equals(fieldName))
			{
				field.length = parser.getIntValue();
			} else if ("domain".equals(fieldName))
			{
				field.domain = Domain.fromJson(parser);
			} else
			{
				parser.skipChildren();
			}
		}
		return field;
	}

	/** Returns the part after the last dot, or the whole string if it has none. */
	private static String lastSegment(String parts)
	{
		// Examples: "a.b.c" gives "c", "abc" gives "abc", and "a." gives "". A null argument
		// throws NullPointerException.
		int temp = parts.lastIndexOf('.');
		if (temp == -1)
			return parts;

		return parts.substring(temp + 1);
	}

	/**
	 * Convert a field object to a string
	 * 
	 * @param field
	 *            The field object to be converted.
	 * @return String containing Json that represents the field.
	 * @throws Exception
	 */
	public static String toJson(Field field) throws Exception
	{
		StringWriter writer = new StringWriter();

		JsonGenerator jg = JsonUtils.createGenerator(writer);

		jg.writeStartObject();

		// name, alias and type are always written, even when null.
		jg.writeStringField("name", field.name);

		jg.writeStringField("alias", field.alias);

		jg.writeStringField("type", field.typeName);

		// editable is written only when true, and length only when positive. nullable is never
		// written, so reading the output back gives nullable true.
		if (field.editable)
			jg.writeBooleanField("editable", field.editable);

		if (field.length > 0)
			jg.writeNumberField("length", field.length);

		if (field.domain != null)
		{
			jg.writeFieldName("domain");
			// Domain JSON is inserted raw, so Domain.toJson must return one complete JSON value.
			jg.writeRawValue(Domain.toJson(field.domain));
		}

		jg.writeEndObject();
		// Closing flushes the generator into the writer. Without it the returned string could be
		// incomplete.
		jg.close();

		return writer.toString();
	}

	/**
	 * Convert the ESriFieldType string to an Int.
	 * 
	 * @param esriFieldType
	 *            - String for field type
	 * @return int field type
	 */
	public static int toFieldType(String esriFieldType)
	{
		// Matching is exact and case-sensitive. "esriFieldTypeString" gives 60, while
		// "esrifieldtypestring" and null give -1.
		if (INTEGER_TYPE_NAME.equals(esriFieldType))
			return esriFieldTypeInteger;
		if (SMALL_INTEGER_TYPE_NAME.equals(esriFieldType))
			return esriFieldTypeSmallInteger;
		if (DOUBLE_TYPE_NAME.equals(esriFieldType))
			return esriFieldTypeDouble;
		if (SINGLE_TYPE_NAME.equals(esriFieldType))
			return esriFieldTypeSingle;
		if (STRING_TYPE_NAME.equals(esriFieldType))
			return esriFieldTypeString;
		if (DATE_TYPE_NAME.equals(esriFieldType))
			return esriFieldTypeDate;
		if (GEOMETRY_TYPE_NAME.equals(esriFieldType))
			return esriFieldTypeGeometry;
		if (OID_TYPE_NAME.equals(esriFieldType))
			return esriFieldTypeOID;
		if (BLOB_TYPE_NAME.equals(esriFieldType))
			return esriFieldTypeBlob;
		if (GLOBAL_ID_TYPE_NAME.equals(esriFieldType))
			return esriFieldTypeGlobalID;
		if (GUID_TYPE_NAME.equals(esriFieldType))
			return esriFieldTypeGUID;
		if (RASTER_TYPE_NAME.equals(esriFieldType))
			return esriFieldTypeRaster;
		if (XML_TYPE_NAME.equals(esriFieldType))
			return esriFieldTypeXML;

		// Not found
		return -1;
	}

	/**
	 * Convert the Int representation into a string representation
	 * 
	 * @param esriFieldType
	 *            - int type
	 * @return string
	 */
	public static String toEsriFieldType(int esriFieldType)
	{
		// This is the inverse of toFieldType for the thirteen constants. Any other code, including
		// -1, gives null.
		if (esriFieldTypeInteger == esriFieldType)
			return INTEGER_TYPE_NAME;
		if (esriFieldTypeSmallInteger == esriFieldType)
			return SMALL_INTEGER_TYPE_NAME;
		if (esriFieldTypeDouble == esriFieldType)
			return DOUBLE_TYPE_NAME;
		if (esriFieldTypeSingle == esriFieldType)
			return SINGLE_TYPE_NAME;
		if (esriFieldTypeString == esriFieldType)
			return STRING_TYPE_NAME;
		if (esriFieldTypeDate == esriFieldType)
			return DATE_TYPE_NAME;
		if (esriFieldTypeGeometry == esriFieldType)
			return GEOMETRY_TYPE_NAME;
		if (esriFieldTypeOID == esriFieldType)
			return OID_TYPE_NAME;
		if (esriFieldTypeBlob == esriFieldType)
			return BLOB_TYPE_NAME;
		if (esriFieldTypeGlobalID == esriFieldType)
			return GLOBAL_ID_TYPE_NAME;
		if (esriFieldTypeGUID == esriFieldType)
			return GUID_TYPE_NAME;
		if (esriFieldTypeRaster == esriFieldType)
			return RASTER_TYPE_NAME;
		if (esriFieldTypeXML == esriFieldType)
			return XML_TYPE_NAME;

		// Not found.
		return null;
	}
}
