package com.esri.android.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.esri.core.tasks.identify.IdentifyResult;

import java.util.List;

/**
 * A spinner that displays identify results and will show details when chosen.
 */
public class IdentifyResultSpinner extends Spinner {

  /**
   * The list given here is the one DetailsTask later reads by position through the adapter, so
   * chosen positions must index into it.
   */
  public IdentifyResultSpinner(Context context,
      List<IdentifyResult> identifyResults) {
    super(context);
    setPrompt("Results List");
    setAdapter(new IdentifyResultSpinnerAdapter(context, identifyResults));
  }

  /**
   * which is the chosen position. A new DetailsTask is made on every call because an AsyncTask
   * instance can be executed only once.
   */
  public void onClick(DialogInterface dialog, int which) {
    new DetailsTask().execute(new Integer(which));
  }

  /**
   * onPreExecute runs first on the UI thread and creates both dialogs. onPostExecute builds the
   * details views on the UI thread and sets them on detailsDialog.
   */
  private class DetailsTask extends AsyncTask<Integer, Void, Void> {
    ScrollView scrollView;
    Integer position;
    AlertDialog progressDialog;
    AlertDialog detailsDialog;

    @Override
    protected Void doInBackground(Integer... params) {
      // get reference to result
      position = params[0];

      return null;
    }

    @Override
    protected void onPreExecute() {
      // create the progress dialog
      AlertDialog.Builder progressBuilder = new AlertDialog.Builder(
          getContext());
      // set title
      progressBuilder.setTitle("Details");
      // create progress dialog
      progressDialog = progressBuilder.create();
      // create text view message
      TextView tv = new TextView(getContext());
      tv.setText("Loading details...");
      // add message text view
      progressDialog.setView(tv);
      // show progress dialog
      progressDialog.show();

      // create the details dialog for when the details will be shown
      AlertDialog.Builder detailsBuilder = new AlertDialog.Builder(getContext());
      // set title
      detailsBuilder.setTitle("Details");
      // create dialog
      detailsDialog = detailsBuilder.create();
    }

    /**
     * The details dialog is shown before the progress dialog is dismissed, so there is no moment
     * with neither on screen.
     */
    @Override
    protected void onPostExecute(Void empty) {
      // create scrolling views
      // vertical scroll view
      scrollView = new ScrollView(getContext());
      // horizontal scroll view
      HorizontalScrollView horizontalScrollView = new HorizontalScrollView(
          getContext());

      // get the expanded identify result view
      IdentifyResultView identifyResultView = new IdentifyResultView(
          getContext(),
          ((IdentifyResultSpinnerAdapter) getAdapter()).identifyResults.get(position
              .intValue()));

      // add identify result view to horizontal scroll view
      horizontalScrollView.addView(identifyResultView);
      // add horizontal scroll view with identify result view to vertical scroll
      // view
      scrollView.addView(horizontalScrollView);
      // add vertical scroll view to dialog details
      detailsDialog.setView(scrollView);
      // show the details dialog view and hide progress dialog
      detailsDialog.show();
      progressDialog.dismiss();
    }
  }
}
