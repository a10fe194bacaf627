package com.esri.core.ogc.wmts;

/**
 * How a WMTS service is asked: with key-value pairs on one URL, or with REST URLs from templates.
 */
public enum WMTSServiceMode {
  KVP, REST
}
