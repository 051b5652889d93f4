/*
 * Listener for search tasks that reports failures only. It passes on the error address stored in
 * task property 10009, with zero items; successful results trigger nothing here.
 */
package com.pelvitec.Z7.service.feed;

import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.contacts.TaskListener;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.collection.Address;

class SearchCallback implements TaskListener {
	final FeedService feedService;

	SearchCallback(FeedService feedService) {
		this.feedService = feedService;
	}

	@Override
	public void onResult(Task task, ResultCode resultCode) {
		if (ResultCode.isError(resultCode)) {
			// The cast requires property 10009 to hold an Address or null.
			CallbackDispatcher.getInstance().feedCallbackWithId(resultCode,
					(Address) task.getProperty(10009), 
					0/*noOfItems*/);
		}

	}
}
