/*
 * Shows a subscription renewal disclaimer in a WebView and ends right away if the subscription is
 * already active. A local disclaimer file is used when it exists and is non-empty; otherwise a
 * remote URL gets a QueryBuilder query. The accept button starts disabled and is enabled either
 * from saved state or when request 203 returns. A non-cancelable spinner is shown before the page
 * loads, and dismissProgressDialog is there to take it down.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.SubscriptionStatus;

import java.io.File;
import java.util.logging.Level;

/**
 * Displays a disclaimer web page.
 */
public class ProvWebDisclaimer extends ProvBaseScreen {
	
    Button acceptButton;
	private ProgressDialog progressDialog;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Z7Logger.isLoggable(Level.FINE)) 
			Z7Logger.log(Level.FINE, "ProvWebDisclaimer", "onCreate()");
		if (SubscriptionStatus.isActive(this)) {
			finish();
		} else {
            setContentView(R.layout.prov_disclaimer_web);
			setTitleBar(getString(R.string.subscription_renewal_disclaimer_title), null, 2);
			
			loadDisclaimerPage();
			acceptButton = ((Button)findViewById(R.id.accept_button));
			acceptButton.setOnClickListener(new DisclaimerAcceptListener(this));
			boolean isAcceptButtonAvailable = false;
			// After a rotation or other recreation, the saved flag restores the accept button's
			// state. A fresh start keeps it disabled.
			if (savedInstanceState != null)
				isAcceptButtonAvailable = savedInstanceState.getBoolean("IsAcceptButtonAvailable");

			acceptButton.setEnabled(isAcceptButtonAvailable);
	        ((Button)findViewById(R.id.decline_button)).setOnClickListener(new DisclaimerDeclineListener(this));
            ((CheckBox)findViewById(R.id.accept_checkbox)).setOnCheckedChangeListener(new DisclaimerCheckListener(this));
		}
	}

	private void loadDisclaimerPage() {
		String pageUrl;
		File f = new File(getString(R.string.client_android_on_device_subscription_renewal_disclaimer_file));
		// An empty or missing local file falls back to the remote disclaimer URL.
		if (f.exists() && f.length() > 0) {
			Uri disclaimerFileUri = Uri.fromFile(f);
			pageUrl = disclaimerFileUri.toString();
		} else {
			pageUrl = getString(R.string.client_on_device_subscription_renewal_disclaimer_url);
			if (pageUrl == null) {
				SubscriptionStatus.setPending(true);
				finish();
			}

			String encodedData = QueryBuilder.buildDisclaimerQuery(this);
			pageUrl = pageUrl + "?" + encodedData;
		}
		final WebView webView = (WebView) findViewById(R.id.web_view);

		webView.setWebViewClient(new WebViewClient ());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.setWebViewClient(new DisclaimerWebClient(this));

		try {
			if (Z7Logger.isLoggable(Level.INFO))
				Z7Logger.log(Level.INFO, "ProvWebDisclaimer", "loadUrl " + pageUrl);
			// The spinner is shown before loading and cannot be cancelled. Key presses go to
			// DisclaimerKeyListener.
			showProgressDialog();
			webView.loadUrl(pageUrl);
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.logThrown(Level.SEVERE, "ProvWebDisclaimer", "webView.loadUrl Exception, " + pageUrl, e);
		}
	}

	protected void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.prov_one_moment));
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DisclaimerKeyListener(this));
        progressDialog.show();
    }
	
	protected void dismissProgressDialog() {
		// Dismissal is skipped when the dialog was never shown, is already gone, or the activity
		// is finishing.
		if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
			progressDialog.dismiss();				
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The enabled state is read from the live button so that a recreated activity can restore
		// it in onCreate.
		acceptButton = ((Button)findViewById(R.id.accept_button));
		boolean isAcceptButtonAvailable = acceptButton.isEnabled();
		outState.putBoolean("IsAcceptButtonAvailable", isAcceptButtonAvailable);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (Z7Logger.isLoggable(Level.FINE)) 
        	Z7Logger.log(Level.FINE, "ProvWebDisclaimer", "onActivityResult()");
		// Results for other request codes are ignored and leave the button as it was.
		if (requestCode == 203) {
			acceptButton.setEnabled(true);
		}
	}
}
