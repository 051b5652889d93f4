/*
 * Account creator used by FeedService.createFeedAccount. It fills the feed credentials with random
 * values. After the base class handles completion, it reports the outcome to the feed callback as
 * a failure with an error address.
 */
package com.pelvitec.Z7.service.feed;

import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.contacts.AccountCreator;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;

import java.util.List;
import java.util.UUID;

class FeedAccountCreator extends AccountCreator {

	final FeedService feedService;

	FeedAccountCreator(FeedService feedService, TaskScheduler serviceHandler,
			List connTypes, String name, IntArrayMap credentials) {
		super(serviceHandler, connTypes, name, credentials);
		this.feedService = feedService;
	}

	/**
	 * Passes errorInfo on unchanged, so a null from the caller reaches feedCallback as null.
	 */
	@Override
	public void markDone(Address errorInfo) {
		super.markDone(errorInfo);

		CallbackDispatcher.getInstance().feedCallback(ResultCode.FAIL, errorInfo);
	}

	@Override
	public void markFinished(Address errorInfo) {
		super.markFinished(errorInfo);

		// A null error is replaced so listeners of this path always receive an address.
		if (errorInfo == null) {
			errorInfo = FeedConstants.ERROR_PROGRAM;
		}

		CallbackDispatcher.getInstance().feedCallback(ResultCode.FAIL, errorInfo);
	}

	@Override
	public void addCredentials(IntArrayMap credentials) {

		// Each call draws fresh random UUIDs. Key 20 becomes ANFeedUser_ followed by a UUID
		// string, and key 15 gets a separate UUID string.
		credentials.put(20, "ANFeedUser_"
				+ UUID.randomUUID());
		credentials.put(15, "" + UUID.randomUUID());

	} // addCredentials
}
