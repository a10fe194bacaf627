package com.esri.core.geodatabase;

import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Relationship info of a geodatabase table: id, name, related table id,
 * cardinality, role, key field and composite flag.
 */
public class Relationship
{
	/**
	 * Defines the cardinality of a Relationship. It can be a one-to-one
	 * relationship, a one-to-many relationship, or a many-to-many relationship.
	 * 
	 */
	public enum Cardinality
	{
		/** Indicates a one-to-one relationship */
		ONE_TO_ONE("esriRelCardinalityOneToOne"),

		/** Indicates a one-to-many relationship */
		ONE_TO_MANY("esriRelCardinalityOneToMany"),

		/** Indicates a many-to-many relationship */
		MANY_TO_MANY("esriRelCardinalityManyToMany");

		String value;

		Cardinality(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}

		@Override
		public String toString()
		{
			// e.g. ONE_TO_MANY(esriRelCardinalityOneToMany).
			return super.toString() + "(" + value + ")";
		}

		/**
		 * Exact, case-sensitive match on the stored string. Null or unknown input returns null.
		 */
		public static Cardinality get(String value)
		{
			for (Cardinality c : Cardinality.values())
			{
				if (c.value.equals(value))
				{
					return c;
				}
			}
			return null;
		}
	}

	/**
	 * Defines the role of a feature layer in a relationship.
	 * 
	 */
	public enum Role
	{
		/** Indicates that the table is the origin table in a relationship */
		ORIGIN("esriRelRoleOrigin"),

		/** Indicates that the table is the destination table in a relationship */
		DESTINATION("esriRelRoleDestination");

		String value;

		Role(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}

		@Override
		public String toString()
		{
			return super.toString() + "(" + value + ")";
		}

		/**
		 * Exact, case-sensitive match. Null or unknown input returns null.
		 */
		public static Role get(String val)
		{
			for (Role r : Role.values())
			{
				if (r.value.equals(val))
				{
					return r;
				}
			}
			return null;
		}
	}

	int id;

	/** Relationship ID. */
	public int getId()
	{
		return id;
	}

	String name;

	/** Relationship name. */
	public String getName()
	{
		return name;
	}

	String keyField;

	/** Key field of the relationship. */
	public String getKeyField()
	{
		return keyField;
	}

	Cardinality cardinality;

	/** Relationship Cardinality. */
	public Cardinality getCardinality()
	{
		return cardinality;
	}

	Role role;

	/** Relationship Role. */
	public Role getRole()
	{
		return role;
	}

	boolean composite;

	/**
	 * Returns true if the feature to feature relationship is a composite
	 * relationship.
	 * */
	public boolean isComposite()
	{
		return composite;
	}

	private int relatedTableId;
	private Geodatabase geodatabase;
	private GeodatabaseFeatureTable relatedTable;

	/** Get related table. */
	public GeodatabaseFeatureTable getRelatedTable()
	{
		// A table given through setRelatedTable wins. Otherwise the geodatabase tables are scanned
		// by layer id on every call, since the match is not stored. Returns null when no id
		// matches.
		if (relatedTable != null)
		{
			return relatedTable;
		}

		Iterator<GeodatabaseFeatureTable> iter = geodatabase
				.getGeodatabaseTables().iterator();
		while (iter.hasNext())
		{
			GeodatabaseFeatureTable tb = iter.next();
			if (tb.getLayerServiceInfo().getId() == relatedTableId)
			{
				return tb;
			}
		}

		return null;
	}

	int getRelatedTableId()
	{
		return relatedTableId;
	}

	/** Set related table. */
	void setRelatedTable(GeodatabaseFeatureTable table)
	{
		relatedTable = table;
	}

	/**
	 * Expects an object holding a "relationships" array and skips all other keys. Returns null
	 * when the parser is not at an object start, but an empty list when the key is absent. The
	 * geodatabase is required because each relationship uses it to look up its related table.
	 */
	public static List<Relationship> listFromJson(JsonParser jsonParser,
			Geodatabase geodatabase) throws Exception
	{
		if (geodatabase == null)
		{
			throw new RuntimeException("Geodatabase can't be null.");
		}
		List<Relationship> relationshipsInfo = new ArrayList<Relationship>();
		if (JsonUtils.isObjectStart(jsonParser))
		{
			JsonToken t = null;
			while ((t = jsonParser.nextToken()) != JsonToken.END_OBJECT)
			{
				String fieldname = jsonParser.getCurrentName();
				// Moves from the field name to its value before the value is read.
				jsonParser.nextToken();
				if ("relationships".equals(fieldname))
				{
					t = jsonParser.getCurrentToken();
					if (t == JsonToken.START_ARRAY)
					{
						// Each element is handed to fromJson positioned on its own start token.
						while ((t = jsonParser.nextToken()) != JsonToken.END_ARRAY)
						{
							Relationship relationInfo = fromJson(jsonParser,
									geodatabase);
							relationshipsInfo.add(relationInfo);
						}
					}
				}
				else
				{
					// Skips a nested object or array whole. For a scalar value it does nothing.
					jsonParser.skipChildren();
				}
			}
		}
		else
		{
			relationshipsInfo = null;
		}
		return relationshipsInfo;
	}

	/**
	 * Parses one relationship object. Missing keys keep the defaults 0, null and false. Unknown
	 * cardinality or role strings become null. Anything other than an object throws.
	 */
	public static Relationship fromJson(JsonParser jsonParser,
			Geodatabase geodatabase) throws Exception
	{
		JsonToken t = null;
		if (JsonUtils.isObjectStart(jsonParser))
		{
			Relationship ri = new Relationship();
			ri.geodatabase = geodatabase;
			while ((t = jsonParser.nextToken()) != JsonToken.END_OBJECT)
			{
				String fieldname = jsonParser.getCurrentName();
				jsonParser.nextToken();
				if ("id".equals(fieldname))
				{
					ri.id = jsonParser.getIntValue();
				}
				else if ("name".equals(fieldname))
				{
					ri.name = jsonParser.getText();
				}
				else if ("relatedTableId".equals(fieldname))
				{
					ri.relatedTableId = jsonParser.getIntValue();
				}
				else if ("cardinality".equals(fieldname))
				{
					ri.cardinality = Cardinality.get(jsonParser.getText());
				}
				else if ("role".equals(fieldname))
				{
					ri.role = Role.get(jsonParser.getText());
				}
				else if ("keyField".equals(fieldname))
				{
					ri.keyField = jsonParser.getText();
				}
				else if ("composite".equals(fieldname))
				{
					ri.composite = jsonParser.getBooleanValue();
				}
				else
				{
					// Unknown keys are skipped so that new members do not break parsing.
					jsonParser.skipChildren();
				}
			}
			return ri;
		}
		else
		{
			throw new RuntimeException("Illegal format for relationships.");
		}

	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Relationship [id=");
		builder.append(id);
		builder.append(", name=");
		builder.append(name);
		builder.append("]");
		return builder.toString();
	}
}
