/*
 * Asks for the OWA address, with Next handled by OwaUrlClickListener. When event 99 reports result
 * 4, it opens ProvLogin in OWA mode with the same extras plus the provider and owaUrl, then closes
 * the progress screen, request 201.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Button;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class ProvOWA extends ProvBaseActivity {
	
	// STATE
	String owaUrl;

	/**
	 * @category LIFECYCLE
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prov_owa);
		Button nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setOnClickListener(new OwaUrlClickListener(this));
	}

	/**
	 * @category LIFECYCLE
	 */
	@Override
	protected void handleAccountResult(Message msg) {
		Bundle b = msg.getData();
		int result = b.getInt("result");
		if (result == 4) {
			// Only event 99 counts here; result 4 from any other event is ignored.
			if (msg.what != 99)
				return;
			
			Intent intent = new Intent(this, ProvLogin.class);
			intent.putExtras(getIntent());
			intent.putExtra("provider", getIntent().getIntExtra("provider", 0));
			intent.putExtra("url", owaUrl);
			intent.putExtra("owa", true);
			startActivityForResult(intent, 102);
			finishActivity(201);
		} else {
			// Failures are only logged, so this page stays open for another try.
			int id = b.getInt("id");
			if (Z7Logger.isLoggable(Level.FINEST))
				Z7Logger.log(Level.FINEST, "ProvOWA", "Failed status id :" + id);
		}
	}
}
