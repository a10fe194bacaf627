package com.esri.android.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * The look of a {@link Callout} or {@link CalloutPopupWindow}: anchor position, colors, corner
 * curve, maximum size and title text. It is made with the defaults, or from the attributes of a
 * <code>calloutViewStyle</code> element, each named as its property (anchor, backgroundColor,
 * backgroundAlpha, frameColor, cornerCurve, maxWidth, maxHeight, titleTextColor, titleTextSize,
 * titleTextStyle, titleTextTypeFace); colors as "#RRGGBB" or "#AARRGGBB".
 */
public class CalloutStyle {

  private int anchor = Callout.ANCHOR_POSITION_FLOATING;
  /** The anchor in use: a floating callout starts below its point and turns away from edges. */
  private int currentAnchor = Callout.ANCHOR_POSITION_LOWER_MIDDLE;
  private int backgroundColor = Color.WHITE;
  private int backgroundAlpha = 255;
  private int frameColor = Color.DKGRAY;
  private int cornerCurve = 5;
  private int maxWidth = 400;
  private int maxHeight = 300;
  private int titleTextColor = Color.BLACK;
  private float titleTextSize = 16;
  private int titleTextStyle = Typeface.NORMAL;
  private Typeface titleTextTypeFace = Typeface.DEFAULT;

  public CalloutStyle() {
  }

  public CalloutStyle(Context context, AttributeSet attrs) {
    anchor = intValue(attrs, "anchor", anchor);
    currentAnchor = anchor == Callout.ANCHOR_POSITION_FLOATING ? currentAnchor : anchor;
    backgroundColor = colorValue(attrs, "backgroundColor", backgroundColor);
    backgroundAlpha = intValue(attrs, "backgroundAlpha", backgroundAlpha);
    frameColor = colorValue(attrs, "frameColor", frameColor);
    cornerCurve = intValue(attrs, "cornerCurve", cornerCurve);
    maxWidth = intValue(attrs, "maxWidth", maxWidth);
    maxHeight = intValue(attrs, "maxHeight", maxHeight);
    titleTextColor = colorValue(attrs, "titleTextColor", titleTextColor);
    titleTextSize = attrs.getAttributeFloatValue(null, "titleTextSize", titleTextSize);
    titleTextStyle = intValue(attrs, "titleTextStyle", titleTextStyle);
    String family = attrs.getAttributeValue(null, "titleTextTypeFace");
    titleTextTypeFace = family == null ? titleTextTypeFace : Typeface.create(family, titleTextStyle);
  }

  private static int intValue(AttributeSet attrs, String name, int defaultValue) {
    return attrs.getAttributeIntValue(null, name, defaultValue);
  }

  private static int colorValue(AttributeSet attrs, String name, int defaultValue) {
    String value = attrs.getAttributeValue(null, name);
    return value == null ? defaultValue : Color.parseColor(value);
  }

  public int getAnchor() {
    return anchor;
  }

  int getCurrentAnchor() {
    return currentAnchor;
  }

  void setCurrentAnchor(int currentAnchor) {
    this.currentAnchor = currentAnchor;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  public int getBackgroundAlpha() {
    return backgroundAlpha;
  }

  public int getFrameColor() {
    return frameColor;
  }

  public int getCornerCurve() {
    return cornerCurve;
  }

  public int getMaxWidth() {
    return maxWidth;
  }

  public void setMaxWidth(int maxWidth) {
    this.maxWidth = maxWidth;
  }

  public int getMaxHeight() {
    return maxHeight;
  }

  public void setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
  }

  public int getTitleTextColor() {
    return titleTextColor;
  }

  public float getTitleTextSize() {
    return titleTextSize;
  }

  public int getTitleTextStyle() {
    return titleTextStyle;
  }

  public Typeface getTitleTextTypeFace() {
    return titleTextTypeFace;
  }
}
