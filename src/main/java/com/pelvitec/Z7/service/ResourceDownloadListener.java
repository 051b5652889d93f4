/*
 * Turns resource download outcomes into broadcasts. Success and failure both go through
 * broadcastResource, which sends a RESOURCE_DOWNLOADED intent through CallbackDispatcher. The
 * intent carries the resource id and a stored flag that is true on ready and false on failure.
 */
package com.pelvitec.Z7.service;

import android.content.Intent;

import com.pelvitec.contacts.ResourceListener;
import com.pelvitec.Z7.common.resources.Z7ResourceId;

class ResourceDownloadListener
  implements ResourceListener
{
  final CallbackDispatcher service;

  ResourceDownloadListener(CallbackDispatcher service)
  {
    this.service = service;
  }

  @Override
  public void onResourceReady(Z7ResourceId id)
  {
    broadcastResource(id, true);
  }

  @Override
  public void onResourceFailed(Z7ResourceId id)
  {
    broadcastResource(id, false);
  }

  private void broadcastResource(Z7ResourceId id, boolean stored)
  {
    Intent intent = new Intent("com.pelvitec.Z7.RESOURCE_DOWNLOADED");

    intent.putExtra("resource_id", id);
    intent.putExtra("resource_stored", stored);

    CallbackDispatcher.broadcastEvent(intent);
  }
}
