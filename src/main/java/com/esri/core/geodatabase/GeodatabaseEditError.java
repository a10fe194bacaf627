package com.esri.core.geodatabase;

import com.esri.core.map.FeatureEditError;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Deals with the Error result from a sync operation.
 */
public class GeodatabaseEditError implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The codes 1, 2 and 3 are the values read from the "changeType" field.
	 */
	public enum EditOperation {
		/**
		 * Edit operation to add a geodatabase feature.
		 */
		ADD(1),

		/**
		 * Edit operation to update a geodatabase feature.
		 */
		UPDATE(2),
		/**
		 * Edit operation to delete a geodatabase feature.
		 */
		DELETE(3);

		private int code;

		private EditOperation(int code) {
			this.code = code;
		}

		/**
		 * Any other code returns null, so getEditOperation() can return null.
		 */
		static EditOperation fromCode(int code) {
			EditOperation op = null;
			if (code == 1)
				op = EditOperation.ADD;
			else if (code == 2)
				op = EditOperation.UPDATE;
			else if (code == 3)
				op = EditOperation.DELETE;

			return op;
		}

		int getCode() {
			return code;
		}
	};

	/**
	 * -1 marks an id that was never set; the same applies to objectId and layerId.
	 */
	private long attachmentObjectId = -1;
	private String attachmentGlobalId;
	private long objectId = -1;
	private String globalId;
	private FeatureEditError error;
	private String tableName;
	private int layerId = -1;
	private EditOperation op;
	private String parentTableName;

	GeodatabaseEditError() {

	}

	GeodatabaseEditError(long objectId, String globalId,
			EditOperation editoperation, FeatureEditError error, int layerId,
			String tableName) {
		this.objectId = objectId;
		this.globalId = globalId;
		this.op = editoperation;
		this.error = error;
		this.layerId = layerId;
		this.tableName = tableName;
	}

	GeodatabaseEditError(long objectId, String globalId,
			long attachmentObjectId, String attachmentGlobalId,
			EditOperation editoperation, FeatureEditError error, int layerId,
			String tableName) {
		this(objectId, globalId, editoperation, error, layerId, tableName);
		this.attachmentObjectId = attachmentObjectId;
		this.attachmentGlobalId = attachmentGlobalId;
	}

	/**
	 * If this result is for an attachment, returns the object id of the
	 * attachment.
	 * 
	 * @return the object id of the attachment, or -1 if not set.
	 */
	public long getAttachmentObjectId() {
		return attachmentObjectId;
	}

	/**
	 * If this result is for an attachment, returns the global id of the
	 * attachment.
	 * 
	 * @return the global id of the attachment.
	 */
	public String getAttachmentGlobalId() {
		return attachmentGlobalId;
	}

	/**
	 * Returns the object id of the edited feature corresponding to this result.
	 * 
	 * @return the object id.
	 */
	public long getObjectId() {
		return objectId;
	}

	/**
	 * Returns the global id of the edited feature corresponding to this result.
	 * 
	 * @return the global id.
	 */
	public String getGlobalId() {
		return globalId;
	}

	/**
	 * Returns the feature edit error for this result.
	 * 
	 * @return the feature edit error.
	 */
	public FeatureEditError getError() {
		return error;
	}

	/**
	 * Returns the layer id where the corresponding edited feature lives.
	 * 
	 * @return the layer id.
	 */
	public int getLayerId() {
		return layerId;
	}

	/**
	 * Returns the name of the table where the corresponding feature edit
	 * occurred.
	 * 
	 * @return the name of the edit table.
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * Returns the name of the parent table, if this error was for an
	 * attachment.
	 * 
	 * @return the name of the parent table.
	 */
	public String getParentTableName() {
		return parentTableName;
	}

	/**
	 * Returns the edit operation.
	 * 
	 * @return the edit operation.
	 */
	public EditOperation getEditOperation() {
		return op;
	}

	/**
	 * Returns true if the error is for an attachment.
	 * 
	 * @return true if the error is for an attachment.
	 */
	public boolean isAttachment() {
		// Depends only on the attachment global id; an attachment object id without one does not
		// count.
		if (attachmentGlobalId != null)
			return true;
		return false;
	}

	/**
	 * The parser must sit on START_OBJECT; otherwise null is returned and nothing is consumed.
	 * Reading stops at the matching END_OBJECT.
	 */
	public static GeodatabaseEditError fromJson(JsonParser parser)
			throws Exception {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}

		GeodatabaseEditError ret = new GeodatabaseEditError();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			// Moves from the field name to its value.
			parser.nextToken();

			if ("objectId".equals(fieldname)) {
				ret.objectId = parser.getLongValue();
			} else if ("globalId".equals(fieldname)) {
				ret.globalId = parser.getText();
			} else if ("attachmentObjectId".equals(fieldname)) {
				ret.attachmentObjectId = parser.getLongValue();
			} else if ("attachmentGlobalId".equals(fieldname)) {
				ret.attachmentGlobalId = parser.getText();
			} else if ("parentObjectId".equals(fieldname)) {
				ret.objectId = parser.getLongValue();
			} else if ("parentGlobalId".equals(fieldname)) {
				ret.globalId = parser.getText();
			} else if ("error".equals(fieldname)) {
				ret.error = FeatureEditError.fromJson(parser);
			} else if ("layerId".equals(fieldname)) {
				ret.layerId = parser.getIntValue();
			} else if ("tableName".equals(fieldname)) {
				ret.tableName = parser.getText();
			} else if ("parentTableName".equals(fieldname)) {
				ret.parentTableName = parser.getText();
			} else if ("changeType".equals(fieldname)) {
				ret.op = EditOperation.fromCode(parser.getIntValue());
			} else {
				// Skips nested objects or arrays of unknown fields, so their inner tokens do not
				// end the loop early.
				parser.skipChildren();
			}
		}

		return ret;
	}

	@Override
	public String toString() {
		// Only objectId, globalId and error are printed.
		return "FeatureEditResult [objectId=" + objectId + ", globalId="
				+ globalId + ", error=" + error + "]";
	}
}
