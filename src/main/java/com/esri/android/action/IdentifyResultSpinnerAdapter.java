/*
 * Backs a spinner with identify results: getCount reports the list size, and getView fills one
 * TextView per row with the layer name and display value.
 */
package com.esri.android.action;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.esri.core.tasks.identify.IdentifyResult;

import java.util.List;

/**
 * Lists identify results in an {@link IdentifyResultSpinner}, one line each: the layer's name and
 * the result's display value.
 */
public class IdentifyResultSpinnerAdapter extends BaseAdapter {

  final Context context;
  final List<IdentifyResult> identifyResults;

  public IdentifyResultSpinnerAdapter(Context context, List<IdentifyResult> identifyResults) {
    this.context = context;
    this.identifyResults = identifyResults;
  }

  @Override
  public int getCount() {
    // A null list counts as empty. getItem and getView index the list directly, so they expect a
    // non-null list and a position below the count.
    return identifyResults == null ? 0 : identifyResults.size();
  }

  @Override
  public Object getItem(int position) {
    return identifyResults.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position is used as the id, so ids follow list order and are not stable if the list
    // changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled TextView is reused. Any other kind of convertView is ignored, and a new TextView
    // is made.
    TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
    IdentifyResult result = identifyResults.get(position);
    text.setText(result.getLayerName() + ": " + result.getValue());
    text.setPadding(8, 8, 8, 8);
    return text;
  }
}
