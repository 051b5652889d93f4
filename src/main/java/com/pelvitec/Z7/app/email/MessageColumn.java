package com.pelvitec.Z7.app.email;

/**
 * Column names of stored messages
 * 
 *
 */
public enum MessageColumn {

		/** ID */
		id ("_id"),
		/** Folder ID */
		folderId ("folder_id"),
		/** Subject line */
		subject ("subject"),
		/** Recipients */
		to ("_to"),
		/** Body of the message */
		body ("body"),
		/** Delivery time */
		delivered ("delivery_time"),
		/** CC recipients */
		cc("cc"),
		/** BCC recipients */
		bcc("bcc"),
		/**
		 * The names returned by toString are the stored column names, not the constant names.
		 */
		originalMessageAction("org_action"),
		originalMessageId("org_id"),
		hasAttachments("has_attachments"),
		importance("importance");
		
		private MessageColumn(String name) {
			this.value = name;
		}
		
		private final String value;
		
		/**
		 * Returns the column name, so constants can be concatenated straight into queries.
		 */
		public String toString() {
			return this.value;
		}
		
	}
