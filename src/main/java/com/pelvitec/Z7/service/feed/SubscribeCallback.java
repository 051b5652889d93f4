/*
 * Listener for subscribe tasks that remembers the requested URL. A failure is then reported
 * through feedUrlCallback with that URL, the result code and the error address from task property
 * 10009. Success produces no callback here.
 */
package com.pelvitec.Z7.service.feed;

import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.contacts.TaskListener;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.collection.Address;

class SubscribeCallback implements TaskListener {
	final FeedService feedService;

	final String channelName;

	SubscribeCallback(FeedService feedService, String channelName) {
		this.feedService = feedService;
		this.channelName = channelName;
	}

	@Override
	public void onResult(Task task, ResultCode resultCode) {
		if (ResultCode.isError(resultCode)) {
			CallbackDispatcher.getInstance().feedUrlCallback(channelName,
					resultCode,
					(Address) task.getProperty(10009));
		}
	}
}
