package com.esri.core.internal.value;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML folder or document and the features directly in it.
 */
public class KMLFolderInfo extends KMLFeatureInfo {

  private final List<KMLFeatureInfo> featureInfos = new ArrayList<KMLFeatureInfo>();

  public KMLFolderInfo(int id, String name) {
    super(id, Type.FOLDER, name);
  }

  public List<KMLFeatureInfo> getFeatureInfos() {
    return featureInfos;
  }
}
