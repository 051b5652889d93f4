/*
 * Static registry mapping int ids to settings providers. Registering an id again replaces the
 * earlier provider, and looking up an unknown id returns null.
 */
package com.pelvitec.Z7.service.persistence;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry for sync item providers
 *
 */
public class SyncSettingsRegistry {

    private static Map providers = new HashMap();

    public static final SyncSettingsProvider getProvider(int folderId) {
        return (SyncSettingsProvider) providers.get(folderId);
    }

    public static final void registerProvider(int contentId, SyncSettingsProvider registrar) {
        providers.put(contentId, registrar);
    }
}
