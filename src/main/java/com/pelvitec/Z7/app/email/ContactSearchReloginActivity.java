/*
 * Builds the relogin screen from intent extras: the user name, a description naming the account, a
 * password field and an optional save-password box. The next button passes the password view,
 * account id, query flag and checkbox to ReloginClickListener.
 */
package com.pelvitec.Z7.app.email;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7AppBaseActivity;

// Asks the password for relogin and when done relogins
public class ContactSearchReloginActivity extends Z7AppBaseActivity {
	
	private int token = 0;
	boolean loginStarted = false;
	Handler handler5 = new ReloginHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_relogin);
		
		this.appLockEnabled = true;
		
		// Missing token or account_id extras default to -1.
		token = getIntent().getIntExtra("token", -1);
		int account_id = getIntent().getIntExtra("account_id", -1);
		boolean query_pw = getIntent().getBooleanExtra("query_pw", false);
		boolean allow_pw = getIntent().getBooleanExtra("allow_pw", false);
		String account_name = getIntent().getStringExtra("user_name");
		int account_icon = getIntent().getIntExtra("account_icon", android.R.drawable.ic_menu_info_details);
		
		TextView userName = (TextView) findViewById(R.id.user_name);
		userName.setText(account_name);
		// The user name is shown but disabled, so it cannot be edited.
		userName.setEnabled(false);
		
		String name = getIntent().getStringExtra("account_name");
		// A missing account_name becomes empty, because String.replace throws on a null
		// replacement.
		if (name==null) {
			name = "";
		}
		
		String desc = getString(R.string.contact_search_password_required);
		desc = desc.replace("{0}", name);
		
		TextView tv = (TextView) findViewById(R.id.desc);
		tv.setText(desc);
		
		TextView pwd = (TextView) findViewById(R.id.password);
		pwd.requestFocus();
		
		CheckBox savePwd = (CheckBox) findViewById(R.id.save_pwd);
		// The save-password box appears only when query_pw is set, and it starts checked when
		// allow_pw is set.
		savePwd.setVisibility(query_pw ? View.VISIBLE : View.GONE);
		savePwd.setChecked(allow_pw);
		
		Button b = (Button) findViewById(R.id.next_button);
		b.setOnClickListener(new ReloginClickListener(this, pwd, account_id, query_pw, savePwd));		
	}
		
}
