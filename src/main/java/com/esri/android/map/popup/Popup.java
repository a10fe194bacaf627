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
 * The Popup model class for MapView. Popup encapsulates the popup layout and
 * the views that display the content of a feature: title, attributes, media
 * and attachments.
 */
public class Popup {

	//A default layout is used when a pre-defined layout is not provided 
	private static PopupLayoutInfo createDefaultLayoutInfo(Context context) {
		PopupLayoutInfo info = new PopupLayoutInfo();
		PopupDefaultLayout layout = new PopupDefaultLayout(context);
		info.setLayout(layout);
		info.setAttachmentsViewPlaceHolder(layout.attachmentsPlaceHolder);
		info.setAttributesViewPlaceHolder(layout.attributesPlaceHolder);
		info.setMediaViewPlaceHolder(layout.mediaPlaceHolder);
		info.setTitleViewPlaceHolder(layout.titlePlaceHolder);
		return info;
	}
	
	private Context context;

	//The root holder container for the popup window
	//This container has a layout and can render the layout
	private PopupContainer container = null;
	private PopupLayout layout;
	
	//The PopupInfo describing the content of the popup
	PopupInfo popupInfo;
	
	//The feature that is represented by the popup window
	Feature feature;

	//Whether the popup is in edit mode; off by default
	private boolean editMode = false;
	
	//Used internally to update the edit mode changes.
	private InternalPopupListener internalListener;
	
	//The client application can get notified via the listener methods defined
	private PopupListener popupListener;

	public interface PopupListener {
		void onPopupValidityChanged(boolean isPopupValid);
		void onPopupModified();
	}
	
	//Interface used internally by the library classes to 
	//react to changes in the edit mode
	interface InternalPopupListener {
		void onChangedEditMode(boolean isEditing);
	}
	
	

	
	//Metadata about the feature on the popup container
	private boolean editable = false;
	private boolean deletable = false;
	private boolean allowGeometryUpdate = false;

	protected FeatureType mFeatureType;

	UserCredentials credentials;
	
	public void setCredentials(UserCredentials credentials) {
		this.credentials = credentials;
	}

	public PopupInfo getPopupInfo() {
		return popupInfo;
	}

	public PopupLayout getLayout() {
		return layout;
	}

	public void setLayout(PopupLayout layout) {
		this.layout = layout;
	}

	/**
	 * Returns the {@link com.esri.core.map.Graphic graphic} associated with the pop-up window
	 * 
	 * @return graphic - the {@link com.esri.core.map.Graphic graphic} associated with the pop-up window
	 * @deprecated replaced by getFeature, which returns a Feature 
	 */
	@Deprecated
	public Graphic getGraphic() {
		if(feature == null || !(feature instanceof Graphic))
			return null;
		return (Graphic) feature;
	}
	 /**
	 * Returns the feature represented by the pop-up window
	 * 
	 * @return The feature associated with the popup.
	 */
	public Feature getFeature() {
		return feature;
	}
	/**
	 *	Checks if the pop-up is editable.
	 *	@return true if the pop-up is editable otherwise false. 
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 *	Checks if the pop-up is deletable.
	 *	@return true if the pop-up is deletable otherwise false. 
	 */
	public boolean isDeletable() {
		return deletable;
	}

	/**
	 *	Checks if the pop-up is update able geometry.
	 *	@return true if the pop-up has update able geometry otherwise false. 
	 */
	public boolean isAllowGeometryUpdate() {
		return allowGeometryUpdate;
	}

	/**
	 * Sets the editable flag. Determines if the popup can be edited.
	 * @param mEditable
	 */
	public void setEditable(boolean mEditable) {
		this.editable = mEditable;
	}

	/**
	 * Sets the deletable flag. Determines if the graphic associated with the popup can be deleted
	 * @param mDeletable
	 */
	public void setDeletable(boolean mDeletable) {
		this.deletable = mDeletable;
	}

	
	/**
	 * Sets the allowGeometryUpdate flag. Determines if the graphic shape can be editable.
	 * @param mAllowGeometryUpdate
	 */
	public void setAllowGeometryUpdate(boolean mAllowGeometryUpdate) {
		this.allowGeometryUpdate = mAllowGeometryUpdate;
	}
	
	/**
	 * Get localized string using ID field defined in R.string generated resource file.
	 * @param id R.string value;
	 * @return String value for requested ID;
	 */
	public static String getPopupString(String id, Context context) {
		return getPopupString(id, null, context);
	}

	/**
	 * Get localized string using ID field defined in R.string generated resource file.
	 * @param id R.string value;
	 * @param value value returned when no such string resource exists
	 * @return String value for requested ID;
	 */
	public static String getPopupString(String id, String value, Context context) {

		if (id == null || context == null)
			return null;
		int resId = 0;
		Context cntx = context.getApplicationContext();
		Resources res = cntx.getResources();
		resId = res.getIdentifier(id, "string",
				cntx.getPackageName());

		return resId == 0 ? value : res.getString(resId);
	}

	/**
	 * This constructor creates a popup using only minimum number of parameters.
	 * It uses default layout for the popup container.

	 * @param mapView
	 *            - The MapView on which the popup window is to be displayed.
	 * @param feature
	 *            - The feature for which this popup window is being defined. The
	 *            displayed contents on the popup window is dependant on the
	 *            attributes of the graphic associated with it and the template
	 *            associated with the attributes.
	 */
	public Popup(MapView mapView, Feature feature) {
		this(mapView, null, feature);
	}
	
	/**
	 * This constructor creates a popup using the required parameters.
	 * It uses default layout for the popup container. 
		
	 * @param mapView
	 *            - The MapView on which the popup window is to be displayed.
	 * @param popupInfo
	 *            - PopupInfo instance holding information about the graphic which needs to displayed 
	 * @param feature
	 *            - The feature for which this popup window needs to be created. The
	 *            displayed content on the popup window is dependent on the
	 *            attributes of the graphic associated with it and the template
	 *            associated with the attributes.
	 */
	public Popup(MapView mapView, PopupInfo popupInfo, Feature feature) {
		this(mapView, popupInfo, feature, createDefaultLayoutInfo(mapView.getContext()), true);
	}
	
	/**
	 * This constructor creates a popup using the required parameters.
	 * It expects a layout element which defines the block level layout for the popup container;
	 * the default layout is used when it is null.
	 * The default title, attributes, attached media and attachments views are displayed in the placeholders
	 * provided in the PopupLayout.

	 * @param mapView The MapView on which the popup window is to be displayed.
	 * @param popupInfo The PopupInfo instance holding information  
	 * about the graphic which needs to displayed 
	 * @param feature The feature for which this popup window is to be displayed.
	 * @param layout The layout for the popup window.  	
	 */
	public Popup(MapView mapView, PopupInfo popupInfo, Feature feature, PopupLayout layout) {
		this(mapView, popupInfo, feature, layout == null ? createDefaultLayoutInfo(mapView.getContext()) : layout, true);
	}
	
	/**
	 * This constructor creates a popup using the required parameters.
	 * It expects a layout element which defines the block level layout for the popup container.
	 * The default views for title, attributes, attached media and attachments are displayed based on  
	 * the boolean flag value passed into the constructor 

	 * @param mapView The MapView on which the popup window is to be displayed.
	 * @param popupInfo The PopupInfo instance holding information about the graphic 
	 * which needs to be displayed 
	 * @param feature The feature for which this popup window is to be displayed.
	 * @param layout The layout for the popup window.
	 * @param addDefaultViews flag value is set to false on passing which the default views are not  
	 * added to layout parameter  	
	 */
	public Popup(MapView mapView, PopupInfo popupInfo, Feature feature, PopupLayout layout, boolean addDefaultViews) {
		this(mapView, popupInfo, feature, layout, addDefaultViews, null);
	}
	
	/**
	 * This constructor creates a popup using the required parameters.
	 * It expects a layout element which defines the block level layout for the popup container.
	 * The default views for title, attributes, attached media and attachments are displayed based on  
	 * the boolean flag value passed into the constructor 
	 * Use the credentials parameter when creating a popup for feature from a secure ArcGISFeatureLayer. 
	 * @param mapView The MapView on which the popup window is to be displayed.
	 * @param popupInfo The PopupInfo instance holding information about the graphic 
	 * which needs to be displayed 
	 * @param feature The feature for which this popup window is to be displayed.
	 * @param layout The layout for the popup window.
	 * @param addDefaultViews flag value is set to false on passing which the default views are not  
	 * added to layout parameter
	 * @param credentials The credentials for secure service 	
	 */
	public Popup(MapView mapView, PopupInfo popupInfo, Feature feature, PopupLayout layout, boolean addDefaultViews, UserCredentials credentials) {
		this(mapView.getContext(), popupInfo, feature, layout == null ? createDefaultLayoutInfo(mapView.getContext()) : layout);
		this.credentials = credentials;
		if(addDefaultViews)
			initDefaultViews(mapView);
	}
	
	private void initDefaultViews(MapView mapView) {
		ArcGISTitleView titleView = new ArcGISTitleView(this.context, this, mapView);
		this.layout.setTitleView(titleView);
		ArcGISAttributeView attributeView = new ArcGISAttributeView(this.context, this);
		this.layout.setAttributesView(attributeView);
		ArcGISMediaView mediaView = new ArcGISMediaView(this.context, this);		
		this.layout.setMediaView(mediaView);
		ArcGISAttachmentsView attachmentsView = new ArcGISAttachmentsView(this.context, this);
		this.layout.setAttachmentsView(attachmentsView);
	}
	
	@Deprecated
	public Popup(Context context, PopupInfo popupInfo, Feature feature, PopupLayout layout) {
		this.context = context;
		this.popupInfo = popupInfo;
		this.feature = feature;
		this.layout = layout;
	}

	/**
	 * Retrieve the container which is being currently rendered for the popup.
	 * 
	 * @return container - returns the instance of {@link com.esri.android.map.popup.PopupContainer
	 *         PopupContainer} being used to render the pop-up window.
	 */
	public PopupContainer getContainer() {
		if (container == null) {
			container = new PopupContainer(context, layout);
			container.setEditMode(editMode && isEditable());
			container.refresh();
		}
		return container;
	}
	
	/**
	 * Refresh the contents of the popup
	 */
	public void refresh() {
		if(container != null) {
			container.refresh();
		}
	}
	
	/**
	 * Removes the container from the Popup
	 */
	void clearContainer() {
		this.container.removeAllViews();
		this.container = null;
	}

	/**
	 * Retrieve the editing status of the popup window.
	 * 
	 * @return editMode - the editing status (true if content can be edited)
	 */
	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * This method can be used to retrieve the updated attributes:
	 * field name - values pairs in a map 
	 * @return a map containing field name-value pairs defined in the layout of the popup
	 */
	public Map<String, Object> getUpdatedAttributes() {
		if(layout.getAttributesView() != null && layout.getAttributesView() instanceof AttributeView){
			return ((AttributeView)layout.getAttributesView()).getUpdatedAttributes();
		}

		return null;
	}
	
	/**
	 * This method can be used to add files as attachments while editing the popup window 
	 * @param attachment - local file URI to be added as an attachment
	 */
	public void addAttachment(Uri attachment) {	
		if(layout.getAttachmentsView() != null && layout.getAttachmentsView() instanceof AttachmentView)
			((AttachmentView)layout.getAttachmentsView()).addAttachment(attachment);
		
		
	}
	
	/**
	 * This method provides the list of files which are going to be added as attachments
	 * @return the list of Java File objects
	 */
	public List<File> getAddedAttachments() {	
		if(layout.getAttachmentsView() != null && layout.getAttachmentsView() instanceof AttachmentView)
			return ((AttachmentView)layout.getAttachmentsView()).getAddedAttachments();
		else
			return null;
			
	}
	
	/**
	 * This method provides the list of IDs of the attachments which are to be deleted.  
	 * @return a list of attachments IDs 
	 */
	public List<Integer> getDeletedAttachmentIDs() {		
		if(layout.getAttachmentsView() != null && layout.getAttachmentsView() instanceof AttachmentView)
			return ((AttachmentView)layout.getAttachmentsView()).getDeletedAttachmentIDs();
		else
			return null;		
	}
	
	/**
	 * Checks whether every view of the popup layout that can be validated
	 * holds a valid value.
	 * @return true if the value is valid otherwise false
	 */
	public boolean isPopupValid() {
		if(layout.getTitleView() instanceof PopupValid && !((PopupValid)layout.getTitleView()).isValid())
			return false;
		if(layout.getAttributesView() instanceof PopupValid && !((PopupValid)layout.getAttributesView()).isValid())
			return false;
		if(layout.getMediaView() instanceof PopupValid && !((PopupValid)layout.getMediaView()).isValid())
			return false;
		if(layout.getAttachmentsView() instanceof PopupValid && !((PopupValid)layout.getAttachmentsView()).isValid())
			return false;
		return true;
	}
	
	
	/******************************************
	 * Methods used to edit the Popup
	 ******************************************/

	/**
	 * Set the editing status of the popup window.
	 * @param edit
	 */
	public void setEditMode(boolean edit) {
		if (editMode != edit) {
			editMode = edit;
			if(internalListener != null)
				internalListener.onChangedEditMode(editMode);
			
			if(container != null && (!editMode || isEditable())){
				container.setEditMode(editMode);
			}
		}

	}

	/**
	 * Sets the internal listener that is notified of edit mode changes
	 * @param internalListener
	 */
	void setInternalListener(InternalPopupListener internalListener) {
		this.internalListener = internalListener;
	}

	public PopupListener getPopupListener() {
		return popupListener;
	}

	public void setPopupListener(PopupListener popupListener) {
		this.popupListener = popupListener;
	}
}
