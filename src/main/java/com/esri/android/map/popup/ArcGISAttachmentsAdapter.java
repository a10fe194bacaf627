/*
 * Shows a feature's attachments as tiles in an adapter-backed list, and records which ones are
 * pending addition or deletion. The constructor reads the feature's object id and starts an
 * asynchronous fetch of attachment infos, either from the service through AttachmentManager or
 * from a GeodatabaseFeatureTable. Results go into mAttachmentInfos as CURRENT, and a main-looper
 * message then calls notifyDataSetChanged. getView builds an AttachmentView for each non-deleted
 * entry. A tile downloads its file when tapped, opens it with ACTION_VIEW once downloaded, and in
 * edit mode offers a Download/Open/Delete menu. addAttachment copies a picked file into the
 * download directory and marks it NEW. getNewAttachmentFiles and getDeletedAttachmentIds report
 * the pending edits, and local file lookups all go through getAttachmentFileName.
 */
package com.esri.android.map.popup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.AttachmentManager;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.table.FeatureTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

/**
 * This class is an internal implementation for displaying attachments in the
 * Popup view. If you are looking for information on how to retrieve the
 * attachments for a layer that support attachments, please see the
 * {@link AttachmentManager}.
 */
public class ArcGISAttachmentsAdapter implements ListAdapter, PopupEditable {

	/**
	 * Actions offered by a tile's edit menu; AttachmentMenuAdapter maps list positions to these
	 * values.
	 */
	enum MENU_OPTIONS {
		DOWNLOAD, OPEN, DELETE
	};

	/**
	 * CURRENT marks entries fetched from the service or table and NEW marks files added through
	 * addAttachment. DELETED marks fetched entries removed by the user; they stay in the map so
	 * getDeletedAttachmentIds can report them, but getCount and getItem skip them.
	 */
	enum ATTACHMENT_STATUS {
		CURRENT, NEW, DELETED
	}

	/**
	 * Holds an observable object used to notify observers of changes to the
	 * data set.
	 */
	private final DataSetObservable dataObservable = new DataSetObservable();

	/**
	 * View type returned by the attachment menu adapter
	 */
	private static final int ITEM_TYPE_ATTACHMENT = 1;

	/**
	 * View type returned by this adapter
	 */
	private static final int ITEM_TYPE_NONE = 0;

	/**
	 * Reference to the Popup's context
	 */
	Context context;

	/**
	 * Reference to the Popup object
	 */
	Popup popup;

	/**
	 * Attachment Manager for the ArcGISFeatureLayer.
	 */
	AttachmentManager attachmentManager;

	/**
	 * Path to the download directory
	 */
	String downloadDirPath;

	/**
	 * The attachments of the feature with their status (current, new or
	 * deleted), kept in insertion order.
	 */
	protected LinkedHashMap<AttachmentInfo, ATTACHMENT_STATUS> mAttachmentInfos;

	/**
	 * Column width of this adapter's view
	 */
	int columnWidth = 300;

	/**
	 * One dp converted to pixels
	 */
	private int columnWidthDp = 1;

	/**
	 * Id of the selected feature
	 */
	private long objectId;

	/**
	 * Internal listener to communicate with the Popup
	 */
	InternalAttachmentAdapterListener listener;

	/**
	 * Whether or not this adapter is in editMode
	 */
	private boolean editMode = false;

	// Id assigned to newly added attachments.
	private int attachmentId;

	/**
	 * Bound to the main looper, so messages sent from the retrieval callbacks, addAttachment or
	 * setEditMode run notifyDataSetChanged on the main thread. Only what == 0 is handled.
	 * Returning false lets the Handler's own handleMessage run as well.
	 */
	private Handler handler = new Handler(Looper.getMainLooper(),
			new Handler.Callback() {

				/**
				 * Handle messages for notifyingDataSetChanged
				 */
				@Override
				public boolean handleMessage(Message msg) {
					switch (msg.what) {
					case 0: {
						notifyDataSetChanged();
						break;
					}
					}
					return false;
				}

			});

	/**
	 * Whether the attachment infos of the feature have been retrieved
	 */
	private boolean attachmentsLoaded = false;

	/**
	 * Custom listener to listen for communication between this adapter and the
	 * popup when attachments are retrieved, added, or removed.
	 * 
	 */
	interface InternalAttachmentAdapterListener {
		void onAttachmentRetrieving();

		/**
		 * attachmentInfos is null when the geodatabase query fails, and it can also be null when
		 * the table callback delivers no list.
		 */
		void onAttachmentsRetrieved(List<AttachmentInfo> attachmentInfos);

		void onAttachmentAdded(AttachmentInfo attachmentInfo);

		void onAttachmentRemoved(AttachmentInfo attachmentInfo);
	}

	/**
	 * Counts only entries whose status is not DELETED, so it agrees with the positions used by
	 * getItem. For example, three entries with one marked DELETED give 2.
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (mAttachmentInfos != null && !mAttachmentInfos.isEmpty()) {
			for (ATTACHMENT_STATUS status : mAttachmentInfos.values()) {
				if (!(ATTACHMENT_STATUS.DELETED.equals(status)))
					count += 1;
			}
		}
		return count;
	}

	/**
	 * True only after a retrieval callback has finished and the map holds no entries at all. A map
	 * holding only DELETED or NEW entries is not empty, so this returns false for it.
	 */
	boolean hasNoAttachments() {
		return attachmentsLoaded && mAttachmentInfos != null
				&& mAttachmentInfos.isEmpty() ? true : false;
	}

	/**
	 * Rebuilds the list of non-deleted entries in insertion order on every call, so position n is
	 * the n-th visible attachment. Returns null when position is at or beyond that count.
	 */
	@Override
	public AttachmentInfo getItem(int position) {
		AttachmentInfo retAttachment = null;
		List<AttachmentInfo> notDeletedAttachments = new ArrayList<AttachmentInfo>();
		if (mAttachmentInfos != null && !mAttachmentInfos.isEmpty()) {
			for (AttachmentInfo attachment : mAttachmentInfos.keySet()) {
				if (!mAttachmentInfos.get(attachment).equals(
						ATTACHMENT_STATUS.DELETED))
					notDeletedAttachments.add(attachment);
			}
			if (notDeletedAttachments.size() > position)
				retAttachment = notDeletedAttachments.get(position);
		}
		return retAttachment;
	}

	/**
	 * The position serves as the id, which matches hasStableIds returning false.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Create a new ArcGISAttachmentsAdapter
	 * 
	 * @param context
	 *            the Context to use, usually that of a PopupInfoView
	 * @param popup
	 *            the Popup whose feature's attachments are displayed
	 * @param downloadDirectory
	 *            the directory to download attachments to
	 */
	public ArcGISAttachmentsAdapter(Context context, Popup popup,
			File downloadDirectory) {
		// The map is created before any early return, so getCount and getItem work even when no
		// fetch is started.
		mAttachmentInfos = new LinkedHashMap<AttachmentInfo, ATTACHMENT_STATUS>();
		this.popup = popup;
		this.context = context;

		// A popup info that is not already an ArcGISPopupInfo is wrapped in a new one, so that
		// layer URL, object-id field and attachment flags can be read the same way.
		ArcGISPopupInfo popupInfo = this.popup.popupInfo instanceof ArcGISPopupInfo ? (ArcGISPopupInfo) this.popup.popupInfo
				: new ArcGISPopupInfo(this.popup.popupInfo);

		if (popupInfo != null) {
			String layerUrl = popupInfo.getLayerUrl();
			// An AttachmentManager is created when there is a layer URL or when the popup's info
			// is a FeatureTablePopupInfo. In the second case layerUrl may be null. If neither
			// holds, attachmentManager and downloadDirPath stay null.
			if (layerUrl != null
					|| this.popup.popupInfo instanceof FeatureTablePopupInfo) {

				attachmentManager = new AttachmentManager(context, layerUrl,
						this.popup.credentials, downloadDirectory);

				// Tiles use this path to test whether an attachment's file already exists locally.
				downloadDirPath = attachmentManager.getAttachmentDownloadDir()
						.getAbsolutePath();
				// The id is looked up under the configured object-id field, then "objectid", then
				// "OBJECTID". Only Integer or Long values are accepted; any other type leaves it
				// at -1.
				objectId = -1;
				String oidName = popupInfo.getObjectIdField();
				if (oidName == null) {
					oidName = "objectid";
				}
				Object oidObj = this.popup.feature.getAttributeValue(oidName);
				if (oidObj == null)
					oidObj = this.popup.feature.getAttributeValue("OBJECTID");
				if (oidObj != null) {
					if (oidObj instanceof Integer) {
						objectId = Integer.parseInt(oidObj.toString());
					} else if (oidObj instanceof Long) {
						objectId = Long.parseLong(oidObj.toString());
					}
				}

				// Without a valid id, nothing is fetched and attachmentsLoaded stays false. This
				// early return also skips the dp conversion at the end of the constructor, so
				// columnWidthDp stays 1.
				if (objectId == -1)
					return;
				// Retrieve the attachment infos from the service or from the
				// feature table
				if ((layerUrl != null && popupInfo.isHasAttachments())) {
					AttachmentManager.AttachmentRetrievalListener retrievalListener = new AttachmentManager.AttachmentRetrievalListener() {

						@Override
						public void onAttachmentRetrieved(
								List<AttachmentInfo> attached) {
							// Each fetched info is stored as CURRENT, keeping the order in which
							// the list returned them.
							for (AttachmentInfo item : attached) {
								mAttachmentInfos.put(item,
										ATTACHMENT_STATUS.CURRENT);
							}

							// The refresh is posted to the main-looper handler rather than calling
							// notifyDataSetChanged directly, so observers are notified on the main
							// thread.
							handler.sendEmptyMessage(0);
							if (listener != null)
								listener.onAttachmentsRetrieved(attached);
							// Set only after the listener has run, so a hasNoAttachments call made
							// from inside onAttachmentsRetrieved still returns false.
							attachmentsLoaded = true;
						}

						@Override
						public void onAttachmentRetrieving() {
							if (listener != null)
								listener.onAttachmentRetrieving();
						}
					};
					attachmentManager.retrieveAttachmentInfos(objectId,
							retrievalListener);
				} else if (popupInfo instanceof FeatureTablePopupInfo) {
					FeatureTable table = ((FeatureTablePopupInfo) popupInfo)
							.getTable();
					// Only a GeodatabaseFeatureTable is queried. Any other table leaves the map
					// empty and attachmentsLoaded false.
					if (table instanceof GeodatabaseFeatureTable) {
						((GeodatabaseFeatureTable) table).queryAttachmentInfos(
								objectId, new CallbackListener() {

									@Override
									public void onError(Throwable e) {
										// Query errors are logged and reported to the listener
										// with a null list, which ends loading with no attachments.
										Log.e("ArcGIS", "Error querying attachments", e);
										handler.sendEmptyMessage(0);
										if (listener != null)
											listener.onAttachmentsRetrieved(null);
										attachmentsLoaded = true;

									}

									@Override
									public void onCallback(Object obj) {
										// Unchecked cast of the callback result; a null list adds
										// nothing but still counts as loaded.
										List<AttachmentInfo> attached = (List<AttachmentInfo>) obj;
										if (attached != null) {
											for (AttachmentInfo item : attached) {
												mAttachmentInfos.put(item,
														ATTACHMENT_STATUS.CURRENT);
											}
										}

										handler.sendEmptyMessage(0);
										if (listener != null)
											listener.onAttachmentsRetrieved(attached);

										attachmentsLoaded = true;
									}

								});
					}
				}
			}
		}

		// Converts the initial value of 1 dp into pixels for the current display density.
		columnWidthDp = PopupUtil.convertDpInPixels(context, columnWidthDp);
	}

	/**
	 * Displays an attachment as a colored thumbnail (or the image itself) with
	 * its extension, and a menu showing its name and size.
	 */
	private class AttachmentView extends RelativeLayout implements PopupEditable {

		/**
		 * Colours fill the thumbnail background when no decoded image is shown. The image
		 * placeholder and the default case use the same gray.
		 */
		private final int COLOR_DOCUMENT = Color.parseColor("#FF0099CC");
		private final int COLOR_SPREADSHEET = Color.parseColor("#FF669900");
		private final int COLOR_PDF = Color.parseColor("#FFCC0000");
		private final int COLOR_IMAGE_PLACEHOLDER = Color
				.parseColor("#FFA6ACA9");
		private final int COLOR_VIDEO = Color.parseColor("#FF9933CC");
		private final int COLOR_AUDIO = Color.parseColor("#FFAA66CC");
		private final int COLOR_DEFAULT = Color.parseColor("#FFA6ACA9");

		// Handler.Callback messages
		private static final int MSG_DOWNLOAD_START = 0;
		/**
		 * MSG_DOWNLOAD_DONE carries the downloaded File in msg.obj, or null when the write failed.
		 * MSG_DOWNLOAD_FAILED carries the Exception.
		 */
		private static final int MSG_DOWNLOAD_DONE = 1;
		private static final int MSG_DOWNLOAD_FAILED = 2;

		// Type of thumbnail displayed
		private static final int TYPE_IMAGE = 1;
		/**
		 * Only TYPE_IMAGE tiles have their placeholder replaced by a decoded bitmap once the file
		 * is on disk.
		 */
		private static final int TYPE_OTHER = 2;

		/**
		 * The thumbnail view that is displayed
		 */
		ImageView thumbnail;

		/**
		 * A label showing the extension of the file to download
		 */
		TextView label;

		/**
		 * Attachment info for this view
		 */
		AttachmentInfo attachmentInfo;

		/**
		 * Menu to download this attachment View menuView displayed under the
		 * thumbnail
		 */
		AttachmentMenu menuView;

		/**
		 * Thumbnail type for this view
		 */
		int thumbnailKind = TYPE_OTHER;

		/**
		 * Whether or not this attachmentInfo is already downloaded
		 */
		boolean downloaded;

		/**
		 * A progressView displayed while downloading this attachment
		 */
		ImageView progressView;

		/**
		 * A Handler to handle download started/ended.
		 */
		Handler downloadHandler;

		/**
		 * Builds one tile: a thumbnail filling the view, an extension label centred on it, and a
		 * name/size menu aligned to the bottom.
		 */
		public AttachmentView(Context context, AttachmentInfo attachment) {
			super(context);
			// Created without a Looper, so it runs on the thread that constructs the view.
			// Download listeners send messages here, which keeps all view changes on that thread.
			downloadHandler = new Handler(new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					switch (msg.what) {
					// Disables the menu and overlays a spinner centred on the tile until the
					// download completes or fails.
					case MSG_DOWNLOAD_START: {
						// Set download in progress, disable menu button
						// display an animated wait icon until the file is done
						// downloading
						menuView.setEnabled(false);

						// The ProgressBar is never added to the layout; it is only used to obtain
						// its indeterminate drawable, which becomes the spinner's background.
						ProgressBar progressBar = new ProgressBar(
								ArcGISAttachmentsAdapter.this.context);
						progressView = new ImageView(
								ArcGISAttachmentsAdapter.this.context);
						Drawable indeterminateDrawable = progressBar
								.getIndeterminateDrawable();
						if (indeterminateDrawable instanceof Animatable) {
							((Animatable) indeterminateDrawable).start();
							indeterminateDrawable.setCallback(thumbnail);
						}
						progressView
								.setBackgroundDrawable(indeterminateDrawable);
						LayoutParams rp = new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						rp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						addView(progressView, rp);
						break;
					}
					// Re-enables the menu and removes the spinner in every case. A null msg.obj
					// leaves downloaded false, so the next tap starts another download.
					case MSG_DOWNLOAD_DONE: {

						// notify user of download
						// update thumbnail content
						// make menu button clickable
						menuView.setEnabled(true);

						if (progressView != null) {
							removeView(progressView);
							progressView = null;
						}

						if (msg.obj != null) {
							// Image tiles swap the placeholder colour for the downsampled bitmap
							// and hide the extension label; other types keep their colour.
							if (TYPE_IMAGE == thumbnailKind) {
								Bitmap decoded = decodeThumbnail((File) msg.obj);
								thumbnail.setImageBitmap(decoded);
								thumbnail
										.setScaleType(ImageView.ScaleType.CENTER_CROP);
								thumbnail.postInvalidate();
								label.setVisibility(View.GONE);
							}

							// Show the downloaded message
							menuView.showDownloaded();
							downloaded = true;
						}
						break;
					}
					// msg.obj is the Exception from the download listener or the table callback,
					// and its message is shown under the label.
					case MSG_DOWNLOAD_FAILED: {
						// Notify user of download failure
						// return to menu enabled
						menuView.setEnabled(true);
						if (progressView != null) {
							removeView(progressView);
							progressView = null;
						}
						Exception e = (Exception) msg.obj;
						showError(e.getMessage());
						break;
					}

					}
					return false;
				}

			});

			attachmentInfo = attachment;

			// The content type must have the form major/minor. For example, "image/jpeg" gives
			// major "image" and minor "jpeg"; a type without a slash makes parts[1] throw.
			String[] parts = attachmentInfo.getContentType().split("/");
			final String major = parts[0];
			final String minor = parts[1];

			label = new TextView(context);

			/*
			 * use colors for the following types Word: 0xff0099cc Excel:
			 * 0xff669900 PDF: 0xffcc0000 Image Placeholder: 0xffa6acA9 Video:
			 * 0xff9933cc Audio: 0xffaa66cc Other = 0xffa6acA9
			 */

			thumbnail = new ImageView(context);
			thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);

			// The name is null unless the popup info is an ArcGISPopupInfo with a layer name. A
			// tile without a name is never marked as downloaded at construction.
			String attachmentFileName = getAttachmentFileName(attachmentInfo);
			File attachmentFile = attachmentFileName != null ? new File(
					downloadDirPath, attachmentFileName) : null;

			if (attachmentFile != null && attachmentFile.exists())
				downloaded = true;

			// major is compared case-insensitively, while minor values are compared exactly. For
			// example, "application/PDF" falls through to the default colour.
			if ("video".equalsIgnoreCase(major)) {

				thumbnail.setBackgroundColor(COLOR_VIDEO);

			} else if ("image".equalsIgnoreCase(major)) {

				thumbnailKind = TYPE_IMAGE;
				if (attachmentFile != null && attachmentFile.exists()) {
					Bitmap bitmap = decodeThumbnail(attachmentFile);
					thumbnail.setImageBitmap(bitmap);
					thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
					label.setVisibility(GONE);
				} else {
					thumbnail.setBackgroundColor(COLOR_IMAGE_PLACEHOLDER);
				}

			} else if ("audio".equalsIgnoreCase(major)) {

				thumbnail.setBackgroundColor(COLOR_AUDIO);

			} else if ("application".equalsIgnoreCase(major)) {

				if ("msword".equals(minor)
						|| "vnd.openxmlformats-officedocument.wordprocessingml.document"
								.equals(minor)) {

					thumbnail.setBackgroundColor(COLOR_DOCUMENT);
				} else if ("excel".equals(minor)
						|| "vnd.openxmlformats-officedocument.spreadsheetml.sheet"
								.equals(minor)) {

					thumbnail.setBackgroundColor(COLOR_SPREADSHEET);
				} else if ("pdf".equals(minor)) {

					thumbnail.setBackgroundColor(COLOR_PDF);
				} else {
					thumbnail.setBackgroundColor(COLOR_DEFAULT);

				}
			} else {

				thumbnail.setBackgroundColor(COLOR_DEFAULT);
			}

			// Open the attachment if it is downloaded, download it otherwise
			thumbnail.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (!downloaded) {
						// Download the attachment
						if (popup.popupInfo instanceof FeatureTablePopupInfo) {
							downloadFromFeatureTable();
						} else {
							// Each listener callback posts a message to downloadHandler instead of
							// touching views directly.
							attachmentManager
									.downloadAttachment(
											objectId,
											(int) attachmentInfo.getId(),
											getAttachmentFileName(attachmentInfo),
											new AttachmentManager.AttachmentDownloadListener() {

												@Override
												public void onAttachmentDownloading() {
													downloadHandler
															.sendEmptyMessage(MSG_DOWNLOAD_START);
												}

												@Override
												public void onAttachmentDownloaded(
														File downloaded) {
													Message msg = downloadHandler
															.obtainMessage(MSG_DOWNLOAD_DONE);
													msg.obj = downloaded;
													msg.sendToTarget();
												}

												@Override
												public void onAttachmentDownloadFailed(
														Exception e) {
													Message msg = downloadHandler
															.obtainMessage(MSG_DOWNLOAD_FAILED);
													msg.obj = e;
													msg.sendToTarget();
												}
											});
						}
					} else {

						// Start a new intent for the attachment
						final File retreivedFile = new File(
								ArcGISAttachmentsAdapter.this.downloadDirPath,
								getAttachmentFileName(attachmentInfo));
						// If the file has been removed from disk since it was downloaded, the tap
						// does nothing.
						if (retreivedFile.exists()) {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(retreivedFile),
									attachmentInfo.getContentType());
							// The tile's context is cast to Activity to start the viewer, so it
							// must be an Activity or the cast throws.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							try {
								((Activity) getContext())
										.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								// Shown when no installed activity handles ACTION_VIEW for this
								// content type.
								Toast.makeText(
										getContext(),
										Popup.getPopupString(
												"ags_no_application_available_to_view_this_file_type",
												"No application available to view this file type",
												getContext()),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});

			// The thumbnail is added first so that the label and the menu draw on top of it.
			addView(thumbnail, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);

			// Add a label showing the file extension, or the major content
			// type if the name has none
			label.setId(1);
			// Splits on a literal dot and takes the last piece. "report.final.pdf" gives "PDF".
			// "README" has no dot, so the major type is shown, for example "TEXT". A trailing dot,
			// as in "a.", yields a single piece, because split drops trailing empty strings.
			String[] splitName = attachmentInfo.getName().split("[.]");
			String attachmentExtension;
			if (splitName.length < 2)
				attachmentExtension = major;
			else
				attachmentExtension = splitName[splitName.length - 1];
			// Upper-cased with the default locale, so the shown text can differ between locales
			// for some letters.
			label.setText(attachmentExtension.toUpperCase(Locale.getDefault()));
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
			label.setTypeface(Typeface.DEFAULT_BOLD);
			label.setTextColor(Color.WHITE);
			LayoutParams rp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);

			rp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			addView(label, rp);

			menuView = new AttachmentMenu(context);
			// When the file already exists, "Downloaded" replaces the size text from the start.
			if (downloaded) {
				menuView.showDownloaded();
			}

			rp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			addView(menuView, rp);

		}

		/**
		 * If an error occurs downloading the file, or there is an error
		 * decoding the attachment, display an error with the given error
		 * message in small print, below the label. The text color is red.
		 * 
		 * @param err
		 *            The error message to display
		 */
		private void showError(String err) {
			// Each call adds a new red TextView under the extension label; earlier messages are
			// not removed.
			TextView textView = new TextView(getContext());
			textView.setTextColor(Color.RED);
			textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			textView.setPadding(5, 3, 5, 3);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			// The localized "Error: " prefix is followed by ":\n", so the message starts on its
			// own line.
			String defaultStr = Popup.getPopupString("ags_error", "Error: ",
					ArcGISAttachmentsAdapter.this.context)
					+ ":\n";
			textView.setText(defaultStr + err);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			LayoutParams rp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// Relies on the label having been given id 1 in the constructor.
			rp.addRule(RelativeLayout.BELOW, label.getId());
			addView(textView, rp);
		}

		/**
		 * Downsamples a file from disk to return the largest image that will
		 * fit within this column width
		 * 
		 * @param file
		 *            the file to bitmap
		 * @return the decoded bitmap
		 */
		Bitmap decodeThumbnail(File file) {
			// Reads the whole file into memory. A missing file has length 0, so the bounds decode
			// finds no image and the method returns null after showing the error.
			byte[] data = new byte[(int) file.length()];

			FileInputStream in = null;

			try {
				in = new FileInputStream(file);
				in.read(data);
			} catch (FileNotFoundException e) {
				showError(Popup
						.getPopupString("ags_attachment_does_not_exist_on_disk",
								"The Attachment does not exist on disk",
								ArcGISAttachmentsAdapter.this.context));
				e.printStackTrace();
			} catch (IOException e) {
				showError(Popup
						.getPopupString(
								"ags_attachment_could_not_be_read_from_disk",
								"The Attachment could not be read from disk",
								ArcGISAttachmentsAdapter.this.context));
				e.printStackTrace();
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Get the dimensions of the image to decode
			options.inJustDecodeBounds = true;
			// First pass reads only the dimensions, without allocating pixels.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			// Check that the values were populated
			if (options.outWidth == -1 || options.outHeight == -1) {
				return null;
			}

			// Use the larger dimension, either width or height
			int scale = 1;
			int largest = options.outHeight > options.outWidth ? options.outHeight
					: options.outWidth;

			while ((largest / scale) > columnWidth) {
				scale++;
			}

			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = scale;
			// Marks the bitmap's pixel memory as purgeable on platforms that honour that option.
			options2.inPurgeable = true;
			return BitmapFactory.decodeByteArray(data, 0, data.length,
					options2);
		}

		/**
		 * The attachment menu at the bottom of the view
		 */
		private class AttachmentMenu extends LinearLayout implements
				PopupEditable {

			/**
			 * Installed as the menu's click listener only while in edit mode, see setEditMode.
			 */
			private View.OnClickListener menuClickListener;

			private boolean editMode = false;

			AttachmentMenuBackgroundDrawable background;

			private TextView sizeView;

			/**
			 * A layout with the attachment name on top, and the size below.
			 * 
			 * @param context
			 */
			public AttachmentMenu(Context context) {
				super(context);
				setOrientation(VERTICAL);
				setPadding(0, 0, 0, 0);
				background = new AttachmentMenuBackgroundDrawable();
				setBackgroundDrawable(background);

				// The popup window is created once per menu and reused. The adapter and the
				// selection listener are replaced on every click, so the options reflect the
				// current downloaded flag.
				menuClickListener = new View.OnClickListener() {
					AttachmentMenuPopup menuPopup;

					@Override
					public void onClick(View v) {

						if (menuPopup == null)
							menuPopup = new AttachmentMenuPopup(menuView);

						menuPopup.setAdapter(new AttachmentMenuAdapter());
						menuPopup
								.setItemSelectedListener(new AdapterView.OnItemSelectedListener() {

									@Override
									public void onItemSelected(
											AdapterView<?> parent, View view,
											int position, long id) {

										// Maps the clicked position to an option through the same
										// adapter instance that is shown.
										MENU_OPTIONS item = ((AttachmentMenuAdapter) menuPopup
												.getAdapter())
												.getOptionAt(position);
										switch (item) {
										// The local copy's name is passed to deleteAttachment when
										// it is known. A NEW entry is dropped from the map because
										// it was never saved. Any other entry is marked DELETED so
										// getDeletedAttachmentIds reports it, and only then are
										// the listener and the popup notified.
										case DELETE: {

											final String filename = getAttachmentFileName(attachmentInfo);
											if (filename != null) {
												attachmentManager
														.deleteAttachment(filename);
											}

											if (ATTACHMENT_STATUS.NEW
													.equals(mAttachmentInfos
															.get(attachmentInfo))) {
												// just delete it from the added
												// attachments list
												mAttachmentInfos
														.remove(attachmentInfo);
											} else {
												mAttachmentInfos
														.put(attachmentInfo,
																ATTACHMENT_STATUS.DELETED);

												if (listener != null)
													listener.onAttachmentRemoved(attachmentInfo);
												if (popup.getPopupListener() != null)
													popup.getPopupListener()
															.onPopupModified();
											}
											// Called directly rather than through the handler,
											// because this runs in a click handler on the UI
											// thread.
											notifyDataSetChanged();
											AttachmentView.this.postInvalidate();
											break;
										}
										// Same open logic as tapping a downloaded thumbnail.
										case OPEN: {
											// Start a new intent for the
											// attachment
											final File retreivedFile = new File(
													ArcGISAttachmentsAdapter.this.downloadDirPath,
													getAttachmentFileName(attachmentInfo));
											if (retreivedFile.exists()) {
												Intent intent = new Intent();
												intent.setAction(android.content.Intent.ACTION_VIEW);
												intent.setDataAndType(
														Uri.fromFile(retreivedFile),
														attachmentInfo
																.getContentType());
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												try {
													((Activity) getContext())
															.startActivity(intent);
												} catch (ActivityNotFoundException e) {
													Toast.makeText(
															getContext(),
															Popup.getPopupString(
																	"ags_no_application_available_to_view_this_file_type",
																	"No application available to view this file type",
																	getContext()),
															Toast.LENGTH_SHORT)
															.show();
												}
											}
											break;
										}
										// Same download paths as tapping a thumbnail that is not
										// yet downloaded.
										case DOWNLOAD: {
											if (popup.popupInfo instanceof FeatureTablePopupInfo) {
												downloadFromFeatureTable();
											} else
												attachmentManager
														.downloadAttachment(
																objectId,
																(int) attachmentInfo
																		.getId(),
																getAttachmentFileName(attachmentInfo),
																new AttachmentManager.AttachmentDownloadListener() {

																	@Override
																	public void onAttachmentDownloading() {
																		downloadHandler
																				.sendEmptyMessage(MSG_DOWNLOAD_START);
																	}

																	@Override
																	public void onAttachmentDownloaded(
																			File downloaded) {
																		Message msg = downloadHandler
																				.obtainMessage(MSG_DOWNLOAD_DONE);
																		msg.obj = downloaded;
																		msg.sendToTarget();
																	}

																	@Override
																	public void onAttachmentDownloadFailed(
																			Exception e) {
																		Message msg = downloadHandler
																				.obtainMessage(MSG_DOWNLOAD_FAILED);
																		msg.obj = e;
																		msg.sendToTarget();
																	}
																});
											break;
										}
										}
									}

									@Override
									public void onNothingSelected(
											AdapterView<?> parent) {
									}

								});
						// Shown after the adapter and listener are set, so the first measurement
						// uses the current options.
						menuPopup.show();
					}

				};

				// A single line ellipsized at the start, so the end of the name, including the
				// extension, stays visible.
				TextView label = new TextView(
						ArcGISAttachmentsAdapter.this.context);
				label.setTextColor(Color.WHITE);
				label.setSingleLine();
				label.setEllipsize(TextUtils.TruncateAt.START);
				label.setSelected(true);
				label.setPadding(5, 0, 5, 0);
				label.setGravity(Gravity.LEFT);
				label.setText(attachmentInfo.getName());

				addView(label);

				sizeView = new TextView(
						ArcGISAttachmentsAdapter.this.context);
				sizeView.setTextColor(Color.WHITE);
				sizeView.setSingleLine();
				sizeView.setPadding(5, 0, 5, 0);
				sizeView.setGravity(Gravity.LEFT);
				String size;
				// Sizes use integer division. For example, 512,000 bytes gives 500 KB and
				// 1,100,000 bytes gives 1 MB; anything under 1024 bytes shows "0 KB". A null
				// localized abbreviation falls back to "KB" or "MB".
				if (attachmentInfo.getSize() / 1024 < 1000)

					size = (attachmentInfo.getSize() / 1024)
							+ " "
							+ (Popup
									.getPopupString(
											"ags_kilobyte_abbreviation",
											ArcGISAttachmentsAdapter.this.context) != null ? Popup
									.getPopupString(
											"ags_kilobyte_abbreviation",
											ArcGISAttachmentsAdapter.this.context)
									: "KB");
				else
					size = (attachmentInfo.getSize() / 1024 / 1024)
							+ " "
							+ (Popup
									.getPopupString(
											"ags_megabyte_abbreviation",
											ArcGISAttachmentsAdapter.this.context) != null ? Popup
									.getPopupString(
											"ags_megabyte_abbreviation",
											ArcGISAttachmentsAdapter.this.context)
									: "MB");
				sizeView.setText(size);

				addView(sizeView);

			}

			/**
			 * Replaces the size text; it is called at construction and after a successful
			 * download.
			 */
			public void showDownloaded() {
				sizeView.setText(Popup.getPopupString(
						"ags_attachment_downloaded", "Downloaded",
						getContext()));
			}

			/**
			 * Acts only on a change. It toggles the edit triangle and attaches or removes the
			 * click listener, so the menu responds to clicks only in edit mode.
			 */
			@Override
			public void setEditMode(boolean editMode) {
				if (editMode != this.editMode) {
					background.setEditMode(editMode);
					setOnClickListener(editMode ? menuClickListener : null);
					this.editMode = editMode;
				}
			}
		}

		/**
		 * Custom background for the menu of the AttachmentView to display an
		 * edit icon in case of the edit mode.
		 * 
		 */
		protected class AttachmentMenuBackgroundDrawable extends ShapeDrawable
				implements PopupEditable {

			boolean editMode;

			public AttachmentMenuBackgroundDrawable() {
				super(new RectShape());
				editMode = false;
			}

			/**
			 * Fills the bounds with a translucent gray (alpha 180). In edit mode it adds a
			 * light-gray right triangle in the bottom-right corner.
			 */
			@Override
			public void draw(Canvas canvas) {
				Paint p = new Paint();
				Rect rect = getBounds();
				RectF rectF = new RectF(rect.left, rect.top, rect.right,
						rect.bottom);
				p.setAntiAlias(true);
				p.setColor(Color.argb(180, 100, 100, 100));// Translucent gray
				p.setStyle(Paint.Style.FILL);
				canvas.drawRect(rectF, p);
				p.setStrokeWidth(2.0f);
				p.setAntiAlias(true);
				p.setStyle(Paint.Style.FILL);

				p.setColor(Color.LTGRAY);
				// Draw a triangle in the bottom right corner to indicate edit
				// mode
				if (editMode) {
					Path clip = new Path();
					int inset = 2;
					// The triangle's legs are a third of the height minus the inset. For a height
					// of 60, the legs are 18, with corners at (right-2, bottom-2), (right-2,
					// bottom-18) and (right-18, bottom-2).
					int daggerLength = (rect.bottom - rect.top) / 3 - inset;
					clip.moveTo(rect.right - inset, rect.bottom - inset);
					clip.lineTo(rect.right - inset, rect.bottom
							- daggerLength);
					clip.lineTo(rect.right - daggerLength, rect.bottom - inset);
					clip.close();
					canvas.drawPath(clip, p);
				}
			}

			@Override
			public void setEditMode(boolean editMode) {
				this.editMode = editMode;

			}

		}

		/**
		 * A ListView inside a PopupWindow that drops down beneath the given anchor view.
		 */
		private class AttachmentMenuPopup {

			PopupWindow popupWindow;

			private View anchor;

			ListView listView;

			public AttachmentMenuPopup(View anchor) {
				listView = new ListView(anchor.getContext());
				listView.setBackgroundColor(Color.DKGRAY);
				listView.setPadding(2, 2, 2, 2);
				listView.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
				// Item clicks are forwarded to the OnItemSelectedListener stored on the list view,
				// which carries the menu actions, and then the window is dismissed.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (listView.getOnItemSelectedListener() != null)
							listView.getOnItemSelectedListener()
									.onItemSelected(parent, view, position, id);
						popupWindow.dismiss();
					}
				});

				// Kept to size the window to the anchor's width and to position the drop-down.
				this.anchor = anchor;

				popupWindow = new PopupWindow(listView);

			}

			public void show() {
				popupWindow.setWidth(anchor.getWidth());
				popupWindow
						.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
				// A non-null background together with outside-touchable lets a tap outside the
				// window dismiss it.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setTouchable(true);
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.setClippingEnabled(false);
				popupWindow.showAsDropDown(anchor);
				// After showing, the list is measured and the window resized so the height equals
				// the measured height times the number of options. For example, two options at a
				// measured 48 px give 96 px.
				listView.measure(anchor.getWidth(), MeasureSpec.UNSPECIFIED);
				int width = listView.getMeasuredWidth();
				int height = Math.round(listView.getMeasuredHeight()
						* getAdapter().getCount());
				popupWindow.update(anchor, 0, 0, width, height);

			}

			public void setItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
				listView.setOnItemSelectedListener(listener);
			}

			public ListAdapter getAdapter() {
				return listView.getAdapter();
			}

			public void setAdapter(ListAdapter adapter) {
				listView.setAdapter(adapter);
			}

		}

		/**
		 * Adapter to display the two possible menu items ("Download" or
		 * "Open", and "Delete"), depending on whether or not the attachment is
		 * downloaded
		 * 
		 */
		private class AttachmentMenuAdapter implements ListAdapter {

			/**
			 * Both arrays hold two options in display order, with Delete always last.
			 */
			private MENU_OPTIONS[] nonDownloadedOptions = {
					MENU_OPTIONS.DOWNLOAD, MENU_OPTIONS.DELETE };

			private MENU_OPTIONS[] downloadedOptions = { MENU_OPTIONS.OPEN,
					MENU_OPTIONS.DELETE };

			public AttachmentMenuAdapter() {

			}

			@Override
			public int getCount() {
				// Reads the enclosing tile's downloaded flag at call time, so the choice between
				// Download and Open follows the current state.
				return downloaded ? downloadedOptions.length
						: nonDownloadedOptions.length;
			}

			/**
			 * Returns null for an index past the end of the array that applies.
			 */
			public MENU_OPTIONS getOptionAt(int index) {
				MENU_OPTIONS opt = null;
				if (downloaded && index < downloadedOptions.length)
					opt = downloadedOptions[index];
				else if (index < nonDownloadedOptions.length)
					opt = nonDownloadedOptions[index];
				return opt;
			}

			@Override
			public Object getItem(int position) {

				return getOptionAt(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getItemViewType(int position) {

				return ITEM_TYPE_ATTACHMENT;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				TextView textView;
				// Reuses a recycled row, which is always a TextView created by this method.
				if (convertView != null) {
					textView = (TextView) convertView;
				} else {
					textView = new TextView(
							ArcGISAttachmentsAdapter.this.context);
					// Rows are at least 48 dp tall and 196 dp wide, with 16 dp of horizontal
					// padding.
					textView.setMinHeight(PopupUtil
							.convertDpInPixels(
									ArcGISAttachmentsAdapter.this.context, 48));
					textView.setMinWidth(PopupUtil
							.convertDpInPixels(
									ArcGISAttachmentsAdapter.this.context, 196));
					textView.setGravity(Gravity.CENTER_VERTICAL
							| Gravity.LEFT);
					textView.setPadding(
							PopupUtil
									.convertDpInPixels(
											ArcGISAttachmentsAdapter.this.context,
											16),
							0,
							PopupUtil
									.convertDpInPixels(
											ArcGISAttachmentsAdapter.this.context,
											16), 0);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					textView.setBackgroundColor(Color.WHITE);
					AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT,
							AbsListView.LayoutParams.WRAP_CONTENT);
					textView.setLayoutParams(lp);
				}
				String toDisplay = null;
				MENU_OPTIONS opt = getOptionAt(position);
				// Each label comes from the popup's localized strings, falling back to English
				// when the lookup returns null.
				switch (opt) {
				case DELETE:
					toDisplay = Popup
							.getPopupString(
									"ags_delete",
									ArcGISAttachmentsAdapter.this.context) != null ? Popup
							.getPopupString("ags_delete",
									ArcGISAttachmentsAdapter.this.context)
							: "Delete";
					break;
				case DOWNLOAD:
					toDisplay = Popup
							.getPopupString(
									"ags_download",
									ArcGISAttachmentsAdapter.this.context) != null ? Popup
							.getPopupString("ags_download",
									ArcGISAttachmentsAdapter.this.context)
							: "Download";
					break;
				case OPEN:
					toDisplay = Popup
							.getPopupString(
									"ags_open",
									ArcGISAttachmentsAdapter.this.context) != null ? Popup
							.getPopupString("ags_open",
									ArcGISAttachmentsAdapter.this.context)
							: "Open";
					break;
				}
				textView.setText(toDisplay);

				return textView;
			}

			@Override
			public int getViewTypeCount() {
				return ITEM_TYPE_NONE + 1;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public boolean isEmpty() {
				// The option list is fixed for the life of this adapter, because a new instance is
				// created for each menu click. It is never empty, and observers are not tracked.
				return false;
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				// nothing happens for now
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				// nothing happens for now
			}

			@Override
			public boolean areAllItemsEnabled() {
				return true;
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}

		}

		/**
		 * A tile's edit mode lives entirely in its menu and the menu's background.
		 */
		@Override
		public void setEditMode(boolean editMode) {
			menuView.setEditMode(editMode);
		}

		/**
		 * Only a GeodatabaseFeatureTable is read; for other tables a tap does nothing. The start
		 * message is sent before the asynchronous retrieval begins, so the spinner shows at once.
		 */
		private void downloadFromFeatureTable() {
			FeatureTable table = ((FeatureTablePopupInfo) popup.popupInfo)
					.getTable();
			if (table instanceof GeodatabaseFeatureTable) {
				downloadHandler.sendEmptyMessage(MSG_DOWNLOAD_START);
				((GeodatabaseFeatureTable) table).retrieveAttachment(objectId,
						attachmentInfo.getId(), new CallbackListener() {

							@Override
							public void onError(Throwable e) {
								Message msg = downloadHandler
										.obtainMessage(MSG_DOWNLOAD_FAILED);
								msg.obj = e;
								msg.sendToTarget();
							}

							@Override
							public void onCallback(Object streamObj) {
								// The DONE message is obtained before writing. Its obj is set only
								// after a complete copy, so a failed write reports null.
								final Message msg = downloadHandler
										.obtainMessage(MSG_DOWNLOAD_DONE);
								File storage = attachmentManager
										.getAttachmentFile(getAttachmentFileName(attachmentInfo));

								// write the attachment stream into the file

								byte[] buff = new byte[1024];
								InputStream inputStream = (InputStream) streamObj;
								FileOutputStream outputStream = null;
								try {
									outputStream = new FileOutputStream(storage);

									int read;
									while ((read = inputStream.read(buff)) != -1) {
										outputStream.write(buff, 0, read);
									}
									msg.obj = storage;
								} catch (IOException e) {
									// A partial file is deleted so the tile does not treat it as
									// downloaded later.
									storage.delete();
									e.printStackTrace();
								} finally {
									try {
										if (inputStream != null)
											inputStream.close();
										if (outputStream != null)
											outputStream.close();
									} catch (Exception ex) {
										// ignore close errors.
									}
								}
								// Sent after both success and failure; in the failure case obj is
								// null.
								msg.sendToTarget();

							}
						});
			}

		}
	}

	/**
	 * Get a string in the form: LayerName_ObjectID_AttachmentID_Name
	 * 
	 * @param attachment
	 *            the Attachment we want to get the attachment file name for
	 * @return the filename, or null if the popup info is not an
	 *         ArcGISPopupInfo or the layer name is null
	 */
	String getAttachmentFileName(AttachmentInfo attachment) {
		// Builds the local file name; for example, layer "Trees", object 42, attachment 7 and name
		// "a/b.jpg" give "Trees_42_7_a_b.jpg". Slashes and backslashes become underscores, so the
		// name stays a single path segment in the download directory.
		if (!(popup.getPopupInfo() instanceof ArcGISPopupInfo))
			return null;

		ArcGISPopupInfo info = (ArcGISPopupInfo) popup.getPopupInfo();

		if (info.getLayerName() == null)
			return null;
		String fileName = info.getLayerName() + "_" + objectId + "_"
				+ attachment.getId() + "_" + attachment.getName();
		return fileName.replace('/', '_').replace('\\', '_');
	}

	/**
	 * Creates the AttachmentInfo for the given file and copies the file into
	 * the attachments directory, based on the layer name. This method will
	 * return null if the file is null or does not exist.
	 * 
	 * @param file
	 *            the file to add as an attachment
	 * @return the newly created AttachmentInfo
	 */
	AttachmentInfo createAttachmentInfo(File file) {
		// Builds an AttachmentInfo by writing a small JSON object with id, size, name and
		// contentType, then parsing it back through AttachmentInfo.fromJson.
		if (file == null || !file.exists())
			return null;

		// Create JSON for the new file
		String attachmentInfo = null;
		JsonFactory jf = new JsonFactory();
		StringWriter writer = new StringWriter();

		JsonGenerator jgen;
		try {
			jgen = jf.createJsonGenerator(writer);
			jgen.writeStartObject();
			// New attachments take ids from attachmentId, which counts down from 0. The first
			// added file gets 0, the next -1, and so on.
			jgen.writeNumberField("id", attachmentId--);
			jgen.writeNumberField("size", file.length());
			jgen.writeStringField("name", file.getName());
			// The extension is the text after the last dot in the absolute path. For example,
			// "/sdcard/photo.JPG" gives "jpg" after lower-casing, which is then looked up in the
			// platform MIME map. A failed lookup keeps octet-stream.
			String contentType = "application/octet-stream";
			String fileExtension = "";
			String path = file.getAbsolutePath();
			if (path.contains(".")) {
				fileExtension = path.substring(path.lastIndexOf(".") + 1);
				if (fileExtension != null && !"".equals(fileExtension)) {
					String mimeType = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(
									fileExtension.toLowerCase(Locale.US));
					if (mimeType != null)
						contentType = mimeType;
				}

			}

			jgen.writeStringField("contentType", contentType);
			jgen.writeEndObject();
			jgen.close();
			attachmentInfo = writer.toString();
			writer.close();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Parse JSON and create AttachmentInfo
		JsonParser parser = null;
		AttachmentInfo attachment = null;
		// Parse failures are swallowed, leaving attachment null, which is then returned.
		try {
			if (attachmentInfo != null) {
				parser = jf.createJsonParser(attachmentInfo);
			}
			if (parser != null) {
				parser.nextToken();
				attachment = AttachmentInfo.fromJson(parser);
			}
		} catch (Exception e) {

		}
		// The file is copied into the download directory under its attachment file name. The tile
		// then finds it as already downloaded, and getNewAttachmentFiles can return that copy.
		// Without a file name, nothing is copied.
		if (null != attachment) {
			// Copy the file into the attachments directory under its
			// attachment file name so that it is displayed in the list
			File targetFile = null;
			String targetFileName = getAttachmentFileName(attachment);
			if (targetFileName != null) {
				targetFile = attachmentManager
						.getAttachmentFile(targetFileName);
				copyFile(file, targetFile);
			}
		}
		return attachment;
	}
	
	/**
	 * Copies the whole input through file channels. FileOutputStream truncates any existing
	 * target. Errors are logged and leave whatever was written.
	 */
	private void copyFile(File fileIn, File fileOut) {
		if (!fileIn.exists()) {
			return;
		}

		FileInputStream fromFile = null;
		FileOutputStream toFile = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		try {
			if (!fileOut.exists()) {
				fileOut.createNewFile();
			}
			fromFile = new FileInputStream(fileIn);
			inChannel = fromFile.getChannel();
			toFile = new FileOutputStream(fileOut);
			outChannel = toFile.getChannel();

			if (outChannel != null && inChannel != null) {
				outChannel.transferFrom(inChannel, 0, inChannel.size());
			}

		} catch (FileNotFoundException e) {
			Log.e("ArcGIS", "Error copying the file", e);
		} catch (IOException e) {
			Log.e("ArcGIS", "Error copying the file", e);
		} finally {
			try {
				if (fromFile != null) {
					fromFile.close();
				}
			} catch (IOException e) {
			}
			try {
				if (toFile != null) {
					toFile.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A new AttachmentView is built for every call, and the recycled view is ignored. Each tile is
	 * columnWidth pixels wide and 133 dp tall and takes the adapter's current edit mode. Returns
	 * null when the position has no visible attachment.
	 */
	@Override
	public View getView(int i, View recycled, ViewGroup parent) {
		AttachmentInfo info = getItem(i);

		AttachmentView view = null;

		if (info != null) {
			view = new AttachmentView(context, info);
			view.setLayoutParams(new AbsListView.LayoutParams(columnWidth,
					PopupUtil.convertDpInPixels(context, 133)));
			view.setEditMode(editMode);
		}
		return view;

	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		// All tiles share a single view type.
		return ITEM_TYPE_NONE;
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_TYPE_NONE + 1;
	}

	/**
	 * columnWidth also bounds thumbnail downsampling, so it must be set before tiles are created
	 * to take effect.
	 */
	public int getColumnWidth() {
		return columnWidth;
	}

	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
	}

	InternalAttachmentAdapterListener getListener() {
		return listener;
	}

	void setListener(InternalAttachmentAdapterListener listener) {
		this.listener = listener;
	}

	/**
	 * Always reports non-empty, even when getCount returns 0.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Observers are kept in dataObservable and notified through notifyDataSetChanged and
	 * notifyDataSetInvalidated.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		dataObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataObservable.unregisterObserver(observer);
	}

	/**
	 * Notifies the attached observers that the underlying data has been changed
	 * and  should refresh itself.
	 */
	public void notifyDataSetChanged() {
		dataObservable.notifyChanged();
	}

	/**
	 * Notifies the attached observers that the data set is no longer valid.
	 */
	public void notifyDataSetInvalidated() {
		dataObservable.notifyInvalidated();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Acts only on a change, then posts a refresh so getView rebuilds every tile with the new
	 * mode.
	 */
	@Override
	public void setEditMode(boolean editMode) {
		if (editMode != this.editMode) {
			this.editMode = editMode;
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Returns the local copies made by createAttachmentInfo for every NEW entry, in insertion
	 * order.
	 */
	List<File> getNewAttachmentFiles() {

		List<File> attachments = new ArrayList<File>();
		for (AttachmentInfo attInfo : mAttachmentInfos.keySet()) {
			if (ATTACHMENT_STATUS.NEW.equals(mAttachmentInfos.get(attInfo))) {
				attachments.add(attachmentManager
						.getAttachmentFile(getAttachmentFileName(attInfo)));
			}
		}
		return attachments;
	}

	/**
	 * Ids of entries marked DELETED, narrowed to int; NEW entries removed in the menu are already
	 * gone from the map.
	 */
	List<Integer> getDeletedAttachmentIds() {

		List<Integer> attIds = new ArrayList<Integer>();
		for (AttachmentInfo attInfo : mAttachmentInfos.keySet()) {
			if (ATTACHMENT_STATUS.DELETED.equals(mAttachmentInfos.get(attInfo)))
				attIds.add((int) attInfo.getId());
		}
		return attIds;
	}

	/**
	 * Content URIs are resolved to a file path through the MediaStore DATA column. File URIs are
	 * converted through java.net.URI, and any other scheme adds nothing.
	 */
	void addAttachment(Uri fileUri) {
		String filePath = "";
		File file = null;
		if ("content".equals(fileUri.getScheme())) {

			String[] projection = { MediaStore.Images.Media.DATA };

			Cursor cursor = context.getContentResolver().query(fileUri,
					projection, null, null, null);

			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			cursor.moveToFirst();

			filePath = cursor.getString(column_index);
			cursor.close();
			if (filePath != null) {
				// The MIME lookup in createAttachmentInfo lower-cases the extension, so
				// mixed-case names such as "IMG.JPG" match without changing the path.
				file = new File(filePath);
			}

		} else if ("file".equals(fileUri.getScheme())) {
			filePath = fileUri.toString();
			try {
				// A malformed file URI leaves file null, so nothing is added.
				file = new File(new URI(filePath));
			} catch (URISyntaxException e) {

			}

		}

		if (null != file) {

			AttachmentInfo attachmentInfo = createAttachmentInfo(file);
			if (null != attachmentInfo) {

				// The entry is stored as NEW, then the listener, the list and the popup are told
				// of the change.
				mAttachmentInfos.put(attachmentInfo,
						ATTACHMENT_STATUS.NEW);
				if (listener != null)
					listener.onAttachmentAdded(attachmentInfo);
				handler.sendEmptyMessage(0);

				if (popup.getPopupListener() != null)
					popup.getPopupListener().onPopupModified();

			}

		}
	}
}
