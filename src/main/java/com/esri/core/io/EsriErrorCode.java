package com.esri.core.io;

/**
 * An error that carries a numeric code and a description, such as a service or security error.
 */
public interface EsriErrorCode {

  int getCode();

  String getDescription();
}
