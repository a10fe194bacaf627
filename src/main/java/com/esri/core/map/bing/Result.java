package com.esri.core.map.bing;

import org.codehaus.jackson.JsonParser;

/**
 * One resource of a Bing Maps response. Response creates each result with its no-argument
 * constructor, then hands it the parser on the resource's START_OBJECT; fromJson must leave the
 * parser on the matching END_OBJECT.
 */
public interface Result {

	void fromJson(JsonParser parser, int outSR) throws Exception;
}
