package com.esri.android.map.popup;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.esri.android.map.MapView;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Popup object to show a Popup on an MapView
 * 
 */
public class Popup {

	/**
	 * Listener interface for changes on a popup.
	 * 
	 * 
	 */
	public interface PopupListener {
		/**
		 * callback method that is called when the popup validity changes. The
		 * popup is only valid when all the popup views are valid.
		 * 
		 * @param isValid
		 *            whether the popup is valid.
		 */
		public void onPopupValidityChanged(boolean isValid);
		/**
		 * callback method that is called when the popup is modified by the user.
		 */
		public void onPopupModified();
	}

	/**
	 * Built lazily by getContentView and dropped by releaseContentView. refresh and setEditMode
	 * touch it only while it exists.
	 */
	private PopupContentView contentView = null;
	/**
	 * ArcGISValueFormat reads this field and the feature field directly.
	 */
	PopupInfo popupInfo;
	Feature feature;
	protected FeatureType mFeatureType;

	private Context context;
	private boolean editMode = false;
	private InternalPopupListener internalListener;
	private PopupLayout layout;
	private boolean editable = false;
	private boolean deletable = false;
	private boolean allowGeometryUpdate = false;
    UserCredentials credentials;

    public void setCredentials(UserCredentials credentials) {
        this.credentials = credentials;
    }
	interface InternalPopupListener {
		public void onChangedEditMode(boolean change);
	};

	private PopupListener popupListener;

	public PopupInfo getPopupInfo() {
		return popupInfo;
	}

	public PopupLayout getLayout() {
		return layout;
	}

	public void setLayout(PopupLayout layout){
	    this.layout = layout;
	}

	/**
	 * Use {@link Popup#getFeature()}
	 * @return {@link Graphic}
	 */
	@Deprecated
	public Graphic getGraphic() {
		return (feature != null && feature instanceof Graphic) ? (Graphic) feature : null;
	}

	public Feature getFeature() {
		return feature;
	}


	/**
	 * @return true if the popup is in editable
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * @return true if the feature on this popup can be deleted.
	 */
	public boolean isDeletable() {
		return deletable;
	}

	/**
	 * @return true if the geometry of the related feature is allowed to be updated
	 */
	public boolean isAllowGeometryUpdate() {
		return allowGeometryUpdate;
	}

	/**
	 * Set whether the popup is editable i.e. , if a user can make any edit
	 * @param editable whether the popup is editable
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Set whether the feature on this popup can be deleted
	 * @param deletable whether the feature on this popup can be deleted
	 */
	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	/**
	 * Set whether the geometry of the related feature is allowed to be updated
	 * @param allowGeometryUpdate whether the geometry of the related feature is allowed to be updated
	 */
	public void setAllowGeometryUpdate(boolean allowGeometryUpdate) {
		this.allowGeometryUpdate = allowGeometryUpdate;
	}
	/**
	 * Get the string from res/strings
	 * 
	 * @param nameOfString  name of the String.
	 * @param defaultString value returned when no string resource with that name exists
	 * @param context android context to get string from within the application
	 * @return A string from res/strings 
	 */
	public static String getPopupString(String nameOfString,String defaultString, Context context) {
		// Returns null when the name or context is missing. Returns the default when no string
		// resource of that name exists in the application package.
		if (nameOfString != null && context != null) {
			String name = nameOfString;
			Resources res = context.getApplicationContext().getResources();
			int resID = res.getIdentifier(name, "string", context.getApplicationContext().getPackageName());
			// getIdentifier returns 0 when no such resource exists.
			return resID  == 0?defaultString:res.getString(resID);
		} else {
			return null;
		}
	}

	public static String getPopupString(String nameOfString, Context context) {
		return getPopupString(nameOfString, null, context);
		
	}
		
	
	/**
	 * Create a popup object to display the generic attributes for the specific Feature object
	 * 
	 * @param mapView
	 *            Map this popup will be displayed on
	 * @param feature
	 *            Feature information used to populate the popup
	 */

	public Popup(MapView mapView, Feature feature) {
		// Uses a null popupInfo, the default layout and the default views.
		this(mapView, null, feature);
	}

	/**
	 * Create a popup object to display attributes customized by PopupInfo associated with a Feature
	 * 
	 * @param mapView
	 *            Map this popup used on
	 * @param popupInfo
	 *            configuration used to display content of title,attributes,media and attachments. If
	 *            popupInfo is null, default display is used.
	 * @param feature
	 *            Feature information used to populate the popup
	 */
	public Popup(MapView mapView, PopupInfo popupInfo, Feature feature) {
		this(mapView, popupInfo, feature, createDefaultLayoutInfo(mapView
				.getContext()), true);
	}
	/**
	 * Create a popup object to display content provided by {@link PopupLayout}
	 * 
	 * @param mapView
	 *            Map this popup used on
	 * @param popupInfo
	 *            configuration used to display content of title,attributes,media and attachments. If
	 *            popupInfo is null, default display is used.
	 * @param feature
	 *            Feature information used to populate the popup
	 * @param layout
	 *            {@link PopupLayout}
	 */
	public Popup(MapView mapView, PopupInfo popupInfo, Feature feature,         
			PopupLayout layout){
		// A null layout falls back to the default layout.
		this(mapView, popupInfo, feature,
				layout == null ? createDefaultLayoutInfo(mapView.getContext()) : layout,
						true);
	}

	/**
	 * Create a popup object to display content provided by {@link PopupLayout}
	 * 
	 * @param mapView
	 *            Map this popup used on
	 * @param popupInfo
	 *            configuration used to display content of title,attributes,media and attachments. If
	 *            popupInfo is null, default display is used.
	 * @param feature
	 *            Feature information used to populate the popup
	 * @param layout
	 *            {@link PopupLayout}
	 * @param addDefaultViews default views added to {@link PopupLayout}
	 */
	public Popup(MapView mapView, PopupInfo popupInfo, Feature feature,         
			PopupLayout layout, boolean addDefaultViews){
		this(mapView, popupInfo, feature, layout, addDefaultViews,null);
	}

	/**
	 * Create a popup object to display content provided by {@link PopupLayout}
	 * 
	 * @param mapView
	 *            Map this popup used on
	 * @param popupInfo
	 *            configuration used to display content of title,attributes,media and attachments. If
	 *            popupInfo is null, default display is used.
	 * @param feature
	 *            Feature information used to populate the popup
	 * @param layout
	 *            {@link PopupLayout}
	 * @param addDefaultViews default views added to {@link PopupLayout}
	 * @param credential
	 *            credential for accessing MapService/Feature layer
	 */
	public Popup(MapView mapView, PopupInfo popupInfo, Feature feature,         
			PopupLayout layout, boolean addDefaultViews,UserCredentials credential){
		// The context constructor runs first so that context, popupInfo, feature and layout are
		// set before addDefaultViews uses them. Credentials are stored before the default views
		// are created.
		this(mapView.getContext(), popupInfo, feature,
				layout == null ? createDefaultLayoutInfo(mapView.getContext()) : layout);
        this.credentials = credential;
		if (addDefaultViews) {
			addDefaultViews(mapView);
		}
	}

	/**
	 * The default layout supplies its own placeholders for the title, attributes, media and
	 * attachments sections.
	 */
	private static PopupLayoutInfo createDefaultLayoutInfo(Context context){
		PopupLayoutInfo layoutInfo = new PopupLayoutInfo();
		PopupDefaultLayout layout=new PopupDefaultLayout(context);
		layoutInfo.setLayout(layout);
		layoutInfo.setAttachmentsViewPlaceHolder(layout.attachmentsViewPlaceHolder);
		layoutInfo.setAttributesViewPlaceHolder(layout.attributesViewPlaceHolder);
		layoutInfo.setMediaViewPlaceHolder(layout.mediaViewPlaceHolder);
		layoutInfo.setTitleViewPlaceHolder(layout.titleViewPlaceHolder);
		return layoutInfo;
	}
	// add default views to popup
	private void addDefaultViews(MapView mapView) {
		ArcGISTitleView titleView;
		titleView = new ArcGISTitleView(context, this, mapView);
		
		layout.setTitleView(titleView);
		ArcGISAttributeView attributesView = new ArcGISAttributeView(context, this);
		layout.setAttributesView(attributesView);
		ArcGISMediaView mediaView = new ArcGISMediaView(context, this);
		layout.setMediaView(mediaView);
		ArcGISAttachmentsView attachmentsView = new ArcGISAttachmentsView(context, this);
		layout.setAttachmentsView(attachmentsView);
	}

	/**
	 * Create a popup object to display content provided by {@link PopupLayout}
	 * 
	 * @param context
	 *            Android context
	 * @param popupInfo
	 *            configuration used to display content of title,attributes,media and attachments. If
	 *            popupInfo is null, default display is used.
	 * @param feature
	 *            Feature information used to populate the popup
	 * @param layout
	 *            {@link PopupLayout}
	 */
	@Deprecated
	public Popup(Context context, PopupInfo popupInfo, Feature feature,
			PopupLayout layout) {
		// This constructor adds no default views and keeps a null layout as given.
		super();
		this.context = context;
		this.popupInfo = popupInfo;
		this.feature = feature;
		this.layout = layout;
	}
	PopupContentView getContentView() {
		if (contentView == null) {
			contentView = new PopupContentView(context, layout);
			// Edit mode is applied before the first refresh so the initial content matches the
			// current mode.
			contentView.setEditMode(editMode && isEditable());
			contentView.refresh();
		}
		return contentView;
	}

	public void refresh() {
		if (contentView != null)
			contentView.refresh();
	}

	void releaseContentView() {
		// Call this only while a content view exists. After it, the next getContentView builds a
		// fresh view.
		contentView.removeAllViews();
		contentView = null;
	}

	/**
	 * @return whether the popup is currently under edit mode.
	 */
	public boolean isEditMode() {
		return editMode;
	}
	/**
	 * This method used together with the ArcGISAttributeView is to get current attribute value edit by the end user.
	 * @return <p>Map contains key-value pairs for the updated attribute fields. First String key is the field name and second Object value is the field value.</p>
	 */
	public Map<String, Object> getUpdatedAttributes(){
		// Returns null when the attributes view is not an AttributeView.
		if (layout.getAttributesView() != null && layout.getAttributesView() instanceof AttributeView) {
			return ((AttributeView) layout.getAttributesView())
					.getUpdatedAttributes();		
		}
		return null;		
	}
	
	/**
	 * This method used together with the ArcGISAttachmentView is to add attachments an {@link Uri}.
	 * @param attachmentUri <p>Uri of the new attachment to add.</p>
	 */
	public void addAttachment(Uri attachmentUri){

		if (layout.getAttachmentsView() != null && layout.getAttachmentsView() instanceof AttachmentView) {
			((AttachmentView) layout.getAttachmentsView()).addAttachment(attachmentUri);		
		}
	}
	/**
	 * This method used together with the ArcGISAttachmentView is to get a list of new attachments added by the user.
	 * @return List<File> containing file path of new attachment.
	 */
	public List<File> getAddedAttachments(){
		if (layout.getAttachmentsView() != null && layout.getAttachmentsView() instanceof AttachmentView) {
			return ((AttachmentView) layout.getAttachmentsView()).getAddedAttachments();		
		}
		return null;		
	}
	/**
	 * This method used together with the ArcGISAttachmentView is to get a list of object ID of attachments to delete by the user.
	 * @return List<Integer> containing object ID of deleted attachment.
	 */
	public List<Integer> getDeletedAttachmentIDs(){
		if (layout.getAttachmentsView() != null && layout.getAttachmentsView() instanceof AttachmentView) {
			return ((AttachmentView) layout.getAttachmentsView()).getDeletedAttachmentIDs();		
		}
		return null;		
	}
	/**
	 * Check if all views are valid
	 * @return whether all views are valid or not.
	 */
	public boolean isPopupValid(){
		// Views that do not implement PopupValid count as valid. The first invalid view ends the
		// check.
		if(layout.getTitleView() instanceof PopupValid && !((PopupValid) layout.getTitleView()).isValid()){
			return false;
		}
		if(layout.getAttributesView() instanceof PopupValid && !((PopupValid) layout.getAttributesView()).isValid()){
			return false;
		}
		if(layout.getMediaView() instanceof PopupValid && !((PopupValid) layout.getMediaView()).isValid()){
			return false;
		}
		if(layout.getAttachmentsView() instanceof PopupValid && !((PopupValid) layout.getAttachmentsView()).isValid()){
			return false;
		}
		return true;
	}
	/**
	 * Set the popup in edit mode.
	 */
	public void setEditMode(boolean editMode) {
		// Setting the current mode again changes nothing and notifies no one.
		if (this.editMode != editMode) {
			this.editMode = editMode;
			if (internalListener != null)
				internalListener.onChangedEditMode(editMode);
			// The internal listener hears every change. The content view enters edit mode only
			// when the popup is editable, but leaving edit mode always reaches it.
			if (contentView != null)
				if (!editMode || isEditable()){
					contentView.setEditMode(editMode);}
		}
	}

	void setInternalListener(InternalPopupListener listener) {
		this.internalListener = listener;
	}

	/**
	 * PopupListener which gets called the validity of the popup changes.
	 * 
	 * @return the popupListener
	 */
	public PopupListener getPopupListener() {
		return popupListener;
	}

	/**
	 * PopupListener must be set to get notification when the validity of the
	 * popup changes
	 * 
	 * @param popupListener
	 *            the popupListener to set
	 */
	public void setPopupListener(PopupListener popupListener) {
		this.popupListener = popupListener;
	}

}
