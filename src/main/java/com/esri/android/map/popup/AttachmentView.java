package com.esri.android.map.popup;

import android.net.Uri;

import java.io.File;
import java.util.List;

/**
 * The attachments view of a popup: holds the attachments that the user added or deleted.
 */
public interface AttachmentView {
	void addAttachment(Uri uri);

	List<File> getAddedAttachments();

	List<Integer> getDeletedAttachmentIDs();
}
