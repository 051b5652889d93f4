/*
 * Maps between MIME types and file extensions. It asks the platform MimeTypeMap first and falls
 * back to a table from a raw properties resource whose keys are extensions and whose values are
 * types. The table is lowercased and held through a SoftReference, so it is rebuilt once the
 * collector clears it. Inputs are lowercased as well, which makes lookups case-insensitive.
 */
package com.pelvitec.Z7.common.util;

import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.Z7Logger;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class MimeTypes {
  /**
   * Holds the lowercased table; it is null until the first successful load.
   */
  private static SoftReference cache = null;

  private MimeTypes()
  {
    throw new RuntimeException("MIMETypeMap not instantiable");
  }

  private static Properties loadMimeProperties() {
    Properties prop = null;

    try
    {
      if (cache != null)
      {
        prop = (Properties)cache.get();

        if (prop != null) {
          return prop;
        }
      }

      // Loading into a separate table means a failed read leaves the cache as it was and the
      // method returns null.
      Properties loaded = new Properties();

      loaded.load(Z7App.getInstance().getResources().openRawResource(R.raw.mimetypes));

      Enumeration keys = loaded.propertyNames();
      prop = new Properties();

      while (keys.hasMoreElements())
      {
        String key = (String)keys.nextElement();

        prop.setProperty(key.toLowerCase(), loaded.getProperty(key).toLowerCase());
      }

      cache = new SoftReference(prop);
    }
    catch (Resources.NotFoundException e)
    {
      if (Z7Logger.isLoggable(Level.WARNING))
        Z7Logger.logThrown(Level.WARNING, "MIMETypeMap", "Mime type resource not found", e);
    }
    catch (IOException e)
    {
    	 if (Z7Logger.isLoggable(Level.WARNING))
    	        Z7Logger.logThrown(Level.WARNING, "MIMETypeMap", "Failed to read mime type resource", e);
    }

    return prop;
  }

  public static String getExtension(String mimeType)
  {
    if (mimeType == null)
    {
      return "";
    }

    mimeType = mimeType.toLowerCase();

    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

    if (TextUtils.isEmpty(ext))
    {
      Properties loaded = loadMimeProperties();
      Iterator possibleExt = loaded.keySet().iterator();

      while (possibleExt.hasNext())
      {
        String key = (String)possibleExt.next();

        // Reverse lookup over the table's values. When several extensions map to one type,
        // whichever key the Properties iteration yields first is returned.
        if (mimeType.equals(loaded.getProperty(key)))
        {
          ext = key;
          break;
        }
      }

    }

    // Callers get an empty string rather than null when neither source knows the type.
    if (TextUtils.isEmpty(ext)) ext = "";

    return ext;
  }

  public static String getMimeType(String ext)
  {
    // ext must be non-null here, and an unknown extension yields an empty string.
    ext = ext.toLowerCase();

    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

    if (TextUtils.isEmpty(type))
    {
      Properties loaded = loadMimeProperties();
      type = loaded.getProperty(ext);
      if (type == null) {
        type = "";
      }
    }
    return type;
  }
}
