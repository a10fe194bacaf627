package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Represents a symbol for point features.
 * <p>
 * This class provides properties that are common to all marker symbols. To
 * create a marker symbol, use one of the subclasses.
 * 
 * @see SimpleMarkerSymbol
 * @see PictureMarkerSymbol
 */
public abstract class MarkerSymbol implements Symbol {
  private static final long serialVersionUID = 1L;

  // offset of the marker relative to the point location
  float offsetX;
  float offsetY;

  int alpha = 255;
  float width, height;

  /** The angle of the symbol. */
  float angle = 0.0f;

  /** Creates a new instance. */
  public MarkerSymbol(JsonNode node1) {

    // A null node is rejected here rather than failing inside the reads below.
    if (node1 == null)
      throw new IllegalArgumentException("The JsonNode object is null.");

    // Get the offset and size of the marker symbol
    this.offsetX = JsonUtils.readFloat(node1, "xoffset", this.offsetX);
    this.offsetY = JsonUtils.readFloat(node1, "yoffset", this.offsetY);
    // Each read passes the current value as its fallback. Keys missing from the JSON leave width,
    // height and angle at 0.
    this.width = JsonUtils.readFloat(node1, "width", this.width);
    this.height = JsonUtils.readFloat(node1, "height", this.height);
    this.angle = JsonUtils.readFloat(node1, "angle", this.angle);
  }

  /** Creates a new instance. */
  public MarkerSymbol(MarkerSymbol copy) {

    if (copy == null)
      throw new IllegalArgumentException("The MarkerSymbol object is null.");

    angle = copy.angle;
    height = copy.height;
    width = copy.width;
    offsetX = copy.offsetX;
    offsetY = copy.offsetY;
  }

  public MarkerSymbol() {
  }

  /**
   * Returns the angle that this symbol is rotated.
   * 
   * @return the angle of the symbol.
   */
  public float getAngle() {
    return angle;
  }

  /**
   * Sets the angle that this symbol is rotated.
   * 
   * @param angle
   *          the angle to set.
   */
  public MarkerSymbol setAngle(float angle) {
    // The angle is stored as given, with no range applied. Setters return this so calls can be
    // chained.
    this.angle = angle;
    return this;
  }

  public float getWidth() {
    return width;
  }

  /**
   * Protected, so only subclasses set the size. Other callers only read it.
   */
  protected void setWidth(float width) {
    this.width = width;
  }

  public float getHeight() {
    return height;
  }

  protected void setHeight(float height) {
    this.height = height;
  }

  /**
   * Returns the horizontal distance between the marker location and the symbol
   * anchor point.
   * 
   * @return the horizontal distance between the marker location and the symbol
   *         anchor point.
   */
  public float getOffsetX() {
    return offsetX;
  }

  /**
   * Sets the horizontal distance between the marker location and the symbol
   * anchor point.
   * 
   * @param offsetX
   *          the horizontal distance between the marker location and the symbol
   *          anchor point.
   */
  public MarkerSymbol setOffsetX(float offsetX) {
    this.offsetX = offsetX;
    return this;
  }

  /**
   * Returns the vertical distance between the marker location and the symbol
   * anchor point.
   * 
   * @return the vertical distance between the marker location and the symbol
   *         anchor point.
   */
  public float getOffsetY() {
    return offsetY;
  }

  /**
   * Sets the vertical distance between the marker location and the symbol
   * anchor point.
   * 
   * @param offsetY
   *          the vertical distance between the marker location and the symbol
   *          anchor point.
   */
  public MarkerSymbol setOffsetY(float offsetY) {
    this.offsetY = offsetY;
    return this;
  }

  void writeCommonProperties(JsonGenerator generator) throws Exception {
    // Uses the same keys the JSON constructor reads.
    JsonUtils.writeFloat(generator, "xoffset", this.offsetX);
    JsonUtils.writeFloat(generator, "yoffset", this.offsetY);
    JsonUtils.writeFloat(generator, "width", this.width);
    JsonUtils.writeFloat(generator, "height", this.height);
    JsonUtils.writeFloat(generator, "angle", this.angle);
  }

  public static MarkerSymbol fromJson(String json) throws Exception {
    // Null or empty text yields null. Malformed JSON throws from the parser.
    if (json == null || json.isEmpty())
      return null;

    ObjectMapper mapper = new ObjectMapper();
    JsonNode root = mapper.getJsonFactory().createJsonParser(json)
        .readValueAsTree();

    // The subclass is chosen by a substring test on the raw text in this order, so text containing
    // several markers takes the first. A TextSymbol is also returned as a MarkerSymbol. Text with
    // no marker yields null.
    if (json.contains("esriSMS"))
      return new SimpleMarkerSymbol(root);
    else if (json.contains("esriPMS"))
      return new PictureMarkerSymbol(root);
    else if (json.contains("esriTS"))
      return new TextSymbol(root);
    return null;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // floatToIntBits makes NaN equal to NaN and 0.0 differ from -0.0, consistent with equals.
    result = prime * result + Float.floatToIntBits(height);
    result = prime * result + Float.floatToIntBits(offsetX);
    result = prime * result + Float.floatToIntBits(offsetY);
    result = prime * result + Float.floatToIntBits(width);
    result = prime * result + Float.floatToIntBits(angle);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // The exact class is required, so instances of two different subclasses never compare equal,
    // even with the same size, offsets and angle.
    if (getClass() != obj.getClass())
      return false;
    MarkerSymbol other = (MarkerSymbol) obj;
    if (Float.floatToIntBits(height) != Float.floatToIntBits(other.height))
      return false;
    if (Float.floatToIntBits(offsetX) != Float.floatToIntBits(other.offsetX))
      return false;
    if (Float.floatToIntBits(offsetY) != Float.floatToIntBits(other.offsetY))
      return false;
    if (Float.floatToIntBits(width) != Float.floatToIntBits(other.width))
      return false;
    if (Float.floatToIntBits(angle) != Float.floatToIntBits(other.angle))
      return false;
    
    return true;
  }

}
