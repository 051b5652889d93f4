package com.pelvitec.Z7.service.feed;

import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.contacts.TaskListener;
import com.pelvitec.collection.ResultCode;

class UnsubscribeCallback implements TaskListener {
	final FeedService feedService;

	final long channelId;

	UnsubscribeCallback(FeedService feedService, long channelId) {
		this.feedService = feedService;
		this.channelId = channelId;
	}

	/**
	 * Failures are reported against the channel id captured when the task was built.
	 */
	@Override
	public void onResult(Task task, ResultCode resultCode) {
		if (ResultCode.isError(resultCode)) {
			CallbackDispatcher
					.getInstance()
					.feedIdCallback(
							channelId,
							resultCode,
							task.getAddressProperty(10009));
		}

	} // end of onResult()
}
