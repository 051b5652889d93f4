/*
 * Contract for one typed setting: its key, reading and writing that key, parsing a text value and
 * a default taken from resources, which PreferenceResolver checks in turn.
 */
package com.pelvitec.Z7.common.preference;

import android.content.res.Resources;

import com.pelvitec.Z7.logging.PrefsEditor;
import com.pelvitec.Z7.logging.Prefs;

/**
 * Encapsulates settings configuration.
 */
public interface Setting {
    Object read(Prefs prefs, Object defValue);

    String getKey();

    void write(PrefsEditor editor, Object value);

    Object getDefault(Resources resources);

    Object parse(String value);
}
