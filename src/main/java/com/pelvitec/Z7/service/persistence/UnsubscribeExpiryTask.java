/*
 * Runs 30000 ms after a successful unsubscribe send: if the narrowed row id is still in the
 * store's pendingUnsubscribes, it removes it and reports a timeout failure through feedIdCallback.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.feed.FeedConstants;
import com.pelvitec.collection.ResultCode;

import java.util.TimerTask;

class UnsubscribeExpiryTask
    extends TimerTask
{
  final FeedUnsubscribeCallback owner;
  final Integer id;

  UnsubscribeExpiryTask(FeedUnsubscribeCallback owner, Integer id) {
    this.owner = owner;
    this.id = id;
  }

  @Override
  public void run() {
    if (owner.store.pendingUnsubscribes.contains(id)) {
      owner.store.pendingUnsubscribes.remove(id);
      // Reports the owner's original long itemId, not the narrowed Integer used as the key.
      CallbackDispatcher.getInstance().feedIdCallback(owner.itemId, ResultCode.FAILURE, FeedConstants.ERROR_OPERATION_TIMED_OUT);
    }
  }
}
