/*
 * STAND-IN: the device's AsyncQueryHandler. Not part of the app. Robolectric's shadow completes a
 * query inside startQuery; this one posts it, so the result comes after startQuery returns, as on a phone.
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
