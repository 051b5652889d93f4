/*
 * STAND-IN: the device's AsyncQueryHandler. Not part of the app. Robolectric's own shadow runs the
 * query and the handler's onQueryComplete at once, inside startQuery; on a phone the query runs on
 * a worker thread and its result comes later on the handler's looper. This one posts the query
 * and its result to the handler, so they come after startQuery has returned, as on a phone.
 */
package com.pelvitec.stub.phone;

import android.content.AsyncQueryHandler;
import android.net.Uri;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAsyncQueryHandler;

@Implements(AsyncQueryHandler.class)
public class AsyncQueries extends ShadowAsyncQueryHandler
{
  @RealObject
  private AsyncQueryHandler handler;

  @Implementation
  @Override
  protected void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy)
  {
    handler.post(() -> super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy));
  }
}
