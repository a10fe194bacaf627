package com.esri.core.internal.value;

/**
 * A single value that a service info resource gives, such as the URL of the portal that owns a
 * server.
 */
public abstract class Value {

	public abstract String getValue();
}
