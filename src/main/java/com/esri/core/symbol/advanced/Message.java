/*
 * Holds a message as a sorted map of named properties whose keys compare without regard to case,
 * with the identifier kept under "_id". A message starts empty, is copied from another message, or
 * is read from a JSON object where each field's text becomes a property value. Because keys
 * differing only in case share one entry, a later put replaces the value but keeps the key
 * spelling stored first.
 */
package com.esri.core.symbol.advanced;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Message {
	private Map<String, Object> properties;
	private static final String ID_KEY = "_id";
	
	/**
	 * Keys are compared by their lower-cased forms, so "Type" and "type" address one entry; a null
	 * key fails inside toLowerCase.
	 */
	private class CaseInsensitiveComparator implements Comparator<String> 
	{ 
	   public int compare(String strA, String strB) 
	   { 
	      String lowerStrA = strA.toLowerCase(); 
	      String lowerStrB = strB.toLowerCase(); 

	      return lowerStrA.compareTo(lowerStrB); 
	   } 
	} 
	
	public Message() {
		properties = new TreeMap<String, Object>(new CaseInsensitiveComparator());
	}
	
	public Message(JsonParser json) {
		properties = new TreeMap<String, Object>(
				new CaseInsensitiveComparator());
		try {
			if (JsonUtils.isObjectStart(json)) {
				while (json.nextToken() != JsonToken.END_OBJECT) {
					String name = json.getCurrentName();
					json.nextToken();
					// An id field spelled in any case goes through setID, so getID finds it under
					// the one canonical key.
					if (ID_KEY.equalsIgnoreCase(name)) {
						setID(json.getText());
					} else {
						setProperty(name, json.getText());
					}
				}
			}
		} catch (JsonParseException e) {
			// On a parse failure the message keeps every property read before the error.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Message(Message message) {
		properties = new TreeMap<String, Object>(new CaseInsensitiveComparator());
		properties.putAll(message.properties);
	}
	
	public String getID() {
		Object id = properties.get(ID_KEY);
		return id != null ? id.toString() : null;
	}
	
	public void setID(String id) {
		properties.put(ID_KEY, id);
	}
	
	public Map<String, Object> getProperties() {
		// The read-only view is live, so later setProperty calls show through it.
		return Collections.unmodifiableMap(properties);
	}
		
	public void setProperties(Map<String, Object> properties) {
		this.properties.clear();
		this.properties.putAll(properties);
	}
	
	public void addProperties(Map<String, Object> properties) {
		this.properties.putAll(properties);
	}
	
	public Object getProperty(String key) {
		return properties.get(key);
	}
	
	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}
	
	@Override
	public String toString() {
		return "Message [mID=" + properties.get(ID_KEY) + ", mProperties=" + properties + "]";
	}	
}
