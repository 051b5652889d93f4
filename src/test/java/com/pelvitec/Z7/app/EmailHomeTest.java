package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.email.EmailHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailHomeTest {

  @Test
  public void homeTabShowsTheAccountListAndAddAccountWithNoAccountYet() throws Exception {
    BoundZ7Service.start();
    EmailHomeActivity home = Robolectric.buildActivity(EmailHomeActivity.class).setup().get();
    BoundZ7Service.idle();

    ListView accounts = (ListView) home.findViewById(R.id.provider_list);
    assertEquals(0, accounts.getCount());
    assertEquals(View.VISIBLE, home.findViewById(R.id.addAccount).getVisibility());
  }
}
