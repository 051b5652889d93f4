/*
 * Shows the work-account choice screen with the sign-in, owa and next buttons all sharing one
 * WeClickListener.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelvitec.Z7.R;

public class ProvWE extends ProvBaseScreen {
	
	protected View.OnClickListener clickListener = new WeClickListener(this);
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		
		// Only the presence of "owa_only" matters, not its value. The tablet flag is always false
		// here.
		configureViews(false, i.hasExtra("owa_only"));
		
	}

	void configureViews(boolean is_tablet, boolean owa_only) {
		
		// The select layout is used for owa_only. Its sign-in button, if the layout has one, is
		// hidden but still gets the listener below. The owa button takes initial focus.
		setContentView(is_tablet || owa_only ? R.layout.prov_work_select : R.layout.prov_work);
		
		if(owa_only)
		{
	        Button b = ((Button)findViewById(R.id.sign_in));
	        if(b != null)
	            b.setVisibility(View.GONE);
		}
        Button b = ((Button)findViewById(R.id.sign_in));
        if(b != null)
            b.setOnClickListener(clickListener);
        
        b = ((Button)findViewById(R.id.owa));
        
        if(b != null)
        {
            b.setOnClickListener(clickListener);
            b.requestFocus();
        }
        
        b = ((Button)findViewById(R.id.next_button));
        if(b != null)
            b.setOnClickListener(clickListener);
		
	}

}
