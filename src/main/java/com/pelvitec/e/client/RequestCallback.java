/*
 * Lets a caller receive each request before it is executed, so it can abort it later.
 */
package com.pelvitec.e.client;

import com.pelvitec.eas.http.EasAbortable;

public interface RequestCallback
{
    void onRequest(EasAbortable request);
}
