package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Base for all renderers: holds the rotation settings and writes the JSON fields every renderer
 * shares. Subclasses add their own fields by overriding toJson(JsonGenerator) and calling super
 * first.
 */
public abstract class BaseRenderer implements Renderer {

	private static final long serialVersionUID = -2017454218136048601L;

	static final String ROTATION_TYPE_KEY = "rotationType";
	static final String ROTATION_EXPRESSION_KEY = "rotationExpression";
	static final String TYPE_KEY = "type";

	protected RotationType rotationType = null;
	protected String rotationExpression = null;

	public BaseRenderer() {

	}
        /**
         * A key that is missing or JSON null leaves its field null. An unrecognised rotationType
         * string also yields null, because fromString returns null when nothing matches.
         */
        protected BaseRenderer(JsonNode json) {
		if (json == null)
			return;

		JsonNode node = json.get(ROTATION_TYPE_KEY);
		if ((node != null) && !node.isNull())
			rotationType = RotationType.fromString(node.getTextValue());

		node = json.get(ROTATION_EXPRESSION_KEY);
		if ((node != null) && !node.isNull())
			rotationExpression = node.getTextValue();
	}	

	/**
	 * If you want to set a rotation type, use this method.
	 * 
	 * @param rotationType
	 *            RotationType determine if the value that defines the rotation
	 *            of a graphic should be expressed using arithmetic or
	 *            geographic orientation.
	 */
	public void setRotationType(RotationType rotationType) {
		this.rotationType = rotationType;
	}

	/**
	 * This method will return the Rotation Type being used.
	 * 
	 * @return RotationType determine if the value that defines the rotation of
	 *         a graphic should be expressed using arithmetic or geographic
	 *         orientation.
	 */
	public RotationType getRotationType() {
		return this.rotationType;
	}

	/**
	 * If you want to set a rotation expression, use this method.
	 * 
	 * @param rotationExpression
	 *            A number or Arcade expression to obtain the degrees to rotate
	 *            symbols in this renderer.
	 */
	public void setRotationExpression(String rotationExpression) {
		this.rotationExpression = rotationExpression;
	}

	/**
	 * Returns a number or Arcade expression to obtain the degrees to rotate
	 * symbols in this renderer.
	 * 
	 * @return a number or Arcade expression to obtain the degrees to rotate
	 *         symbols in this renderer.
	 */
	public String getRotationExpression() {
		return this.rotationExpression;
	}

	@Override
	public String toJson() throws Exception { 
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonUtils.createGenerator(writer);
		jsonGen.writeStartObject();
		toJson(jsonGen);
		jsonGen.writeEndObject();
		jsonGen.close();
		return writer.toString();
	}

	protected void toJson(JsonGenerator jsonGen) throws Exception {
		// "type" is always written first and comes from the subclass; rotationType is written only
		// when set.
		jsonGen.writeStringField(TYPE_KEY, getType());
		if (rotationType != null)
			jsonGen.writeStringField(ROTATION_TYPE_KEY, rotationType.getValue());
		JsonUtils.writeString(jsonGen, ROTATION_EXPRESSION_KEY, rotationExpression);
	}

	protected abstract String getType();

}
