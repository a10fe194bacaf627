/*
 * Turns a popup's media entries into square grid tiles, each showing either an image downloaded
 * from a formatted URL or a chart drawn from the feature's attribute values, with a title strip
 * across its bottom. The adapter constructor filters the entries, and getView builds or reuses a
 * RelativeLayout that holds a MediaView with id 1 and a title TextView with id 2.
 * MediaView.loadMediaAsync does the download or chart drawing on a pool thread. It posts the
 * outcome to a Handler, which updates the views and the load status on the thread that created the
 * view. Each load stamps its messages with a counter, so only the newest load's result is applied.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.internal.io.handler.HttpRequestHandler2;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.map.popup.PopupChartMediaValue;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupImageMediaValue;
import com.esri.core.map.popup.PopupMediaInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.achartengine.internal.chart.BarChart;
import org.achartengine.internal.chart.PointStyle;
import org.achartengine.internal.chart.f;
import org.achartengine.internal.model.g;
import org.achartengine.internal.model.h;
import org.achartengine.internal.renderer.XYMultipleSeriesRenderer;

/**
 * This class is responsible for laying out the media view when there are
 * multiple of them
 */
public class ArcGISMediaAdapter implements ListAdapter {

	/**
	 * This class provides support for rendering and loading images and
	 * charts associated with one media element
	 */
	static class MediaView extends RelativeLayout {
		/**
		 * Enum indicating the status of the media load
		 */
		@SuppressWarnings("javadoc")
		protected enum STATUS {
			/**
			 * NOT_LOADED lasts until the first loadMediaAsync, which sets LOADING; the handler
			 * sets LOADED after a success, an error, a missing URL or running out of memory.
			 */
			NOT_LOADED, LOADING, LOADED
		};

		/**
		 * These codes travel in Message.what, with the load number in arg1. MSG_LOADED marks the
		 * view loaded without showing any error text, and it is used for the out-of-memory case.
		 */
		protected static final int MSG_SUCCESS = 0;
		protected static final int MSG_ERROR = 1;
		protected static final int MSG_LOADED = 2;
		protected static final int MSG_NO_URL = 3;

		STATUS status = STATUS.NOT_LOADED;
		ImageView imageView;
		/**
		 * The bitmap and chart fields are assigned only on the handler's success path, never from
		 * the pool thread.
		 */
		Bitmap bitmap;
		private org.achartengine.internal.chart.a chart;
		PopupMediaInfo mediaInfo;
		Popup popup;
		ArcGISValueFormat valueFormat;
		private ArcGISPopupStyle style;
		/**
		 * Called on the handler's thread on every change to LOADED, and on the caller's thread for
		 * LOADING; it may be null.
		 */
		protected LoadStatusListener statusListener;
		/**
		 * Cleared at the start of each load and set from the message text for MSG_ERROR and
		 * MSG_NO_URL.
		 */
		String errorMessage;
		// Counts the loads started. The handler drops the messages of all but the last, whose
		// item the view now holds.
		private int loads;

		protected interface LoadStatusListener {
			public void onLoadStatusChanged(STATUS newStatus);
		}

		/**
		 * Its message becomes the red text shown in place of the image.
		 */
		private class MediaLoadException extends Exception {
			private static final long serialVersionUID = 1L;

			public MediaLoadException(String message) {
				super(message);
			}
		}

		/**
		 * Until a load finishes, the view shows a spinning progress drawable centred in imageView
		 * on a light grey background.
		 */
		public MediaView(Context context, Popup popup, PopupMediaInfo mediaInfo) {
			super(context);
			this.mediaInfo = mediaInfo;
			this.popup = popup;
			this.valueFormat = new ArcGISValueFormat(popup);
			this.style = this.popup.getLayout().getStyle();
			this.setBackgroundColor(Color.argb(0xff, 250, 250, 250));

			ProgressBar progressBar = new ProgressBar(getContext());
			imageView = new ImageView(getContext());
			imageView.setPadding(4, 4, 4, 4);
			// The ProgressBar is never attached to the layout, so its drawable gets imageView as
			// callback; that callback is what redraws the animation frames.
			Drawable drawable = progressBar.getIndeterminateDrawable();
			if (drawable instanceof Animatable) {
				((Animatable) drawable).start();
				drawable.setCallback(imageView);
			}
			imageView.setImageDrawable(drawable);

			RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			// imageView is always child 0, and loadMediaAsync relies on this when it removes every
			// child after the first.
			this.addView(imageView, lparams);
		}

		/**
		 * Status turns LOADING, and the listener is told, before the work is queued on the pool.
		 * The error text of an earlier load is removed and the image view shown again.
		 */
		public void loadMediaAsync() {
			// The number is captured for the Runnable and sent in arg1, so the handler can drop
			// results that belong to an older load after the view is rebound.
			final int load = ++loads;
			imageView.setVisibility(View.VISIBLE);
			// This removes any error TextView left by an earlier load; when imageView is the only
			// child, the count is 0 and nothing is removed.
			removeViews(1, getChildCount() - 1);
			errorMessage = null;
			status = STATUS.LOADING;
			if (this.statusListener != null)
				this.statusListener.onLoadStatusChanged(status);

			// mediaInfo is read when the task runs, not when it is queued, so a setMediaInfo
			// called before that moment changes what gets loaded.
			ThreadPools.getExecutor().submit(new Runnable() {
				@Override
				public void run() {
					org.achartengine.internal.chart.a chart = null;
					Bitmap bitmap = null;
					try {
						// Chart constructors that throw MediaLoadException, or a field value that
						// is not a number, end as MSG_ERROR. Types not listed post MSG_SUCCESS with
						// no bitmap.
						switch (mediaInfo.getType()) {
						case COLUMNCHART:
							chart = new BarChartMedia(style, true);
							bitmap = renderChart(chart);
							break;
						case BARCHART:
							chart = new BarChartMedia(style, false);
							bitmap = renderChart(chart);
							break;
						case LINECHART:
							chart = new LineChartMedia(style);
							bitmap = renderChart(chart);
							break;
						case PIECHART:
							chart = new PieChartMedia(style);
							bitmap = renderChart(chart);
							break;
						case IMAGE:
							PopupImageMediaValue value = (PopupImageMediaValue) mediaInfo.getValue();
							// The source URL goes through valueFormat with the feature type, so it
							// can depend on the feature. An empty result posts MSG_NO_URL and ends
							// the task.
							String url = valueFormat.formatValue(popup.mFeatureType, value.getSourceURL(), null);
							if (url == null || url.length() == 0) {
								showError("No URL provided", MSG_NO_URL, load);
								return;
							}
							bitmap = loadImage(url);
							break;
						default:
							break;
						}
					} catch (MediaLoadException ex) {
						showError(ex.getMessage(), MSG_ERROR, load);
						return;
					} catch (NumberFormatException ex) {
						showError("Invalid chart", MSG_ERROR, load);
						return;
					} catch (OutOfMemoryError e) {
						// The text passed here is never displayed, because the MSG_LOADED case
						// does not read msg.obj.
						showError("Ran out of memory when retrieving this media", MSG_LOADED, load);
						return;
					}

					// The chart rides as the message object and the bitmap inside a Bundle under
					// "bitmap". For types not listed in the switch, both are null.
					Message msg = handler.obtainMessage(MSG_SUCCESS, load, 0, chart);
					Bundle data = new Bundle();
					data.putParcelable("bitmap", bitmap);
					msg.setData(data);
					msg.sendToTarget();
				}
			});
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public org.achartengine.internal.chart.a getChart() {
			return chart;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		PopupMediaInfo getMediaInfo() {
			return mediaInfo;
		}

		void setMediaInfo(PopupMediaInfo info) {
			this.mediaInfo = info;
		}

		/**
		 * Runs on the pool thread and only posts a message; the handler does all view work. The
		 * text goes in obj and the load number in arg1.
		 */
		void showError(String errorMsg, int msgType, int load) {
			Message msg = handler.obtainMessage(msgType, load, 0);
			msg.obj = errorMsg;
			msg.sendToTarget();
		}

		/**
		 * Built with no Looper argument, so it binds to the Looper of the thread that constructs
		 * this MediaView. The pool thread in loadMediaAsync only sends messages here, and every
		 * view change that a load brings happens in this callback.
		 */
		final Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// For example, if loads 1 and 2 were started and load 1 finishes last, its message
				// carries arg1 1, which differs from loads 2. The message is consumed without
				// touching the view.
				if (msg.arg1 != loads)
					return true;
				switch (msg.what) {
				case MSG_SUCCESS:
					// The bitmap arrives inside the message's Bundle and the chart as its object.
					// CENTER_CROP with fill-parent params makes it cover the whole square.
					Bundle data = msg.getData();
					Bitmap bitmap = (Bitmap) data.getParcelable("bitmap");
					MediaView.this.bitmap = bitmap;
					chart = (org.achartengine.internal.chart.a) msg.obj;
					imageView.setImageBitmap(bitmap);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

					imageView.setFocusable(false);
					imageView.setFocusableInTouchMode(false);
					imageView.setOnTouchListener(null);
					imageView.setBackgroundColor(Color.argb(0xff, 250, 250, 250));

					// Fill-parent params replace the wrap-content ones used for the spinner, so
					// the result fills the whole tile.
					RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					lparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					imageView.setLayoutParams(lparams);
					status = STATUS.LOADED;
					if (statusListener != null)
						statusListener.onLoadStatusChanged(status);
					MediaView.this.requestLayout();
					MediaView.this.postInvalidate();
					break;
				case MSG_ERROR:
				case MSG_NO_URL:
					// The spinner is hidden and a centred red bold label is added with 10 px
					// margins; a null text marks the view loaded without any label.
					imageView.setVisibility(View.GONE);
					errorMessage = (String) msg.obj;
					if (errorMessage != null) {
						TextView errorText = new TextView(MediaView.this.getContext());
						errorText.setText(errorMessage);
						errorText.setGravity(Gravity.CENTER);
						errorText.setTextColor(Color.RED);
						errorText.setTypeface(Typeface.DEFAULT_BOLD);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						params.setMargins(10, 10, 10, 10);
						params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						MediaView.this.addView(errorText, params);
					}
					// falls through to mark the view as loaded
				case MSG_LOADED:
					status = STATUS.LOADED;
					if (statusListener != null)
						statusListener.onLoadStatusChanged(status);
					MediaView.this.requestLayout();
					MediaView.this.postInvalidate();
					break;
				default:
					break;
				}
				return true;
			}
		});

		/**
		 * The purgeable and input-shareable options are documented BitmapFactory flags that let
		 * the system drop the decoded pixels and keep using the given array. decodeByteArray
		 * returns null for bytes it cannot decode.
		 */
		private Bitmap decodeBitmap(byte[] input) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inInputShareable = true;
			opts.inPurgeable = true;
			return BitmapFactory.decodeByteArray(input, 0, input.length, opts);
		}

		/**
		 * Fetches the whole response as bytes through HttpRequestHandler2 and decodes them. A
		 * malformed URL, an IO failure, low memory or any other exception each become a
		 * MediaLoadException with a short message. A null url returns null, which the load then
		 * posts as a success with no bitmap.
		 */
		Bitmap loadImage(String url) throws MediaLoadException {

			if (url == null)
				return null;
			byte[] result = null;
			InputStream ins = null;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try {
				result = HttpRequestHandler2.requestBytes(url, (Map) null);
				return decodeBitmap(result);
			} catch (MalformedURLException e) {
				throw new MediaLoadException("Cannot load image due to an invalid url");
			} catch (IOException e) {
				throw new MediaLoadException("Cannot load image");
			} catch (OutOfMemoryError e) {
				throw new MediaLoadException("cannot load image due to low memory");
			} catch (Exception e) {
				e.printStackTrace();
				throw new MediaLoadException("Cannot load image");
			} finally {
				try {
					buffer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (ins != null) {
					try {
						ins.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Draws the chart into a fixed 512 by 512 ARGB_8888 bitmap, which is 512 × 512 × 4 =
		 * 1,048,576 bytes. It then compresses that bitmap to PNG at quality 100 and decodes it
		 * again with the purgeable options.
		 */
		Bitmap renderChart(org.achartengine.internal.chart.a internalChart) {

			int w = 512;
			int h = 512;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			internalChart.a(canvas, 0, 0, w, h, paint);

			byte[] result = null;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer)) {
				result = buffer.toByteArray();
			}
			try {
				buffer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Bitmap retval = decodeBitmap(result);
			// The drawn bitmap can be recycled here because retval is a separate bitmap decoded
			// from the PNG bytes.
			bitmap.recycle();
			return retval;
		}

		/**
		 * Builds a pie from the listed fields of the popup's feature; the constructor throws
		 * MediaLoadException when the values cannot form a pie.
		 */
		private class PieChartMedia extends org.achartengine.internal.chart.g implements
				ArcGISPopupStyle.IPopupStylable {
			private static final long serialVersionUID = 1L;
			private org.achartengine.internal.renderer.a renderer;
			private int fieldCount;

			public PieChartMedia(ArcGISPopupStyle style) throws MediaLoadException {
				super(new org.achartengine.internal.model.a(mediaInfo.getTitle()),
						new org.achartengine.internal.renderer.a());

				PopupChartMediaValue mediaValue = (PopupChartMediaValue) mediaInfo.getValue();
				// fieldCount and renderer must both be set before applyStyle runs below, because
				// applyStyle dereferences renderer and loops fieldCount times.
				this.fieldCount = mediaValue.getFields() == null ? 0 : mediaValue.getFields().length;

				renderer = b();

				applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
				// Registers this chart with the popup style. It reports MEDIA_VALUES through
				// getRegisteredStyle, which is also the element passed to the first applyStyle
				// call.
				style.registerStylable(this);

				renderer.a(getChartMargins());
				renderer.f(false);

				org.achartengine.internal.model.a dataset = a();

				if (fieldCount > 0) {
					String[] fields = mediaValue.getFields();
					for (String field : fields) {
						// The label is the field info's label when popupInfo exists and has a
						// label for the field; otherwise the raw field name is used.
						PopupFieldInfo fieldInfo = popup.popupInfo == null ? null : popup.popupInfo
								.getFieldInfo(field);
						String fieldText = (fieldInfo == null || fieldInfo.getLabel() == null) ? field
								: fieldInfo.getLabel();
						Object fieldValue = popup.feature.getAttributeValue(field);
						double value = fieldValue == null ? 0.0 : Double.parseDouble(fieldValue
								.toString());
						// A null attribute counts as 0.0. A non-numeric one makes parseDouble
						// throw NumberFormatException, which the load reports as "Invalid chart",
						// the same text used for a negative value.
						if (value < 0) {
							throw new MediaLoadException("Invalid chart");
						}
						dataset.a(fieldText, value);
					}
				}
				boolean hasValidValues = false;
				for (int i = 0; i < dataset.c(); i++) {
					if (dataset.b(i) > 0) {
						hasValidValues = true;
						break;
					}
				}
				// When no entry passes the greater-than-zero test, for example fields whose values
				// are 0 and null, the chart fails with "No values" instead of being drawn.
				if (!hasValidValues) {
					throw new MediaLoadException("No values");
				}
			}

			@Override
			public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
				return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
			}

			@Override
			public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT element) {
				renderer.a((float) style.getMediaChartValuesFontSize());
				renderer.a(style.getMediaChartValuesFontType(), style.getMediaChartValuesFontStyle());
				renderer.d(style.getMediaChartValuesColor());
				for (int i = 0; i < renderer.a(); i++) {
					renderer.b(renderer.a(i));
				}
				// Each field index i takes the first two entries of style.getColorRamp(i).
				for (int i = 0; i < fieldCount; i++) {
					int[] colors = style.getColorRamp(i);
					org.achartengine.internal.renderer.b sr = new org.achartengine.internal.renderer.b();
					sr.b(colors[0]);
					sr.a(colors[1]);
					renderer.a(sr);
				}
			}
		}

		/**
		 * COLUMNCHART passes true, which selects HORIZONTAL orientation; BARCHART passes false,
		 * which selects VERTICAL.
		 */
		private class BarChartMedia extends BarChart implements ArcGISPopupStyle.IPopupStylable {

			private static final long serialVersionUID = 1L;
			private XYMultipleSeriesRenderer renderer;
			private int fieldCount;

			public BarChartMedia(ArcGISPopupStyle style, boolean isHorizontal) {
				super(new g(), new XYMultipleSeriesRenderer(), BarChart.Type.DEFAULT);
				boolean horizontal = isHorizontal;

				PopupChartMediaValue mediaValue = (PopupChartMediaValue) mediaInfo.getValue();
				this.fieldCount = mediaValue.getFields() == null ? 0 : mediaValue.getFields().length;

				this.renderer = e();

				applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
				style.registerStylable(this);

				renderer.a(horizontal ? XYMultipleSeriesRenderer.Orientation.HORIZONTAL
						: XYMultipleSeriesRenderer.Orientation.VERTICAL);
				renderer.i(false);
				renderer.f(false);

				renderer.a(getChartMargins());
				renderer.e(0.2);
				renderer.a(Paint.Align.RIGHT);
				renderer.b(Paint.Align.RIGHT);

				g dataset = f();
				double maxValue = Double.MIN_VALUE;
				double minValue = 0;
				if (fieldCount > 0) {
					org.achartengine.internal.model.a series = new org.achartengine.internal.model.a(
							mediaInfo.getTitle());
					// xValue starts at 1 and rises by one per field, and it is paired with that
					// field's label. Three fields get positions 1, 2 and 3.
					double xValue = 1;
					for (String field : mediaValue.getFields()) {
						PopupFieldInfo fieldInfo = popup.popupInfo == null ? null : popup.popupInfo
								.getFieldInfo(field);
						String fieldText = (fieldInfo == null || fieldInfo.getLabel() == null) ? field
								: fieldInfo.getLabel();
						Object fieldValue = popup.feature.getAttributeValue(field);
						// Values are rounded to one decimal place, half up, so "12.25" becomes
						// 12.3. A non-numeric string makes BigDecimal throw NumberFormatException,
						// which the load reports as "Invalid chart".
						double value = fieldValue == null ? 0.0 : new BigDecimal(
								fieldValue.toString()).setScale(1, RoundingMode.HALF_UP).doubleValue();

						this.renderer.a(xValue++, fieldText);
						series.a(value);
						maxValue = value > maxValue ? value : maxValue;
						// minValue starts at 0, so it only goes below zero for negative data.
						// Values 3.14, -2 and 7 round to 3.1, -2.0 and 7.0, giving a minValue of
						// -2.0 and a maxValue of 7.0.
						minValue = value < minValue ? value : minValue;
					}
					dataset.a(series.d());
				}

				this.renderer.a(0.5);
				this.renderer.c(minValue);
				this.renderer.d(maxValue);
				this.renderer.b(fieldCount + 0.5);
				this.renderer.f(0);
				this.renderer.g(fieldCount);
			}

			@Override
			public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
				return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
			}

			@Override
			public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT element) {
				renderer.a((float) style.getMediaChartValuesFontSize());
				renderer.a(style.getMediaChartValuesFontType(), style.getMediaChartValuesFontStyle());
				renderer.c(style.getMediaChartValuesColor());
				renderer.d(style.getMediaChartValuesColor());
				for (int i = 0; i < fieldCount; i++) {
					int[] colors = style.getColorRamp(i);
					org.achartengine.internal.renderer.b sr = new org.achartengine.internal.renderer.b();
					sr.b(colors[0]);
					sr.a(colors[1]);
					renderer.a(sr);
				}
			}

		}

		/**
		 * Draws one series with point i at x = i + 1 and y equal to field i's value rounded to one
		 * decimal, labelled with the field names.
		 */
		private class LineChartMedia extends f implements ArcGISPopupStyle.IPopupStylable {

			XYMultipleSeriesRenderer renderer;
			private static final long serialVersionUID = 1L;

			LineChartMedia(ArcGISPopupStyle style) {
				super(new g(), new XYMultipleSeriesRenderer());
				renderer = e();

				renderer.f(false);
				renderer.j(5f);

				PopupChartMediaValue mediaValue = (PopupChartMediaValue) mediaInfo.getValue();

				this.renderer.a(getChartMargins());
				this.renderer.a(Paint.Align.RIGHT);
				this.renderer.b(Paint.Align.RIGHT);

				applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
				style.registerStylable(this);

				// Single-entry arrays, so the loop adds exactly one series style: red with DIAMOND
				// points.
				int[] colors = new int[] { Color.RED };
				PointStyle[] styles = new PointStyle[] { PointStyle.DIAMOND };
				int length = colors.length;
				for (int i = 0; i < length; i++) {
					org.achartengine.internal.renderer.c r = new org.achartengine.internal.renderer.c();
					r.b(true);
					r.b(colors[i]);
					r.a(styles[i]);
					renderer.a(r);
				}

				g dataset = f();
				h series = new h(mediaInfo.getTitle());
				String[] fields = mediaValue.getFields();
				double[] xValue = new double[fields.length];
				double[] yValue = new double[fields.length];
				for (int i = 0; i < fields.length; i++) {
					xValue[i] = i + 1;
					Object fieldValue = popup.feature.getAttributeValue(fields[i]);
					yValue[i] = fieldValue == null ? 0.0 : new BigDecimal(fieldValue.toString())
							.setScale(1, RoundingMode.HALF_UP).doubleValue();
				}

				// minY starts at 0.0, so it is never above zero. Values 2.0 and 5.5 give a minY of
				// 0.0 and a maxY of 5.5, and maxY + 1 = 6.5 is passed further down.
				double maxY = Double.MIN_VALUE, minY = 0.0;
				int length2 = xValue.length;
				for (int i = 0; i < length2; i++) {
					maxY = (yValue[i] > maxY) ? yValue[i] : maxY;
					minY = (yValue[i] < minY) ? yValue[i] : minY;
					series.a(xValue[i], yValue[i]);
				}

				dataset.a(series);

				double j = 1;
				// The labels are numbered from 1, in the same order as the x values of the points
				// above.
				for (String field : fields) {
					PopupFieldInfo fieldInfo = popup.popupInfo == null ? null : popup.popupInfo
							.getFieldInfo(field);
					String fieldText = (fieldInfo == null || fieldInfo.getLabel() == null) ? field
							: fieldInfo.getLabel();
					renderer.a(j++, fieldText);
				}

				renderer.a(0.5);
				renderer.b(length2 + 0.5);
				renderer.c(minY);
				renderer.d(maxY + 1);
				renderer.f(0);
				renderer.g(length2 + 1);
			}

			@Override
			public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
				return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
			}

			@Override
			public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT element) {
				renderer.a((float) style.getMediaChartValuesFontSize());
				renderer.e((float) style.getMediaChartValuesFontSize());
				renderer.a(style.getMediaChartValuesFontType(), style.getMediaChartValuesFontStyle());
				renderer.c(style.getMediaChartValuesColor());
				renderer.d(style.getMediaChartValuesColor());
			}
		}

		/**
		 * Returns a new array on each call, shared by the setup of all three chart types.
		 */
		int[] getChartMargins() {
			return new int[] { 10, 20, 10, 20 };
		}

		/**
		 * Returns the load status of the media view
		 * 
		 * @return the load status
		 */
		public STATUS getStatus() {
			return status;
		}

	}

	private static final int DEFAULT_LAYOUT_ID = 1;
	/**
	 * Holds only the entries the constructor kept; adapter positions index into this list.
	 */
	protected ArrayList<PopupMediaInfo> mMediaInfos = new ArrayList<PopupMediaInfo>();
	/**
	 * Stays null when the popup has no ArcGISPopupInfo or no media infos; getCount is then 0,
	 * because mMediaInfos is empty.
	 */
	protected ArrayList<MediaView> mMediaViewCache;
	Popup popup;
	ArcGISValueFormat valueFormat;
	private Context context;

	/**
	 * Starts as 300 in dp and is converted to pixels in the constructor; setColumnWidth stores its
	 * argument without converting it.
	 */
	private int columnWidth = 300;
	private int gapPx = 1;

	interface MediaAdapterListener {
		public void onNoMediaToDisplay();
	}

	public ArcGISMediaAdapter(Context context, Popup popup) {
		this.popup = popup;
		this.valueFormat = new ArcGISValueFormat(popup);

		if (this.popup.popupInfo != null && popup.popupInfo instanceof ArcGISPopupInfo) {
			PopupMediaInfo[] mediaInfos = ((ArcGISPopupInfo) popup.popupInfo).getMediaInfos();
			if (mediaInfos != null) {
				for (PopupMediaInfo mediaInfo : mediaInfos) {
					// An image entry is dropped when its formatted URL is null or empty, which is
					// the same test the load applies; entries of every other type are kept
					// unchanged.
					if (mediaInfo.getValue() instanceof PopupImageMediaValue) {
						PopupImageMediaValue value = (PopupImageMediaValue) mediaInfo.getValue();
						String imageURL = this.valueFormat.formatValue(this.popup.mFeatureType,
								value.getSourceURL(), null);
						if (imageURL == null || imageURL.length() <= 0)
							continue;
						else
							mMediaInfos.add(mediaInfo);
					} else {
						mMediaInfos.add(mediaInfo);
					}
				}
				mMediaViewCache = new ArrayList<MediaView>(mMediaInfos.size());
			}
		}

		this.context = context;
		this.columnWidth = PopupUtil.convertDpInPixels(context, this.columnWidth);
		this.gapPx = PopupUtil.convertDpInPixels(context, this.gapPx);
	}

	/**
	 * Builds the view that shows the image or chart of a media element with
	 * its title.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Each tile is a RelativeLayout with a square MediaView with id 1 and a title strip with
		// id 2 laid over its bottom.
		PopupMediaInfo mediaInfo = mMediaInfos.get(position);

		if (mediaInfo == null) {
			return null;
		}
		RelativeLayout retval = null;

		// A recycled tile gets fresh layout params from the current columnWidth, so a new width
		// applies to reused views as well.
		if (convertView != null) {
			retval = (RelativeLayout) convertView;
			MediaView mediaView = (MediaView) retval.findViewById(1);
			RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(columnWidth,
					columnWidth);
			lparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			mediaView.setLayoutParams(lparams);

			TextView text = (TextView) retval.findViewById(2);
			RelativeLayout.LayoutParams lparams2 = new RelativeLayout.LayoutParams(columnWidth,
					columnWidth / 5);
			// The strip is as wide as the column and a fifth as tall, aligned to the bottom of
			// view 1. A 600 px column gives a 120 px strip.
			lparams2.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
			lparams2.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
			text.setLayoutParams(lparams2);

			// The media is reloaded and the title replaced only when the recycled view holds a
			// different entry. Rebinding the same entry keeps its loaded image without starting a
			// new load.
			if (!mediaInfo.equals(mediaView.getMediaInfo())) {
				mediaView.setMediaInfo(mediaInfo);
				mediaView.loadMediaAsync();
				String title = this.valueFormat.formatValue(this.popup.mFeatureType,
						mediaInfo.getTitle(), null);
				text.setText(title);
			}

		} else {

			retval = new RelativeLayout(context);

			MediaView mediaView = new MediaView(context, this.popup, mediaInfo);
			mediaView.setId(1);
			mediaView.loadMediaAsync();

			// Pads the cache with nulls up to position and then inserts this view at position.
			if (position >= mMediaViewCache.size() || mMediaViewCache.get(position) == null) {
				int size = mMediaViewCache.size();
				for (int i = size; i <= position; i++) {
					mMediaViewCache.add(null);
				}
				mMediaViewCache.add(position, mediaView);
			}

			RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(columnWidth,
					columnWidth);
			lparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			mediaView.setLayoutParams(lparams);
			retval.addView(mediaView);

			String title = this.valueFormat
					.formatValue(this.popup.mFeatureType, mediaInfo.getTitle(), null);

			TextView text = new TextView(this.context);
			text.setId(2);
			text.setSingleLine();
			text.setText(title);
			text.setEllipsize(TextUtils.TruncateAt.END);
			text.setTextColor(Color.WHITE);
			text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			text.setBackgroundColor(Color.argb(0xb4, 100, 100, 100));
			RelativeLayout.LayoutParams lparams2 = new RelativeLayout.LayoutParams(columnWidth,
					columnWidth / 5);
			lparams2.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
			lparams2.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
			text.setLayoutParams(lparams2);

			retval.addView(text);
		}

		// AbsListView params make each tile a columnWidth square inside the grid.
		AbsListView.LayoutParams glparams = new AbsListView.LayoutParams(columnWidth,
				columnWidth);
		retval.setLayoutParams(glparams);

		return retval;
	}

	@Override
	public boolean hasStableIds() {
		// IDs count as stable because getItemId returns the position, and the filtered list is
		// fixed after construction.
		return true;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// With a single view type, any convertView is a tile built by this adapter, which the
		// casts and id lookups in getView rely on.
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return this.getCount() == 0;
	}

	@Override
	public int getCount() {
		return mMediaInfos == null ? 0 : mMediaInfos.size();
	}

	@Override
	public PopupMediaInfo getItem(int position) {
		return mMediaInfos == null ? null : mMediaInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	public int getColumnWidth() {
		return this.columnWidth;
	}

	/**
	 * The value is used as pixels and takes effect on the next getView for each tile.
	 */
	public void setColumnWidth(int width) {
		this.columnWidth = width;
	}
}
