package com.esri.core.symbol;

import android.graphics.Color;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A base class for fill symbols.
 * <p>
 * This class provides the generic properties of a fill symbol such as the fill
 * color and outline style.
 */
public abstract class FillSymbol implements Symbol {
  private static final long serialVersionUID = 1L;

  /**
   * By default the fill is fully transparent and has a black outline of width 1.
   */
  int color = Color.argb(0, 0, 0, 0);
  LineSymbol outline = new SimpleLineSymbol(Color.BLACK, 1.0f);

  /** Creates a new instance. */
  public FillSymbol(JsonNode node) throws Exception {
    // The current color is passed as the fallback when the JSON gives none.
    this.color = JsonUtils.readColor(node, "color", this.color);
    JsonNode outlineNode = node.get("outline");
    // Without an outline key the default black outline is kept.
    if (outlineNode != null)
      this.outline = new SimpleLineSymbol(outlineNode);
  }

  public FillSymbol() {
  }

  /**
   * Returns the fill color.
   * 
   * @return the fill color.
   */
  public int getColor() {
    return color;
  }

  /**
   * Sets the fill color.
   * 
   * @param color
   *          the color to set
   */
  public FillSymbol setColor(int color) {
    this.color = color;
    return this;
  }

  public int getAlpha() {
    return Color.alpha(color);
  }

  public FillSymbol setAlpha(int alpha) {
    // Only the low 8 bits of alpha survive the shift. Alpha 128 on 0xFF112233 gives 0x80112233,
    // and 256 gives alpha 0.
    this.color = (color & 0x00FFFFFF) | ((alpha << 24));
    return this;
  }

  /**
   * Returns the outline for the symbol.
   * 
   * @return the outline for the symbol.
   */
  public LineSymbol getOutline() {
    return outline;
  }

  /**
   * Sets the outline for the symbol.
   * 
   * @param outline
   *          the outline to set
   */
  public FillSymbol setOutline(LineSymbol outline) {
    this.outline = outline;
    return this;
  }

  void writeCommonProperties(JsonGenerator generator) throws Exception {
    JsonUtils.writeColor(generator, "color", this.color);
    if (this.outline != null) {
      generator.writeFieldName("outline");
      // writeRaw bypasses the generator's separator handling, so the colon after the field name is
      // written by hand.
      generator.writeRaw(':');
      generator.writeRaw(this.outline.toJson());
    }
  }

  public static FillSymbol fromJson(String json) throws Exception {
    // Null or empty text yields null. Malformed JSON throws from the parser.
    if (json == null || json.isEmpty())
      return null;

    ObjectMapper mapper = new ObjectMapper();
    JsonNode root = mapper.getJsonFactory().createJsonParser(json)
        .readValueAsTree();

    // The subclass is chosen by a substring test on the raw text, in this order. Text with neither
    // marker yields null.
    if (json.contains("esriSFS"))
      return new SimpleFillSymbol(root);
    
    if (json.contains("esriPFS"))
      return new PictureFillSymbol(root);
    return null;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Uses the same fields as equals.
    result = prime * result + color;
    result = prime * result + ((outline == null) ? 0 : outline.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    FillSymbol other = (FillSymbol) obj;
    if (color != other.color)
      return false;
    if (outline == null) {
      if (other.outline != null)
        return false;
    } else if (!outline.equals(other.outline))
      return false;
    return true;
  }

}
