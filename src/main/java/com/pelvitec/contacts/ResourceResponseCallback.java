/*
 * Task listener bound to one request's id list. When the task ends with a non-success code, it
 * tells the owning handler to report each of those ids as failed. On success it does nothing,
 * leaving per-entry reports to the response handlers.
 */
package com.pelvitec.contacts;

import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.Z7.common.resources.Z7ResourceId;

import java.util.Iterator;
import java.util.List;

class ResourceResponseCallback implements TaskListener {
	final ResourceContentHandler owner;
	List resources;
	
	public ResourceResponseCallback(ResourceContentHandler handler, List resources) {
		this.owner = handler;
		this.resources = resources;
	}
	
	@Override
	public void onResult(Task task, ResultCode rc) {
		// Only a failure result reaches the loop. A success result code produces no notification
		// here.
		if (!ResultCode.isSuccess(rc)) {
			for (Iterator iterator = resources.iterator(); iterator.hasNext();) {
				Z7ResourceId resId = (Z7ResourceId) iterator.next();
				owner.notifyResourceFailed(resId);
			}
		}
	}
}
