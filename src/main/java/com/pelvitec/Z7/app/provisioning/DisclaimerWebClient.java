package com.pelvitec.Z7.app.provisioning;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Removes the spinner once the disclaimer page has loaded.
 */
class DisclaimerWebClient extends WebViewClient {
    final ProvWebDisclaimer activity;

    DisclaimerWebClient(ProvWebDisclaimer activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.dismissProgressDialog();
    }
}
