/*
 * Handles the send result of a feed unsubscribe request for one feed row. A nack or timeout
 * reports failure through feedIdCallback at once. A successful send adds the row id to the store's
 * pendingUnsubscribes and starts a 30000 ms UnsubscribeExpiryTask that reports a timeout if the id
 * is still pending then. Removing the id first stops that report.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.feed.FeedConstants;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;

import java.util.Timer;
import java.util.logging.Level;

class FeedUnsubscribeCallback
    implements ResponseListener
{
  final FeedDataStore store;
  final long itemId;

  public FeedUnsubscribeCallback(FeedDataStore store, long rowId) {
    this.store = store;
    this.itemId = rowId;
  }

  @Override
  public void onNack(TransportAddress address, Object message, byte errorCode) {
    if (Z7Logger.isLoggable(Level.SEVERE)) {
      Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed]  Unsubscribe -> Send Failed - " + errorCode);
    }

    CallbackDispatcher.getInstance().feedIdCallback(itemId, ResultCode.FAILURE, FeedConstants.ERROR_FEED_PROBLEM);

  }

  @Override
  public void onSuccess(TransportAddress address, Object message) {
    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, "Z7ClientFeedSyncDataStore", "[Feed]  Unsubscribe -> Send Succeeded ");
    }

    // The long id is narrowed to int and boxed, so pendingUnsubscribes holds Integer keys; for
    // example 42L becomes Integer 42, and a Long 42 would not match it.
    final Integer rowId = (int) itemId;
    store.pendingUnsubscribes.add(rowId);

    // The same Integer is handed to the expiry task so its contains and remove calls look up the
    // key added here.
    new Timer().schedule(new UnsubscribeExpiryTask(this, rowId), 30000);
  }

  @Override
  public void onTimeout(TransportAddress address, Object message) {
    if (Z7Logger.isLoggable(Level.SEVERE)) {
      Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed]  Unsubscribe -> Send Timed Out ");
    }

    CallbackDispatcher.getInstance().feedIdCallback(itemId, ResultCode.FAILURE, FeedConstants.ERROR_OPERATION_TIMED_OUT);
  }
}
