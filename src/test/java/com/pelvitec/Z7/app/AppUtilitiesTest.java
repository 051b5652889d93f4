package com.pelvitec.Z7.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import com.pelvitec.Z7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * About and help from the home menu: the about page has every placeholder of its template filled,
 * and the help link has its query filled in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilitiesTest {

  @Test
  public void aboutPageAndHelpLinkAreFilledIn() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Dialog about = AppUtilities.createAboutDialog(activity);
    about.show();
    String page = shadowOf((WebView) about.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data;
    assertTrue(page, page.contains(activity.getString(R.string.version_name)));
    assertFalse(page, page.matches("(?s).*@[a-z_]+@.*"));

    String help = AppUtilities.getHelpUrl(activity);
    assertTrue(help, help.contains("/help?b=") && help.contains("&p=Android&m="));
    assertFalse(help, help.contains("{"));
  }
}
