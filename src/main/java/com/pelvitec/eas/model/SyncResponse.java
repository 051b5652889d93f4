/*
 * Pairs a sync key with a SyncContent and a SyncResponses change list. The no-argument constructor
 * supplies a new SyncContent, and changes always starts as a fresh SyncResponses.
 */
package com.pelvitec.eas.model;

public class SyncResponse extends SyncKeyHolder{

	private SyncResponses changes = new SyncResponses();
	private SyncContent content;

	public SyncResponse(SyncContent content) {
		this.content = content;
	}

	public SyncResponse() {
		this(new SyncContent());
	}

	public SyncContent getContent() {
		return content;
	}

	public SyncResponses getChanges() {
		return changes;
	}

	public String getSummary(){
		// Calls getContent().getCollectionId(), so a null content passed to the first constructor
		// throws here.
		return "SyncKey: " + getKey()+"; collectionId: "+ getContent().getCollectionId();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(256);

		result.append("===============START EasSyncResponse Content    ===============\n");
		// Content is written before changes, so the change list always follows the content in the
		// output.
		result.append(content.toString()).append(changes.toString());
		result.append("===============EasSyncResponse Content END      ===============\n");

		return result.toString();
	}
}
