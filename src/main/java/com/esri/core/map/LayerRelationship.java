package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents basic information about a relationship between two layers.
 */
public class LayerRelationship {
	/**
	 * Each constant carries the string the service uses for it in JSON.
	 */
	public enum Cardinality {
		/**
		 * One-to-one relationship.
		 */
		ONE_TO_ONE("esriRelCardinalityOneToOne"),
		/**
		 * One-to-many relationship.
		 */
		ONE_TO_MANY("esriRelCardinalityOneToMany"),
		/**
		 * Many-to-many relationship.
		 */
		MANY_TO_MANY("esriRelCardinalityManyToMany");
		
		String value;
		Cardinality(String value) {
			this.value = value;
		}
		
		/**
		 * Returns the string representation of the value.
		 * @return String value.
		 */
		public String getValue() {
			return value;
		}
		
		@Override
		public String toString() {
			// Gives the constant name plus the JSON string, e.g.
			// "ONE_TO_MANY(esriRelCardinalityOneToMany)". Use getValue for the JSON form alone.
			return super.toString() +"(" + value+")";
		}

		/**
		 * Match is exact and case-sensitive. An unknown or null string returns null.
		 */
		public static Cardinality get(String value){
			for(Cardinality c : Cardinality.values()){
				if(c.value.equals(value)){
					return c;
				}
			}

			return null;
		}
	};

	public enum Role {
		/**
		 * The layer is at the origin of the relationship.
		 */
		ORIGIN("esriRelRoleOrigin"),
		/**
		 * The layer is at the destination of the relationship.
		 */
		DESTINATION("esriRelRoleDestination");
		
		String value;
		Role(String value) {
			this.value = value;
		}
		
		/**
		 * Returns the string representation of the value.
		 * @return String value.
		 */
		public String getValue() {
			return value;
		}
		
		@Override
		public String toString() {
			return super.toString() +"(" + value+")";
		}

		/**
		 * Match is exact and case-sensitive. An unknown or null string returns null.
		 */
		public static Role get(String value){
			for(Role r : Role.values()){
				if(r.value.equals(value)){
					return r;
				}
			}
			return null;
		}
	};
	
	private int id;
	private String name;
	private int relatedTableId;
	private String keyField;
	private Cardinality cardinality;
	private Role role;
	private boolean composite;

	/**
	 * Returns the relationship ID.
	 * @return int ID.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the name of the relationship.
	 * @return String name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the ID of the related table or layer.
	 * @return int related table ID.
	 */
	public int getRelatedTableId() {
		return relatedTableId;
	}

	/**
	 * Returns the key field of the relationship.
	 * @return String key field.
	 */
	public String getKeyField() {
		return keyField;
	}

	/**
	 * Returns the relationship cardinality between features.
	 * @return Cardinality cardinality.
	 */
	public Cardinality getCardinality() {
		return cardinality;
	}

	/**
	 * Returns the role of the current layer in the relationship.
	 * @return Role role.
	 */
	public Role getRole() {
		return role;
	}

	/**
	 * Indicates if the relationship is a composite relationship.
	 * @return boolean composite.
	 */
	public boolean isComposite() {
		return composite;
	}
	
	/**
	 * The caller must already have advanced the parser to START_OBJECT, otherwise null is
	 * returned. On return the parser sits on that object's END_OBJECT. Missing keys leave
	 * defaults: 0 for ids, null for strings and enums, false for composite. Unrecognised
	 * cardinality or role strings become null.
	 */
	public static LayerRelationship fromJson(JsonParser parser) throws Exception {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}

		LayerRelationship layerRelationship = new LayerRelationship();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			final String name = parser.getCurrentName();
			parser.nextToken();
			if ("id".equals(name)) {
				layerRelationship.id = parser.getIntValue();
			} else if ("name".equals(name)) {
				layerRelationship.name = parser.getText();
			} else if ("relatedTableId".equals(name)) {
				layerRelationship.relatedTableId = parser.getIntValue();
			} else if ("cardinality".equals(name)) {
				layerRelationship.cardinality = Cardinality.get(parser.getText());
			} else if("role".equals(name)){
				layerRelationship.role = Role.get(parser.getText());
			}else if("keyField".equals(name)){
				layerRelationship.keyField = parser.getText();
			} else if ("composite".equals(name)) {
				layerRelationship.composite = parser.getBooleanValue();
			}else {
				parser.skipChildren();
			}
		}
		return layerRelationship;
	}
	
	@Override
	public String toString() {
		return "[Id: " + id + ", Name: " + name 
		+ ", RelatedTableId: " + relatedTableId
		+ ", Cardinality: " + cardinality 
		+ ", Role: " + role
		+ ", composite: " + composite 
		+"]";
	}

}
