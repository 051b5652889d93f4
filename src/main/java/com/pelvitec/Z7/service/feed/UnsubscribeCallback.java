/*
 * Listener for unsubscribe tasks that keeps the channel id given to FeedService.unsubscribe. On an
 * error result it reports that id through feedIdCallback, together with the result code and the
 * Address read from task property 10009. Success produces no callback here.
 */
package com.pelvitec.Z7.service.feed;

import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.contacts.TaskListener;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.collection.Address;

class UnsubscribeCallback implements TaskListener {
	final FeedService feedService;

	final long channelId;

	UnsubscribeCallback(FeedService feedService, long channelId) {
		this.feedService = feedService;
		this.channelId = channelId;
	}

	@Override
	public void onResult(Task task, ResultCode resultCode) {
		if (ResultCode.isError(resultCode)) {
			CallbackDispatcher
					.getInstance()
					.feedIdCallback(
							channelId,
							resultCode,
							(Address) task.getProperty(10009));
		}

	} // end of onResult()
}
