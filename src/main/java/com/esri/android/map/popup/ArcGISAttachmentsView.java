/*
 * Shows a popup's attachments in the inherited grid, fed by an ArcGISAttachmentsAdapter whose
 * listener callbacks switch between the grid and a single text message such as "Searching..." or
 * "No attachments found". Callbacks may run on any thread, so displayMessage and showGrid run
 * their UI work directly on the main thread and post it to the view otherwise. The message view is
 * created on demand and removed again when the grid is shown. Edit mode changes this view's
 * visibility and is passed on to the adapter, which also collects added files and deleted
 * attachment IDs.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.AttachmentInfo;

import java.io.File;
import java.util.List;

/**
 * A default attachment window.
 */
public class ArcGISAttachmentsView extends ArcGISAbstractMediaView implements AttachmentView, PopupEditable, PopupRefreshable {
    /**
     * Stays null when the popup has no popupInfo, which is why every later use checks it first.
     */
    ArcGISAttachmentsAdapter attachmentsAdapter;
    /**
     * At most one message view exists: it is created on first use and dropped by applyGridState.
     */
    protected ArcGISReadOnlyAttributesAdapter.FieldValueView mSpecialMessage;

    public ArcGISAttachmentsView(Context context, Popup popup) {
        super(context, popup, "Attachments");

        // Without popupInfo the view is hidden and no adapter or listener is set up.
        if (popup.popupInfo == null) {
            setVisibility(GONE);
        } else {
            // enable the view only when the popupInfo establish the concept of attachment
            if ((popup.popupInfo instanceof ArcGISPopupInfo && !((ArcGISPopupInfo) popup.popupInfo)
                    .isHasAttachments()) || !popup.popupInfo.isShowAttachments()) {
                // The adapter is still built below even when hidden, so setEditMode can later
                // reveal a working view.
                setVisibility(GONE);
            }

            attachmentsAdapter = new ArcGISAttachmentsAdapter(context, popup, null);
            attachmentsAdapter.setListener(new ArcGISAttachmentsAdapter.InternalAttachmentAdapterListener() {

                public void onAttachmentsRetrieved(List<AttachmentInfo> infos) {
                    // Any non-empty list shows the grid; a null or empty list shows the
                    // no-attachments message instead.
                    if (infos != null && infos.size() >= 1) {
                        showGrid(true);
                    } else {
                        showNoAttachments();
                    }
                }

                public void onAttachmentRetrieving() {
                    String msg = Popup.getPopupString("ags_retrieving_attachments",
                            "Searching...", getContext());
                    displayMessage(msg, true);
                }

                public void onAttachmentAdded(AttachmentInfo info) {
                    // The grid is only shown again if attachments are meant to be shown and the
                    // grid is currently GONE.
                    if (ArcGISAttachmentsView.this.popup.popupInfo.isShowAttachments()) {
                        if (GONE == mGrid.getVisibility())
                            showGrid(true);
                    }
                }

                public void onAttachmentRemoved(AttachmentInfo info) {
                    // Removing the last attachment switches the view to the empty message.
                    if (attachmentsAdapter.getCount() == 0)
                        showNoAttachments();
                }
            });
            mGrid.setAdapter(attachmentsAdapter);
            refresh();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-shows the empty message on attach whenever the adapter's hasNoAttachments() returns
        // true.
        if (attachmentsAdapter != null && attachmentsAdapter.hasNoAttachments())
            showNoAttachments();
    }

    /**
     * On the main thread the message is shown at once; from any other thread it is posted to this
     * view's queue.
     */
    protected void displayMessage(final String message, final boolean hideGrid) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            showSpecialMessage(message, hideGrid);
        } else {
            this.post(new Runnable() {
                public void run() {
                    showSpecialMessage(message, hideGrid);
                }
            });
        }
    }

    private void showSpecialMessage(String message, boolean hideGrid) {
        if (mSpecialMessage == null) {
            mSpecialMessage = new ArcGISReadOnlyAttributesAdapter.FieldValueView(getContext(), message,
                    popup.getLayout().getStyle());
            addView(mSpecialMessage);
        }

        mSpecialMessage.setText(message);
        mSpecialMessage.setVisibility(VISIBLE);
        // With hideGrid true only the message shows; with false the message appears alongside the
        // grid.
        mGrid.setVisibility(hideGrid ? GONE : VISIBLE);
    }

    void showGrid(final boolean show) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            applyGridState(show);
        else {
            this.post(new Runnable() {
                public void run() {
                    applyGridState(show);
                }
            });
        }
    }

    private void applyGridState(boolean show) {
        // Removing and nulling the message means the next message builds a fresh view.
        if (mSpecialMessage != null) {
            removeView(mSpecialMessage);
            mSpecialMessage = null;
        }

        // With show false only the message is removed; the grid keeps whatever visibility it had.
        if (show) mGrid.setVisibility(VISIBLE);
    }

    // refresh the view by invalidating the grid
    public void refresh() {
        if (popup.popupInfo == null)
            return;

        // postInvalidate lets refresh be called from a thread other than the UI thread.
        mGrid.postInvalidate();
    }

    public void setEditMode(boolean editMode) {
        // if the popup info is null, return.
        if (popup.popupInfo == null)
            return;

        // In edit mode a layer that has attachments is revealed even if the popup hides them;
        // otherwise the constructor's hide rule applies, and if neither branch matches the
        // visibility is left unchanged.
        if (editMode && !popup.popupInfo.isShowAttachments()
                && popup.popupInfo instanceof ArcGISPopupInfo
                && ((ArcGISPopupInfo) popup.popupInfo).isHasAttachments())
            setVisibility(VISIBLE);
        else if ((popup.popupInfo instanceof ArcGISPopupInfo && !((ArcGISPopupInfo) popup.popupInfo)
                .isHasAttachments()) || !popup.popupInfo.isShowAttachments())
            setVisibility(GONE);

        if (attachmentsAdapter != null)
            attachmentsAdapter.setEditMode(editMode);
    }

    /**
     * Returns null rather than an empty list when no adapter exists.
     */
    public List<File> getAddedAttachments() {
        return attachmentsAdapter != null ? attachmentsAdapter.getNewAttachmentFiles() : null;
    }

    public List<Integer> getDeletedAttachmentIDs() {
        return attachmentsAdapter != null ? attachmentsAdapter.getDeletedAttachmentIds() : null;
    }

    public void addAttachment(Uri uri) {
        if (attachmentsAdapter != null)
            attachmentsAdapter.addAttachment(uri);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after the parent's measure pass so the adapter receives the column width current at
        // that point.
        if (attachmentsAdapter != null)
            attachmentsAdapter.setColumnWidth(mAdjustedColumnWidth);
    }

    private void showNoAttachments() {
        String messageText = Popup.getPopupString("ags_no_attachments_found", "No attachments found", getContext());
        displayMessage(messageText, true);
    }
}
