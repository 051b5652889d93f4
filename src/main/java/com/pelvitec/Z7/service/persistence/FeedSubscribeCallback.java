/*
 * Handles the send result of a feed subscribe request for one subscription id. A nack or timeout
 * reports failure through feedUrlCallback at once. A successful send adds the id to the store's
 * pendingSubscribes and starts a 30000 ms SubscribeExpiryTask, which reports a timeout if the id
 * is still pending when it fires. Removing the id from pendingSubscribes before then stops that
 * report.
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

class FeedSubscribeCallback
    implements ResponseListener
{
  final FeedDataStore store;
  /**
   * Key shared with the store's pendingSubscribes and SubscribeExpiryTask, and passed back in each
   * callback.
   */
  final String subscriptionId;

  public FeedSubscribeCallback(FeedDataStore store, String subscriptionId) {
    this.store = store;
    this.subscriptionId = subscriptionId;
  }

  @Override
  public void onNack(TransportAddress address, Object message, byte errorCode) {
    if (Z7Logger.isLoggable(Level.SEVERE)) {
      Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed]  Subscribe -> Send Failed - " + errorCode);
    }

    CallbackDispatcher.getInstance().feedUrlCallback(subscriptionId, ResultCode.FAILURE, FeedConstants.ERROR_FEED_PROBLEM);
  }

  @Override
  public void onSuccess(TransportAddress address, Object message) {
    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, "Z7ClientFeedSyncDataStore", "[Feed]  Subscribe -> Send Succeeded ");
    }
    // Added before the timer starts; each success creates a new Timer, and with it a background
    // thread, for a single task.
    store.pendingSubscribes.add(subscriptionId);
    // Need to start a timer for 30 seconds
    new Timer().schedule(new SubscribeExpiryTask(this), 30000);
  }

  @Override
  public void onTimeout(TransportAddress address, Object message) {
    if (Z7Logger.isLoggable(Level.SEVERE)) {
      Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed]  Subscribe -> Send Timed Out ");
    }
    CallbackDispatcher.getInstance().feedUrlCallback(subscriptionId, ResultCode.FAILURE, FeedConstants.ERROR_OPERATION_TIMED_OUT);
  }
}
