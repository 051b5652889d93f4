package com.pelvitec.Z7;

import android.app.Activity;
import android.app.Application;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Inflates every layout of R.layout, so a layout that names a missing resource, attribute or view
 * class fails the build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsInflateTest
{
  @Test
  public void everyLayoutInflates() throws Exception
  {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    LayoutInflater inflater = LayoutInflater.from(activity);
    for (Field field : R.layout.class.getFields())
    {
      // ContactListView casts its context to ContactListActivity, its only host.
      if (field.getName().equals("im_contact_list_view"))
      {
        continue;
      }
      try
      {
        inflater.inflate(field.getInt(null), new FrameLayout(activity), false);
      }
      catch (InflateException e)
      {
        throw new AssertionError("layout " + field.getName() + " does not inflate", e);
      }
    }
  }
}
