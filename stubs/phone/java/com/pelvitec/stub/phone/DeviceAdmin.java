/*
 * STAND-IN: the device's screens to activate a device administrator ("Activate", "Cancel") and to
 * set a new device password ("OK", "Cancel"), and the account types of the app's authenticators.
 * Not part of the app.
 */
package com.pelvitec.stub.phone;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

public class DeviceAdmin extends Activity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    LinearLayout screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    if (DevicePolicyManager.ACTION_SET_NEW_PASSWORD.equals(getIntent().getAction()))
    {
      setNewPassword(screen);
    }
    else
    {
      activate(screen);
    }
    Button cancel = new Button(this);
    cancel.setText("Cancel");
    cancel.setOnClickListener(v ->
    {
      setResult(RESULT_CANCELED);
      finish();
    });
    screen.addView(cancel);
    setContentView(screen);
    // the result goes back to the start the app made, which named no component
    setIntent(new Intent(getIntent()).setComponent(null));
  }

  /** The system's screen to activate a device administrator. */
  private void activate(LinearLayout screen)
  {
    final ComponentName admin = getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
    TextView text = new TextView(this);
    text.setText("Activate device administrator? " + admin.getClassName());
    screen.addView(text);
    Button activate = new Button(this);
    activate.setText("Activate");
    activate.setOnClickListener(v ->
    {
      shadowOf((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
      setResult(RESULT_OK);
      finish();
    });
    screen.addView(activate);
  }

  /**
   * The system's screen to set a new device password: a password that the administrators' quality
   * and minimum length allow is taken, and the device's password then meets them.
   */
  private void setNewPassword(LinearLayout screen)
  {
    final DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
    final int quality = dpm.getPasswordQuality(null);
    final int length = Math.max(dpm.getPasswordMinimumLength(null), quality > DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED ? 1 : 0);
    final TextView text = new TextView(this);
    text.setText("Set a new device password");
    screen.addView(text);
    final EditText password = new EditText(this);
    password.setId(android.R.id.edit);
    screen.addView(password);
    Button ok = new Button(this);
    ok.setText("OK");
    ok.setOnClickListener(v ->
    {
      String typed = password.getText().toString();
      if (typed.length() < length || (quality >= DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC
          && !(typed.matches(".*[0-9].*") && typed.matches(".*[A-Za-z].*"))))
      {
        text.setText("The password must have at least " + length + " characters"
            + (quality >= DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC ? ", letters and digits" : ""));
        return;
      }
      shadowOf(dpm).setActivePasswordSufficient(true);
      setResult(RESULT_OK);
      finish();
    });
    screen.addView(ok);
  }

  /** Registers the authenticators' account types, as at install; only flows that need it call it (it makes calendar and contacts sync for all accounts). */
  public static void registerAuthenticators(Context app)
  {
    try
    {
      PackageManager pm = app.getPackageManager();
      for (ResolveInfo info : pm.queryIntentServices(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
          .setPackage(app.getPackageName()), PackageManager.GET_META_DATA))
      {
        XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME);
        while (xml != null && xml.next() != XmlResourceParser.END_DOCUMENT)
        {
          String type = xml.getEventType() == XmlResourceParser.START_TAG
              ? xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType") : null;
          if (type != null)
          {
            shadowOf(AccountManager.get(app)).addAuthenticator(type);
          }
        }
      }
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }
}
