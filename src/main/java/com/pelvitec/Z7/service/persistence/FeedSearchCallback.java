/*
 * Reports the result of sending a feed search to CallbackDispatcher. A timeout or nack reports
 * FAILURE with a timed-out or feed-problem code and id 0, while a successful send is only logged.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.feed.FeedConstants;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;

import java.util.logging.Level;

class FeedSearchCallback
    implements ResponseListener
{

  final FeedDataStore store;

  FeedSearchCallback(FeedDataStore store) {
    this.store = store;
  }

  @Override
  public void onTimeout(TransportAddress address, Object message) {
    if (Z7Logger.isLoggable(Level.SEVERE)) {
      Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed]  Search -> Send Timed Out");
    }
    // A timeout is reported with ERROR_OPERATION_TIMED_OUT, which keeps it apart from a nack.
    CallbackDispatcher.getInstance().feedCallbackWithId(ResultCode.FAILURE, FeedConstants.ERROR_OPERATION_TIMED_OUT, 0);
  }

  @Override
  public void onSuccess(TransportAddress address, Object message) {
    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, "Z7ClientFeedSyncDataStore", "[Feed] Search -> Send Suceeded ");
    }

  }

  @Override
  public void onNack(TransportAddress address, Object message, byte errorCode) {
    if (Z7Logger.isLoggable(Level.SEVERE)) {
      Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed]  Search -> Send Failed - " + errorCode);
    }

    // The nack errorCode is only logged; every nack is reported with the same ERROR_FEED_PROBLEM
    // code.
    CallbackDispatcher.getInstance().feedCallbackWithId(ResultCode.FAILURE, FeedConstants.ERROR_FEED_PROBLEM, 0);
  }
}
