/*
 * Builds a vertical detail view in its constructor: a bold title line, then one line per
 * attribute.
 */
package com.esri.android.action;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.core.tasks.identify.IdentifyResult;

import java.util.Map;

/**
 * The details of one identify result: its layer and display value, then each attribute as
 * "name: value".
 */
public class IdentifyResultView extends LinearLayout {

  public IdentifyResultView(Context context, IdentifyResult result) {
    super(context);
    setOrientation(VERTICAL);
    setPadding(8, 8, 8, 8);
    TextView title = new TextView(context);
    title.setText(result.getLayerName() + ": " + result.getValue());
    title.setTypeface(Typeface.DEFAULT_BOLD);
    addView(title);
    // A null attribute map leaves only the title.
    if (result.getAttributes() != null) {
      // Lines follow the map's own iteration order.
      for (Map.Entry<String, Object> attribute : result.getAttributes().entrySet()) {
        TextView line = new TextView(context);
        // String concatenation prints a null value as "null".
        line.setText(attribute.getKey() + ": " + attribute.getValue());
        addView(line);
      }
    }
  }
}
