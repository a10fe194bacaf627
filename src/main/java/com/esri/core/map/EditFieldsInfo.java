package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents the information about fields that track editing.
 */
public class EditFieldsInfo {

	private String creatorField;
	private String creationDateField;
	private String editorField;
	private String editDateField;
	private String realm;

	/**
	 * Private, so instances come only from fromJson.
	 */
	private EditFieldsInfo() {
	}

	/**
	 * Gets the creator field.
	 * 
	 * @return creatorField a field that tracks who created the feature.
	 */
	public String getCreatorField() {
		return creatorField;
	}

	/**
	 * Gets the creation date field.
	 * 
	 * @return creationDateField a field that tracks when the feature was
	 *         created.
	 */
	public String getCreationDateField() {
		return creationDateField;
	}

	/**
	 * Gets the editor field.
	 * 
	 * @return editorField a field that tracks who edited the feature.
	 */
	public String getEditorField() {
		return editorField;
	}

	/**
	 * Gets the name of the field that tracks when the feature was last edited.
	 * 
	 * @return editDateField a field that tracks when the feature was last
	 *         edited.
	 */
	public String getEditDateField() {
		return editDateField;
	}

	/**
	 * Gets the realm.
	 * 
	 * @return realm the realm of the server being edited.
	 */
	public String getRealm() {
		return realm;
	}

	/**
	 * Returns null unless the parser is at the start of an object. Key order in the JSON does not
	 * matter; fields absent from it stay null.
	 */
	public static EditFieldsInfo fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isObjectStart(parser)) {
			return null;
		}
		EditFieldsInfo editFieldsInfo = new EditFieldsInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String currentName = parser.getCurrentName();
			parser.nextToken();
			if (currentName.equals("creationDateField")) {
				editFieldsInfo.creationDateField = parser.getText();
			} else if (currentName.equals("creatorField")) {
				editFieldsInfo.creatorField = parser.getText();
			} else if (currentName.equals("editDateField")) {
				editFieldsInfo.editDateField = parser.getText();
			} else if (currentName.equals("editorField")) {
				editFieldsInfo.editorField = parser.getText();
			} else if (currentName.equals("realm")) {
				editFieldsInfo.realm = parser.getText();
			} else {
				// Skips the whole value of an unknown key, nested containers included, so the next
				// nextToken lands on a field name.
				parser.skipChildren();
			}
		}
		return editFieldsInfo;
	}

	@Override
	public String toString() {
		return "EditFieldsInfo [CreatorField=" + creatorField + ", CreationDateField=" + creationDateField + ", EditorField="
				+ editorField + ", EditDateField=" + editDateField + ", Realm=" + realm + "]";
	}

}
