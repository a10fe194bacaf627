package com.esri.core.geodatabase;

import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents ArcGIS geodatabase relationships.
 */
public class Relationship {
	
	/**
	 * Package-visible so fromJson can fill them directly; missing JSON fields leave 0, null or
	 * false.
	 */
	int id;
	String name;
	String keyField;
	Cardinality cardinality;
	Role role;
	boolean composite;

	/**
	 * Compared with the id from each table's layer service info in getRelatedTable().
	 */
	private int relatedTableId;

	private Geodatabase geodatabase;

	/**
	 * The cardinality of a relationship specifies in what ratios featureclasses
	 * belong together in terms of associating objects. For example, One2One
	 * means that an object of one featureclass will only be associated to an
	 * object of another featureclass. similar, One2Many or Many2Many means that
	 * for one object of one featureclass, multiple objects of another
	 * featureclass can be associated with.
	 */
	public static enum Cardinality {
		/**
		 * These strings are the exact JSON values that get(String) matches.
		 */
		ONE_TO_ONE("esriRelCardinalityOneToOne"), ONE_TO_MANY(
				"esriRelCardinalityOneToMany"), MANY_TO_MANY(
				"esriRelCardinalityManyToMany");

		String value;

		Cardinality(String v) {
			value = v;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return super.toString() + "(" + value + ")";
		}

		/**
		 * Matches exactly and case-sensitively; an unknown or null value returns null.
		 */
		public static Cardinality get(String value) {
			Cardinality[] values = Cardinality.values();
			for (Cardinality cardinality : values) {
				if (cardinality.value.equals(value)) {
					return cardinality;
				}
			}

			return null;
		}
	}

	/**
	 * The role of a relationship defines what kind of metaphoric relation one
	 * featureclass against the other has.When using composite relations, role
	 * Origin means, that if objects of the origin featureclass will be deleted,
	 * the associated objects of the destination featureclass will be deleted.
	 * role destination means that if objects of destination featureclass will
	 * be deleted, the associated objects of the origin featureclass will be
	 * deleted.For non-composite relations, role Origin and Destination have the
	 * same behavior.
	 */
	public static enum Role {
		ORIGIN("esriRelRoleOrigin"), DESTINATION("esriRelRoleDestination");

		String value;

		Role(String v) {
			value = v;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return super.toString() + "(" + value + ")";
		}

		/**
		 * Same rules as Cardinality.get: exact match, otherwise null.
		 */
		public static Role get(String value) {
			Role[] values = Role.values();
			for (Role role : values) {
				if (role.value.equals(value)) {
					return role;
				}
			}

			return null;
		}
	}

	/**
	 * Returns the ID of the relationship.
	 * 
	 * @return the relationship id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the name of the relationship.
	 * 
	 * @return the relationship name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns field name of the referenced field in the origin featureclass.
	 * 
	 * @return the key field name.
	 */
	public String getKeyField() {
		return keyField;
	}

	/**
	 * Returns the cardinality of the relationship.
	 * 
	 * @return the cardinality.
	 */
	public Cardinality getCardinality() {
		return cardinality;
	}

	/**
	 * Returns the role of the relationship.
	 * 
	 * @return the role.
	 */
	public Role getRole() {
		return role;
	}

	/**
	 * Returns whether the relationclass is a composite relationship.
	 * 
	 * @return true if the relationship is composite.
	 */
	public boolean isComposite() {
		return composite;
	}

	/**
	 * Gets the related table for the relationship, looked up by its layer id
	 * among the tables of the geodatabase.
	 * 
	 * @return the related table, or null if none matches.
	 */
	public GeodatabaseFeatureTable getRelatedTable() {
		// Builds every table of the geodatabase on each call and returns the first whose id
		// matches; null if none does.
		for (GeodatabaseFeatureTable table : geodatabase
				.getGeodatabaseTables()) {
			if (table.getLayerServiceInfo().getId() == relatedTableId) {
				return table;
			}

		}
		return null;
	}

	/**
	 * Gets a list of Relationship objects from the given Parser object.
	 * 
	 * @param parser
	 *            the JSON parser positioned at the object to read.
	 * @param geodatabase
	 *            the geodatabase owning the relationships.
	 * @return List of Relationship objects, or null if the input is not an
	 *         object.
	 * @throws Exception
	 *             if parsing fails.
	 */
	public static List<Relationship> listFromJson(JsonParser parser,
			Geodatabase geodatabase) throws Exception {

		// The geodatabase is checked before the parser, so a null one throws whatever the input
		// is.
		if (geodatabase == null) {
			throw new RuntimeException("Geodatabase can't be null.");
		}

		List<Relationship> relationships = new ArrayList<Relationship>();

		// Input that is not an object gives null; an object with no "relationships" key gives an
		// empty list.
		if (JsonUtils.isObjectStart(parser) == false)
			return null;

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			parser.nextToken();

			if ("relationships".equals(fieldname)) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					// Each array element must be an object, or fromJson throws.
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						relationships
								.add(Relationship.fromJson(parser, geodatabase));
					}
				}
			} else {
				parser.skipChildren();
			}
		}

		return relationships;
	}

	/**
	 * Gets a Relationship object from the given Parser object.
	 * 
	 * @param parser
	 *            the JSON parser positioned at the object to read.
	 * @param geodatabase
	 *            the geodatabase owning the relationship.
	 * @return Relationship object
	 * @throws Exception
	 *             if parsing fails.
	 */
	public static Relationship fromJson(JsonParser parser, Geodatabase geodatabase)
			throws Exception {

		// Unlike listFromJson, a non-object here throws instead of returning null.
		if (JsonUtils.isObjectStart(parser) == false)
			throw new RuntimeException("Illegal format for relationships.");

		Relationship rel = new Relationship();
		rel.geodatabase = geodatabase;

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			parser.nextToken();

			if ("id".equals(fieldname)) {
				rel.id = parser.getIntValue();
			} else if ("name".equals(fieldname)) {
				rel.name = parser.getText();
			} else if ("relatedTableId".equals(fieldname)) {
				rel.relatedTableId = parser.getIntValue();
			} else if ("cardinality".equals(fieldname)) {
				rel.cardinality = Cardinality.get(parser.getText());
			} else if ("role".equals(fieldname)) {
				rel.role = Role.get(parser.getText());
			} else if ("keyField".equals(fieldname)) {
				rel.keyField = parser.getText();
			} else if ("composite".equals(fieldname)) {
				rel.composite = parser.getBooleanValue();
			} else {
				// Skips nested values of unknown fields so their tokens do not end the loop early.
				parser.skipChildren();
			}
		}

		return rel;
	}

	@Override
	public String toString() {
		return "Relationship [id=" + id + ", name=" + name + "]";
	}
}
