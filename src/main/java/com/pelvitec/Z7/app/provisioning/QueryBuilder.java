package com.pelvitec.Z7.app.provisioning;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pelvitec.Z7.logging.UnsharedCommon;

import java.util.Locale;

/**
 * Query strings of the subscription web pages: who asks (phone number, client version,
 * language), URL-encoded.
 */
class QueryBuilder {

    static String buildDisclaimerQuery(Context context) {
        return build(context, false);
    }

    static String buildSubscriptionQuery(Context context) {
        return build(context, true);
    }

    private static String build(Context context, boolean withMsisdn) {
        Uri.Builder b = new Uri.Builder();
        if (withMsisdn) {
            b.appendQueryParameter("msisdn", UnsharedCommon.getDefaultPrefs().getString("msisdn", ""));
        }
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the version stays empty
        }
        b.appendQueryParameter("version", version);
        b.appendQueryParameter("lang", Locale.getDefault().getLanguage());
        return b.build().getEncodedQuery();
    }
}
