/*
 * Listener set on prune tasks by FeedService; its onResult takes no action, so prune outcomes
 * produce no feed callback.
 */
package com.pelvitec.Z7.service.feed;

import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.contacts.TaskListener;
import com.pelvitec.collection.ResultCode;

class PruneCallback implements TaskListener {

	final FeedService feedService;

	PruneCallback(FeedService feedService) {
		this.feedService = feedService;
	}

	@Override
	public void onResult(Task task, ResultCode resultCode) {
	} // End of onResult()

}
