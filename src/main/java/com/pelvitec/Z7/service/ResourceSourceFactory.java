package com.pelvitec.Z7.service;

import android.content.Context;

import com.pelvitec.Z7.common.preference.PreferenceResolver;
import com.pelvitec.Z7.common.preference.SettingResolver;
import com.pelvitec.Z7.logging.Prefs;

import java.util.Properties;

/*
 *Creates setting resolvers backed by the preferences and the given properties
 */
public class ResourceSourceFactory {
    private final Context context;
    private final Properties properties;

    public ResourceSourceFactory(Context context, Properties properties) {
        this.context = context;
        this.properties = properties;
    }

    public SettingResolver createDefaultSource() {
        return createSource(Prefs.getInstance());
    }

    /*
     * Only preferences source is supported
     */
    private SettingResolver createSource(Prefs prefs) {
        return new PreferenceResolver(prefs, properties, context.getResources());
    }
}
