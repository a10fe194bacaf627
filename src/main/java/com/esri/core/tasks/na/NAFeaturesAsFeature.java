package com.esri.core.tasks.na;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;

/**
 * Input features of a solve given as graphics: their geometries, in the
 * spatial reference set here or else their own, and their attributes, such as
 * a stop's Name.
 */
public class NAFeaturesAsFeature extends NAFeatures {

  private final List<Graphic> features;
  private SpatialReference spatialReference;

  public NAFeaturesAsFeature(List<Graphic> features) {
    this.features = new ArrayList<Graphic>(features);
  }

  public List<Graphic> getFeatures() {
    return features;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  public void setSpatialReference(SpatialReference spatialReference) {
    this.spatialReference = spatialReference;
  }

  @Override
  public String toJson() throws Exception {
    StringBuilder json = new StringBuilder("{\"features\":[");
    for (int i = 0; i < features.size(); i++) {
      Graphic feature = features.get(i);
      json.append(i == 0 ? "" : ",").append(JsonUtils.graphicToJson(feature,
          spatialReference != null ? spatialReference : feature.getSpatialReference()));
    }
    return json.append("]}").toString();
  }
}
