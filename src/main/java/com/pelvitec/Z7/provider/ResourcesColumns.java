/*
 * Column names for the resources table. They are shared by ResourceStore's projection and
 * selection and by Z7ResourceId's cursor reads and ContentValues, so renaming one changes all of
 * these.
 */
package com.pelvitec.Z7.provider;

import android.provider.BaseColumns;

public interface ResourcesColumns extends BaseColumns {

    public static final String RESOURCE_UID = "resource_uid";
    public static final String RESOURCE_BASE_ID = "resource_base_id";
    public static final String CONTENT_TYPE = "content_type";
    public static final String PROVISIONING_ID = "provisioning_id";
    public static final String LOCALE = "locale";
    public static final String TIMESTAMP = "timestamp";
}
