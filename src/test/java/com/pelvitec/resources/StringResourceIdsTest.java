package com.pelvitec.resources;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.app.Application;
import com.pelvitec.Z7.R;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringResourceIdsTest
{
  @Test
  public void everyIdIsTheOneTheResourceTableGives() throws Exception
  {
    Context context = RuntimeEnvironment.getApplication();
    for (Field field : StringResourceIds.class.getFields())
    {
      int id = field.getInt(null);
      assertEquals(field.getName(), R.string.class.getField(field.getName()).getInt(null), id);
      assertEquals(field.getName(), context.getResources().getResourceEntryName(id));
    }
    assertEquals(context.getString(R.string.general_product_name),
        context.getString(StringResourceIds.general_product_name));
  }
}
