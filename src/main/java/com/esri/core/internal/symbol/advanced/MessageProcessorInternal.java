/*
 * Wraps one native message processor, created in the constructor from a type name, group layer
 * handle, callback handle, symbol dictionary path and scale factor. Messages go to native code as
 * an ID plus a JSON property map, and JSON strings or string arrays come back to be built into
 * Message, SpatialReference or Graphic objects. A handle of -1 means no native processor;
 * processMessage, both createMessage methods and getDefaultSpatialReference check for it.
 */
package com.esri.core.internal.symbol.advanced;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.FeatureUtil;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.advanced.Message;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;

public class MessageProcessorInternal {
	String typeName;
	private long groupLayerHandle;
	protected String symbolDictionaryPath;
	private long callbackHandle ;
	protected long handle = -1;
	private String[] messageTypes;
	private SpatialReference defaultSpatialReference = SpatialReference.create(4326);
	
	private static final String ID_SUFFIX = "_ID";
	private static final String WKID_SUFFIX = "_WKID";
	private static final String WKT_SUFFIX = "_WKT";

	public MessageProcessorInternal(String typeName, long groupLayerHandle, long graphicLayerAddRequestCallbackHandle, String symbolDictionaryPath, double scaleFactor) {
		this.typeName = typeName;
		this.groupLayerHandle = groupLayerHandle;
		this.symbolDictionaryPath = symbolDictionaryPath;
		this.callbackHandle = graphicLayerAddRequestCallbackHandle;
		this.handle = MessageProcessorInternal.nativeCreateMessageProcessor(typeName, groupLayerHandle, callbackHandle, symbolDictionaryPath, scaleFactor);
	}

	public boolean processMessage(Message message) {
		if(handle == -1) 
			return false;
		
		return MessageProcessorInternal.nativeProcessMessage(handle, message.getID(), JsonUtils.mapToJson(message.getProperties()));
	}

	public Message createMessageFromGraphic(Graphic graphic) {
		Message message = new Message();
		
		if(handle == -1) 
			return message;
		
		// Native code finds the graphic by its uid and returns its message properties as JSON.
		String result = MessageProcessorInternal.nativeCreateMessageFromGraphicID(handle, graphic.getUid());
		message.setProperties((HashMap<String, Object>) JsonUtils.fromJson(result));
		return message;
	}

	/**
	 * Returns an empty Message rather than null when there is no processor.
	 */
	public Message createMessageFrom(String xml) {
		Message message = new Message();
		
		if(handle == -1) 
			return message;
		
		String result = MessageProcessorInternal.nativeCreateMessageFrom(handle, xml);
		message.setProperties((HashMap<String, Object>) JsonUtils.fromJson(result));
		return message;
	}

	public SpatialReference getDefaultSpatialReference() {
		SpatialReference defaultSpatialReference = null;

		if(handle == -1) 
			return defaultSpatialReference;

		// Index 0 holds the wkid as text and index 1 the WKT. Example: ["4326", wkt] gives
		// SpatialReference.create(4326), while ["-1", wkt] builds it from the WKT; a null result
		// yields null.
		String[] result = MessageProcessorInternal.nativeGetDefaultSpatialReference(handle);
		
		if (result != null) {
			int wkid = Integer.parseInt(result[0]);
			String wkt = result[1];
			if (wkid > -1) {
				defaultSpatialReference = SpatialReference.create(wkid);
			} else {
				defaultSpatialReference = SpatialReference.create(wkt);
			}
		}
		return defaultSpatialReference;
	}
	
	public void setDefaultSpatialReference(SpatialReference defaultSpatialReference) {
		// A null argument throws before any native call.
		MessageProcessorInternal.nativeSetDefaultSpatialReference(this.handle, defaultSpatialReference.getID(), defaultSpatialReference.getText());
	}
	
	public long getGroupLayerHandle() {
		return groupLayerHandle;
	}
	
	public String[] getMessageTypes() {
		// Fetched once and cached; a null result is not cached, so the native call repeats next
		// time.
		if (messageTypes == null) {
			messageTypes = MessageProcessorInternal.nativeGetMessageTypes(handle);
		}
		return messageTypes;
	}
	
	public Graphic getGraphic(String id) {
		JsonParser parser = null;
		// A uid of 0 is treated as not found, so the graphic array is never requested.
		int uid = MessageProcessorInternal.nativeGetGraphicID(this.handle, id);
		if (uid == 0) {
			return null;
		}

		// Layout read below: 0 geometry JSON, 1 symbol JSON, 2 attribute JSON, 4 wkid as text;
		// index 3 is not read.
		String[] graphicResult = MessageProcessorInternal.nativeGetGraphic(this.handle, id);
		if (graphicResult.length == 0) {
			return null;
		}

		String geometryJson = graphicResult[0];
		if (geometryJson == null || geometryJson.length() == 0) {
			return null;
		}
		
		// Geometry is required: a failed geometry parser makes the whole result null, whereas
		// symbol and attribute failures only drop those parts.
		JsonParser geometryParser;
		try {
			geometryParser = JsonUtils.createParser(geometryJson);
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		Geometry geometry = GeometryEngine.jsonToGeometry(geometryParser).getGeometry();
		String symbolJson = graphicResult[1];
		if (symbolJson != null) {
			try {
				parser = JsonUtils.createParser(symbolJson);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Symbol symbol = parser != null ? JsonUtils.parseSymbol(parser) : null;
		String attribsJson = graphicResult[2];
		// Reset so the symbol parser from above is not taken as an attribute parser.
		parser = null;
		if (attribsJson != null) {
			try {
				parser = JsonUtils.createParser(attribsJson);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// only a missing attribute parser falls back to an empty map
		HashMap<String, Object> attributes = (HashMap<String, Object>) (parser != null ? JsonUtils.fromJson(attribsJson) : new HashMap<String, Object>());
		// Stays 0 if index 4 is missing or not an integer; the exception is printed, not thrown.
		int wkid = 0;
		try {
			wkid = Integer.parseInt(graphicResult[4]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return FeatureUtil.newGraphic(uid, geometry, symbol, attributes, wkid);
	}

	private static native long nativeCreateMessageProcessor(String typeName,
			long groupLayerHandle, long callbackHandle,
			String symbolDictionaryPath, double scaleFactor);

	private static native boolean nativeProcessMessage(long handle,
			String messageID, String message);

	private static native String nativeCreateMessageFrom(long handle,
			String xml);

	private static native String nativeCreateMessageFromGraphicID(long handle,
			int graphicID);
	
	private static native String[] nativeGetMessageTypes(long handle);

	private static native String[] nativeGetDefaultSpatialReference(long handle);
	private static native void nativeSetDefaultSpatialReference(long handle, int wkid, String wkt);
	
	private static native String[] nativeGetGraphic(long handle, String id);
	private static native int nativeGetGraphicID(long handle, String id);
}
