/*
 * Holds a source spatial reference, a target spatial reference and a composite geographic
 * transformation, and converts them to and from a JSON object keyed "srIn", "srOut" and
 * "geoTransformations". create rejects any null argument, while fromJson fills an instance
 * straight from the token stream and leaves a field null when its key is absent.
 */
package com.esri.core.geometry;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a transformation that is used to transform a geometry from one
 * spatial reference to a another spatial reference
 */
public class ProjectionTransformation
{

	private SpatialReference inputSR;
	private SpatialReference outputSR;
	private CompositeGeographicTransformation geoTransformation;

	/**
	 * Private so that instances come only from create or fromJson.
	 */
	private ProjectionTransformation()
	{
	}

	public static ProjectionTransformation create(SpatialReference inSR,
			SpatialReference outSR,
			CompositeGeographicTransformation geoTrans)
	{
		if (inSR == null || outSR == null || geoTrans == null)
			throw new IllegalArgumentException(
					"Input to create projection transformation cannot be null.");

		ProjectionTransformation proTrans = new ProjectionTransformation();

		proTrans.inputSR = inSR;
		proTrans.outputSR = outSR;
		proTrans.geoTransformation = geoTrans;

		return proTrans;
	}

	public SpatialReference getInputSR()
	{
		return this.inputSR;
	}

	public SpatialReference getOutputSR()
	{
		return this.outputSR;
	}
	
	public CompositeGeographicTransformation getGeoTransformation()
	{
		return this.geoTransformation;
	}
	
	public String toJson() 
	{
		StringBuilder json = new StringBuilder();
		json.append("{");
		// Each reference writes only its wkid, so a reference known just by WKT serializes as an
		// empty object.
		json.append("\"srIn\":" + inputSR.toJson() + ",");
		json.append("\"srOut\":" + outputSR.toJson() + ",");
		// Concatenating a null reference writes the text null, giving "geoTransformations":null.
		json.append("\"geoTransformations\":" + (geoTransformation == null ? null : geoTransformation.toJsonString()));
		json.append("}");
		
		return json.toString();
	}
	
	public static ProjectionTransformation fromJson(String json) throws Exception
	{
		JsonParser parser = JsonUtils.createParser(json);
		if (!JsonUtils.isObjectStart(parser))
		{
			// Input that does not open with an object yields null rather than an exception.
			return null;
		}
		
		ProjectionTransformation result = new ProjectionTransformation();
		
	    // Iterate over the token stream until we find the end of this 'object'
	    while (parser.nextToken() != JsonToken.END_OBJECT) 
	    {
	        // Each branch hands the shared parser to the nested reader, which consumes that
	        // member's value before the loop reads the next token.
	        String name = parser.getCurrentName();
	        if ("srIn".equals(name))
	        {
	        	result.inputSR = SpatialReference.fromJson(parser);
	        } 
	        else if ("srOut".equals(name)) 
	        {
	        	result.outputSR = SpatialReference.fromJson(parser);
	        } 
	        else if ("geoTransformations".equals(name)) 
	        {
	        	result.geoTransformation = CompositeGeographicTransformation.parseJson(parser);
	        }
	        else 
	        {
	            // Ignore all other fields (unknown property)
	        	parser.skipChildren();
	        }
	    }
	    
		// Parsing stops at the first END_OBJECT, so any text after the object is never read.
		parser.close();
		return result;
	}
}
