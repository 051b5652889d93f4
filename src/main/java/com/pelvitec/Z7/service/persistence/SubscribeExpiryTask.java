/*
 * Runs 30000 ms after a successful subscribe send: if the subscription id is still in the store's
 * pendingSubscribes, it removes it and reports a timeout failure through feedUrlCallback.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.feed.FeedConstants;
import com.pelvitec.collection.ResultCode;

import java.util.TimerTask;

class SubscribeExpiryTask
    extends TimerTask
{
  final FeedSubscribeCallback owner;

  SubscribeExpiryTask(FeedSubscribeCallback owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    if (owner.store.pendingSubscribes.contains(owner.subscriptionId)) {
      owner.store.pendingSubscribes.remove(owner.subscriptionId);
      CallbackDispatcher.getInstance().feedUrlCallback(owner.subscriptionId, ResultCode.FAILURE, FeedConstants.ERROR_OPERATION_TIMED_OUT);
    }
  }
}
