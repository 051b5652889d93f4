package com.pelvitec.Z7.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.common.util.TripleDesCipher;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.util.WhereBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Content provider giving access to the client database.
 */
public final class Z7ContentProvider extends ContentProvider {

    /**
     * When true, query and queryContacts log the SQL they build at error level, and case 1004 also
     * logs the raw selection and sort order. It is public and static, so setting it affects every
     * instance.
     */
    public static boolean debugLogging = false; /* Set to true to log queries */

    /**
     * Shared by all instances. The static block and every constructor call add patterns to it, and
     * each CRUD method dispatches on the code it returns. An unmatched URI yields
     * UriMatcher.NO_MATCH (-1), which reaches the default branches.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // Search Suggestions static variables and methods
    private static final String SUGGESTION_ID = "_id";

    private static final String SUGGESTION_TITLE = "suggest_text_1";

    private static final String SUGGESTION_DESCRIPTION = "suggest_text_2";

    private static final String SUGGESTION_ICON = "suggest_icon_1";

    private static final String SUGGESTION_INTENT_DATA = "suggest_intent_data";

    /**
     * Column order of every row built by suggestionRow: id, subject as title, sender as
     * description, icon resource id, and the id again as intent data. The names are the search
     * framework's suggestion column names.
     */
    private static final String[] suggestColumns = new String[] { SUGGESTION_ID, SUGGESTION_TITLE,
            SUGGESTION_DESCRIPTION, SUGGESTION_ICON, SUGGESTION_INTENT_DATA };

    // Column projection maps
    private static HashMap emailProjection = new HashMap();

    /**
     * The emails columns plus folder and account columns. It is meant for queries over the
     * emails-folders-accounts join and is used by the unified email query and by search
     * suggestions.
     */
    private static HashMap emailFolderAccountProjection;

    /**
     * Columns of the timescape table alone. It is used when case 1400/1401 reads that table
     * directly.
     */
    private static HashMap timescapeProjection;

    /**
     * emailFolderAccountProjection extended with the timescape columns. It is used for the
     * four-table join behind timescape/emails.
     */
    private static HashMap timescapeEmailProjection;

    /**
     * Folder columns. The extra "count" entry is a correlated subquery rather than a stored
     * column.
     */
    private static HashMap folderProjection;

    /**
     * Account columns. Only _id, account_id, name and modified are table-qualified, so the
     * remaining names must be unique among the tables in the FROM clause.
     */
    private static HashMap accountProjection;

    /**
     * Maps _id to accounts._id and mode and status to presence columns, so any query using it
     * needs both tables in its FROM clause.
     */
    private static HashMap presenceProjection;

    private static HashMap searchProjection;

    private static HashMap attachmentProjection;

    private static HashMap syncProjection;

    private static HashMap serviceInfoProjection;

    private static HashMap settingsProjection;

    private static HashMap pendingProjection;

    private static HashMap notificationProjection;

    private static HashMap fieldMapProjection;

    private static HashMap thirdPartyAppsProjection;

    /**
     * Created in onCreate. Every method gets its readable or writable database from it, so none of
     * them can run before onCreate.
     */
    private ProviderDatabaseHelper dbHelper;

    /**
     * Projection for the IM contacts queries over contacts joined with presence, chats and
     * avatars. Each value carries an AS alias, so the cursor column names come from the alias, not
     * the key.
     */
    private static final HashMap contactsProjection;

    private static final HashMap contactListProjection;

    /**
     * Blocked-list projection. avatars_data is only valid when the FROM clause includes the
     * avatars join, as in cases 35 and 36.
     */
    private static final HashMap blockedListProjection;

    /**
     * Resource columns. query copies this map and adds _data, so the file path column is readable
     * only through that copy.
     */
    private static final HashMap resourcesProjection;

    /**
     * Per-thread flag that applyBatch sets. insert, update and delete read it so they skip their
     * own transaction and queue notifications instead of sending them. Because it is a
     * ThreadLocal, a call on another thread during a batch still runs its own transaction.
     */
    private final ThreadLocal inBatch = new ThreadLocal();

    /**
     * Per-thread list of URIs queued by notifyUri during a batch. It holds no duplicates;
     * applyBatch sends them once the batch is marked successful and then clears the list.
     */
    private final ThreadLocal pendingNotifyUris = new ThreadLocal();

    private TripleDesCipher encryptor;

    static {
        // Projection map keys are the column names callers ask for, and values are the SQL placed
        // in the SELECT; SQLiteQueryBuilder rewrites each requested name through the map.
        // Unqualified values such as "subject" only work while no other joined table has a column
        // of that name.
        emailProjection.put("_id", "emails._id");
        emailProjection.put("folder_id", "emails.folder_id");
        emailProjection.put("bb", "emails.bb");
        emailProjection.put("account_id", "emails.account_id");
        emailProjection.put("_from", "emails._from");
        emailProjection.put("_from_email", "emails._from_email");
        emailProjection.put("mesage_type", "emails.mesage_type");
        emailProjection.put("delivery_time", "emails.delivery_time");
        emailProjection.put("_to", "_to");
        emailProjection.put("cc", "cc");
        emailProjection.put("bcc", "bcc");
        emailProjection.put("subject", "subject");
        emailProjection.put("body", "body");
        emailProjection.put("has_attachments", "has_attachments");
        emailProjection.put("meet_state", "meet_state");
        emailProjection.put("message_content_type", "message_content_type");
        emailProjection.put("org_action", "org_action");
        emailProjection.put("show_action", "show_action");
        emailProjection.put("is_unread", "is_unread");
        emailProjection.put("importance", "emails.importance");
        emailProjection.put("org_id", "org_id");
        emailProjection.put("followup_status", "followup_status");
        emailProjection.put("is_receipt_pending", "is_receipt_pending");
        emailProjection.put("is_omit_receipt", "is_omit_receipt");
        emailProjection.put("missing_body", "missing_body");
        emailProjection.put("reply_to", "reply_to");
        emailProjection.put("modified", "emails.modified");
        emailProjection.put("html_body", "html_body");
        emailProjection.put("missing_html_body", "missing_html_body");
        emailProjection.put("unk_encoding", "unk_encoding");
        // The computed flag collapses any count to 0 or 1. For example, has_attachments 3 gives
        // attachments_ 1, and 0 gives 0.
        emailProjection.put("attachments_",
                "case has_attachments when 0 then 0 else 1 end as attachments_");
        emailProjection.put("pr_userdata_native_email_id", "pr_userdata_native_email_id");

        // Copied so that the folder and account entries added next do not leak into
        // emailProjection, which single-table email queries still use.
        emailFolderAccountProjection = new HashMap(emailProjection);
        emailFolderAccountProjection.put("special_id", "folders.special_id");
        emailFolderAccountProjection.put("name", "folders.name");
        emailFolderAccountProjection.put("name_id", "accounts.name_id");
        // This second put for "name" replaces the folders.name value just set, so "name" resolves
        // to accounts.name in this map and in every map copied from it.
        emailFolderAccountProjection.put("name", "accounts.name");

        // Timescape Projections
        timescapeProjection = new HashMap();
        timescapeProjection.put("from_name", "from_name");
        timescapeProjection.put("from_email", "from_email");
        timescapeProjection.put("pseudo_import_time", "pseudo_import_time");
        timescapeProjection.put("email_id", "email_id");

        // Built from emailFolderAccountProjection and then overlaid with timescapeProjection. Keys
        // present in both maps take the timescape value, though none of the four timescape keys
        // collide with the copied ones.
        timescapeEmailProjection = new HashMap(emailFolderAccountProjection);
        timescapeEmailProjection.putAll(timescapeProjection);

        folderProjection = new HashMap();
        folderProjection.put("_id", "folders._id");
        folderProjection.put("folder_id", "folders.folder_id");
        folderProjection.put("account_id", "folders.account_id");
        folderProjection.put("special_id", "folders.special_id");
        folderProjection.put("name", "folders.name");
        folderProjection.put("kept_in_sync", "folders.kept_in_sync");
        // Counts the emails of each folder row at query time. For example, a folder with _id 4 and
        // account_id 2 counts the emails where folder_id=4 and account_id=2.
        folderProjection.put("count",
                "(select count() from emails where account_id=folders.account_id AND folder_id=folders._id) as count");
        folderProjection.put("created", "folders.created");
        folderProjection.put("modified", "folders.modified");

        accountProjection = new HashMap();
        accountProjection.put("_id", "accounts._id");
        accountProjection.put("account_id", "accounts.account_id");
        accountProjection.put("name", "accounts.name");
        accountProjection.put("allow_pwd_save", "allow_pwd_save");
        accountProjection.put("needs_pwd_save", "needs_pwd_save");
        accountProjection.put("user_name", "user_name");
        accountProjection.put("password", "password");
        accountProjection.put("endpoint", "endpoint");
        accountProjection.put("email", "email");
        accountProjection.put("enterprise", "enterprise");
        accountProjection.put("status", "status");
        accountProjection.put("status2", "status2");
        accountProjection.put("name_id", "name_id");
        accountProjection.put("provision_name", "provision_name");
        accountProjection.put("scope", "scope");
        accountProjection.put("url", "url");
        accountProjection.put("last_sync", "last_sync");
        accountProjection.put("isp_server_id", "isp_server_id");
        accountProjection.put("mode", "mode");
        accountProjection.put("do_certs", "do_certs");
        accountProjection.put("is_expired", "is_expired");
        accountProjection.put("is_exclusive", "is_exclusive");
        accountProjection.put("service_states", "service_states");
        accountProjection.put("im_mode", "im_mode");
        accountProjection.put("im_status", "im_status");
        accountProjection.put("modified", "accounts.modified");
        accountProjection.put("modified", "accounts.modified");

        presenceProjection = new HashMap();
        presenceProjection.put("_id", "accounts._id");
        presenceProjection.put("account_id", "account_id");
        presenceProjection.put("name", "name");
        presenceProjection.put("mode", "presence.mode");
        presenceProjection.put("status", "presence.status");
        presenceProjection.put("name_id", "name_id");
        presenceProjection.put("scope", "scope");
        presenceProjection.put("user_name", "user_name");

        searchProjection = new HashMap();
        searchProjection.put("_id", "_id");
        searchProjection.put("source", "source");
        searchProjection.put("source_id", "source_id");
        searchProjection.put("blob", "blob");
        searchProjection.put("name", "name");
        searchProjection.put("phone", "phone");
        searchProjection.put("email", "email");

        attachmentProjection = new HashMap();
        attachmentProjection.put("_id", "_id");
        attachmentProjection.put("status", "status");
        attachmentProjection.put("pos", "pos");
        attachmentProjection.put("offset", "offset");
        attachmentProjection.put("vnd.android.cursor.item/vnd.seven.attachment",
                "vnd.android.cursor.item/vnd.seven.attachment");
        attachmentProjection.put("uri", "uri");
        attachmentProjection.put("created", "created");
        attachmentProjection.put("email_id", "email_id");
        attachmentProjection.put("bb", "bb");
        attachmentProjection.put("file_name", "file_name");
        attachmentProjection.put("display_name", "display_name");
        attachmentProjection.put("mime_type", "mime_type");
        attachmentProjection.put("modified", "modified");
        attachmentProjection.put("size", "size");
        attachmentProjection.put("est_size", "est_size");
        attachmentProjection.put("content_id", "content_id");
        attachmentProjection.put("can_download", "can_download");
        attachmentProjection.put("remote_location", "remote_location");

        syncProjection = new HashMap();
        syncProjection.put("_id", "_id");
        syncProjection.put("content_id", "content_id");
        syncProjection.put("account_id", "account_id");
        syncProjection.put("change_key", "change_key");
        syncProjection.put("date_type", "date_type");
        syncProjection.put("folder_id", "folder_id");
        syncProjection.put("sync_id", "sync_id");
        syncProjection.put("local_id", "local_id");
        syncProjection.put("extra_folder_id", "extra_folder_id");
        syncProjection.put("local_count", "local_count");
        syncProjection.put("remote_count", "remote_count");
        syncProjection.put("state_flags", "state_flags");
        syncProjection.put("created", "created");
        syncProjection.put("modified", "modified");

        serviceInfoProjection = new HashMap();
        serviceInfoProjection.put("_id", "_id");
        serviceInfoProjection.put("account_id", "account_id");
        serviceInfoProjection.put("content_id", "content_id");
        serviceInfoProjection.put("datastore_count", "datastore_count");

        settingsProjection = new HashMap();
        settingsProjection.put("_id", "_id");
        settingsProjection.put("account_id", "account_id");
        settingsProjection.put("content_id", "content_id");
        settingsProjection.put("context_id", "context_id");
        settingsProjection.put("property", "property");
        settingsProjection.put("type", "type");
        settingsProjection.put("value", "value");
        settingsProjection.put("value2", "value2");
        settingsProjection.put("desc", "desc");
        settingsProjection.put("created", "created");
        settingsProjection.put("modified", "modified");

        pendingProjection = new HashMap();
        pendingProjection.put("_id", "_id");
        pendingProjection.put("account_id", "account_id");
        pendingProjection.put("type", "type");
        pendingProjection.put("folder_id", "folder_id");
        pendingProjection.put("si_id", "si_id");
        pendingProjection.put("si_item", "si_item");
        pendingProjection.put("si_ck", "si_ck");
        pendingProjection.put("created", "created");
        pendingProjection.put("modified", "modified");

        notificationProjection = new HashMap();
        notificationProjection.put("account_id", "account_id");
        notificationProjection.put("date", "date");
        notificationProjection.put("title", "title");
        notificationProjection.put("desc", "desc");
        notificationProjection.put("type", "type");
        notificationProjection.put("m_id", "m_id");
        notificationProjection.put("created", "created");
        notificationProjection.put("modified", "modified");

        fieldMapProjection = new HashMap();
        fieldMapProjection.put("_id", "_id");
        fieldMapProjection.put("account_id", "account_id");
        fieldMapProjection.put("contact_id", "contact_id");
        fieldMapProjection.put("mappings", "mappings");

        thirdPartyAppsProjection = new HashMap();
        thirdPartyAppsProjection.put("_id", "_id");
        thirdPartyAppsProjection.put("package_name", "package_name");
        thirdPartyAppsProjection.put("service_category", "service_category");
        thirdPartyAppsProjection.put("registered_time", "registered_time");

        contactsProjection = new HashMap();
        contactsProjection.put("_id", "contacts._id AS _id");
        // An aggregate column. Combined with the groupBy of "contactList" in case 30, it yields
        // one count per contact list instead of one per contact.
        contactsProjection.put("_count", "COUNT(*) AS _count");
        contactsProjection.put("_id", "contacts._id as _id");
        contactsProjection.put("username", "contacts.username as username");
        contactsProjection.put("nickname", "contacts.nickname as nickname");
        contactsProjection.put("account", "contacts.account as account");
        contactsProjection.put("contactList", "contacts.contactList as contactList");
        contactsProjection.put("fromSubscriptionStatus",
                "contacts.FromSubscriptionStatus as FromSubscriptionStatus");
        contactsProjection.put("toSubscriptionStatus",
                "contacts.ToSubscriptionStatus as ToSubscriptionStatus");
        contactsProjection.put("rejected", "contacts.rejected as rejected");
        contactsProjection.put("unread", "contacts.unread AS unread");
        contactsProjection.put("mode", "presence.mode AS mode");
        contactsProjection.put("status", "presence.status AS status");
        contactsProjection.put("client_type", "presence.client_type AS client_type");
        contactsProjection.put("resource_map", "presence.resource_map AS resource_map");
        contactsProjection.put("contact", "presence.contact AS contact");
        contactsProjection.put("prefromSubscriptionStatus",
                "presence.prefromSubscriptionStatus AS prefromSubscriptionStatus");
        // The request key is "chats_contact" but the cursor column is aliased "chats_contact_id".
        // Callers must request the first name and read the second.
        contactsProjection.put("chats_contact", "chats.contact_id AS chats_contact_id");
        contactsProjection.put("jid_resource", "chats.jid_resource AS jid_resource");
        contactsProjection.put("groupchat", "chats.groupchat AS groupchat");
        contactsProjection.put("last_unread_message", "chats.last_unread_message AS last_unread_message");
        contactsProjection.put("last_message_date", "chats.last_message_date AS last_message_date");
        contactsProjection.put("unsent_composed_message",
                "chats.unsent_composed_message AS unsent_composed_message");
        contactsProjection.put("shortcut", "chats.SHORTCUT AS shortcut");
        contactsProjection.put("avatars_hash", "avatars.hash AS avatars_hash");
        contactsProjection.put("avatars_data", "avatars.data AS avatars_data");

        contactListProjection = new HashMap();
        contactListProjection.put("_id", "contactList._id AS _id");
        contactListProjection.put("_count", "COUNT(*) AS _count");
        contactListProjection.put("name", "name");
        contactListProjection.put("account", "account");

        blockedListProjection = new HashMap();
        blockedListProjection.put("_id", "blockedList._id AS _id");
        blockedListProjection.put("_count", "COUNT(*) AS _count");
        blockedListProjection.put("username", "username");
        blockedListProjection.put("nickname", "nickname");
        blockedListProjection.put("account", "account");
        blockedListProjection.put("avatars_data", "avatars.data AS avatars_data");

        resourcesProjection = new HashMap();
        resourcesProjection.put("resource_uid", "resource_uid");
        resourcesProjection.put("resource_base_id", "resource_base_id");
        resourcesProjection.put("content_type", "content_type");
        resourcesProjection.put("timestamp", "timestamp");
        resourcesProjection.put("locale", "locale");
        resourcesProjection.put("provisioning_id", "provisioning_id");

        // Registered in the static block, so these two exist once per class load. Every other
        // pattern is added by the constructor.
        uriMatcher.addURI("com.pelvitec.provider.email", "timescape/description", 1300);
        uriMatcher.addURI("com.pelvitec.provider.email", "timescape/status", 1301);
    }

    /**
     * Each instantiation adds these patterns to the shared static matcher. "#" matches only a
     * numeric segment and "*" any single segment, so literal paths such as emails/unified or
     * contacts/chatting never match the numeric variants.
     */
    protected Z7ContentProvider(final String zauth, final String dbname, final int dbversion) {
        // initialize
        uriMatcher.addURI("com.pelvitec.provider.email", "search_suggest_query", 1100);
        uriMatcher.addURI("com.pelvitec.provider.email", "search_suggest_query/*", 1100);
        uriMatcher.addURI("com.pelvitec.provider.email", "search_suggest_shortcut", 1110);
        uriMatcher.addURI("com.pelvitec.provider.email", "search_suggest_shortcut/*", 1110);

        uriMatcher.addURI("com.pelvitec.provider.email", "emails", 1001);
        uriMatcher.addURI("com.pelvitec.provider.email", "emails/#", 1002);
        uriMatcher.addURI("com.pelvitec.provider.email", "emails/unified", 1003);
        uriMatcher.addURI("com.pelvitec.provider.email", "emails/timescape", 1004);

        uriMatcher.addURI("com.pelvitec.provider.email", "folders", 1010);
        uriMatcher.addURI("com.pelvitec.provider.email", "folders/#", 1011);

        uriMatcher.addURI("com.pelvitec.provider.email", "accounts", 1020);
        uriMatcher.addURI("com.pelvitec.provider.email", "accounts/#", 1021);

        uriMatcher.addURI("com.pelvitec.provider.email", "search", 1031);
        uriMatcher.addURI("com.pelvitec.provider.email", "search/#", 1032);

        uriMatcher.addURI("com.pelvitec.provider.email", "attachments", 1040);
        uriMatcher.addURI("com.pelvitec.provider.email", "attachments/#", 1041);

        uriMatcher.addURI("com.pelvitec.provider.email", "sync", 1050);
        uriMatcher.addURI("com.pelvitec.provider.email", "sync/#", 1051);

        uriMatcher.addURI("com.pelvitec.provider.email", "serviceinfo", 1070);
        // Two numeric segments: query reads the first as account_id and the second as content_id.
        uriMatcher.addURI("com.pelvitec.provider.email", "serviceinfo/#/#", 1071);

        uriMatcher.addURI("com.pelvitec.provider.email", "settings", 1060);
        uriMatcher.addURI("com.pelvitec.provider.email", "settings/#", 1061);

        uriMatcher.addURI("com.pelvitec.provider.email", "pending", 1062);
        uriMatcher.addURI("com.pelvitec.provider.email", "pending/#", 1063);

        uriMatcher.addURI("com.pelvitec.provider.email", "notification", 1080);
        uriMatcher.addURI("com.pelvitec.provider.email", "notification/#", 1081);

        uriMatcher.addURI("com.pelvitec.provider.email", "fieldmap", 1090);
        uriMatcher.addURI("com.pelvitec.provider.email", "fieldmap/#", 1091);

        uriMatcher.addURI("com.pelvitec.provider.email", "thirdpartapps", 1200);

        uriMatcher.addURI("com.pelvitec.provider.email", "dbprefs", 1210);
        // dbprefs/<category> and dbprefs/<category>/<key>. buildSettingSelection reads segment 1
        // as category and segment 2 as key.
        uriMatcher.addURI("com.pelvitec.provider.email", "dbprefs/*", 1211);
        uriMatcher.addURI("com.pelvitec.provider.email", "dbprefs/*/*", 1212);

        uriMatcher.addURI("com.pelvitec.provider.email", "timescape", 1400);
        uriMatcher.addURI("com.pelvitec.provider.email", "timescape/#", 1401);

        uriMatcher.addURI("com.pelvitec.provider.email", "timescape/emails", 1410);
        uriMatcher.addURI("com.pelvitec.provider.email", "timescape/emails/#", 1411);

        // resources/<resource_base_id>. The segment is matched against that column, and openFile
        // serves the row's _data file.
        uriMatcher.addURI("com.pelvitec.provider.email", "resources/*", 1220);

        uriMatcher.addURI("com.pelvitec.provider.email", "easkeymap", 1230);

        uriMatcher.addURI("com.pelvitec.provider.im", "contacts", 18);
        uriMatcher.addURI("com.pelvitec.provider.im", "contactsWithPresence", 19);
        uriMatcher.addURI("com.pelvitec.provider.im", "contactsBarebone", 20);
        uriMatcher.addURI("com.pelvitec.provider.im", "contacts/account/#", 22);
        uriMatcher.addURI("com.pelvitec.provider.im", "contacts/chatting", 21);
        uriMatcher.addURI("com.pelvitec.provider.im", "contacts/chatting/#", 23);
        uriMatcher.addURI("com.pelvitec.provider.im", "contacts/online/#", 25);
        uriMatcher.addURI("com.pelvitec.provider.im", "contacts/offline/#", 26);
        uriMatcher.addURI("com.pelvitec.provider.im", "contacts/#", 27);
        uriMatcher.addURI("com.pelvitec.provider.im", "contacts/blocked", 31);
        uriMatcher.addURI("com.pelvitec.provider.im", "bulk_contacts", 28);
        uriMatcher.addURI("com.pelvitec.provider.im", "contacts/onlineCount", 30);
        uriMatcher.addURI("com.pelvitec.provider.im", "contactLists", 32);
        uriMatcher.addURI("com.pelvitec.provider.im", "contactLists/account/#", 33);
        uriMatcher.addURI("com.pelvitec.provider.im", "contactLists/#", 34);
        uriMatcher.addURI("com.pelvitec.provider.im", "blockedList", 35);
        uriMatcher.addURI("com.pelvitec.provider.im", "blockedList/#", 36);
        uriMatcher.addURI("com.pelvitec.provider.im", "presence", 40);
        uriMatcher.addURI("com.pelvitec.provider.im", "presence/#", 41);
        uriMatcher.addURI("com.pelvitec.provider.im", "presence/account/#", 42);
        uriMatcher.addURI("com.pelvitec.provider.im", "seed_presence/account/#", 43);
        uriMatcher.addURI("com.pelvitec.provider.im", "bulk_presence", 44);
        uriMatcher.addURI("com.pelvitec.provider.im", "messages", 50);
        // messagesBy/<account>/<contact>. The contact segment is URL-decoded before use, so it may
        // carry characters escaped in the path.
        uriMatcher.addURI("com.pelvitec.provider.im", "messagesBy/#/*", 51);
        uriMatcher.addURI("com.pelvitec.provider.im", "messages/#", 52);
        uriMatcher.addURI("com.pelvitec.provider.im", "avatars", 60);
        uriMatcher.addURI("com.pelvitec.provider.im", "avatars/#", 61);
        uriMatcher.addURI("com.pelvitec.provider.im", "avatarsBy/#/#", 62);
        uriMatcher.addURI("com.pelvitec.provider.im", "chats", 70);
        uriMatcher.addURI("com.pelvitec.provider.im", "chats/account/#", 71);
        uriMatcher.addURI("com.pelvitec.provider.im", "chats/#", 72);
        uriMatcher.addURI("com.pelvitec.provider.im", "chats/id/#", 73);
        uriMatcher.addURI("com.pelvitec.provider.im", "invitations", 100);
        uriMatcher.addURI("com.pelvitec.provider.im", "invitations/#", 101);
        // Handled only by insert. There the last segment is the encryption key seed, and an empty
        // segment turns encryption off.
        uriMatcher.addURI("com.pelvitec.provider.email", "enc/*", 121);
    }

    public Z7ContentProvider() {
        // The no-argument form required for a manifest-declared provider. It delegates to the
        // three-argument constructor, which registers the URI patterns.
        this("com.pelvitec.provider.email", "email.db", 43);
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper. No database call is made here, so onCreate itself does not touch
        // the database.
        dbHelper = new ProviderDatabaseHelper(getContext());
        return true;
    }

    /**
     * Serves search shortcut requests (code 1110) by always returning null.
     */
    private Cursor emptyCursor(final String filter, final String[] selectionArgs) {
        return null;
    }

    /**
     * Builds a LIKE filter over body and subject. For query "foo" it yields: body like '%foo%' OR
     * subject like '%foo%'. appendEscapedSQLString quotes the pattern and doubles any single
     * quotes in it.
     */
    protected String buildSearchClause(String query) {
        final String likeQuery = "%" + query + "%";

        StringBuilder out = new StringBuilder();
        out.append("body").append(" like ");
        DatabaseUtils.appendEscapedSQLString(out, likeQuery);
        out.append(" OR ").append("subject").append(" like ");
        DatabaseUtils.appendEscapedSQLString(out, likeQuery);

        return out.toString();
    }

    /**
     * Returns a MatrixCursor in the suggestion column layout. It is empty when filter is null, and
     * otherwise holds up to 50 matching emails, newest first.
     */
    private Cursor getSuggestions(String filter, String[] selectionArgs) {

        MatrixCursor cursor = new MatrixCursor(suggestColumns);

        if (filter != null) {
            Log.i("Z7ContentProvider", "getSuggestions :" + filter);
            SQLiteQueryBuilder query = new SQLiteQueryBuilder();
            query.setTables("emails LEFT OUTER JOIN folders ON (emails.folder_id = folders._id) LEFT OUTER JOIN accounts ON (emails.account_id = accounts._id)");

            query.setProjectionMap(emailFolderAccountProjection);
            // The filter is lowercased here as well, so callers other than query's 1100 branch
            // also get a lowercase pattern.
            query.appendWhere(buildSearchClause(filter.toLowerCase()));

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursorToBeClosed = null;
            try {
                // "name_id" resolves through emailFolderAccountProjection to accounts.name_id; it
                // selects the provider icon for each row.
                cursorToBeClosed = query.query(db, new String[] { "_id", "subject", "_from", "name_id" },
                        null, null, null, null, "delivery_time DESC");
                if (cursorToBeClosed != null && cursorToBeClosed.moveToFirst()) {
                    // Counts rows after the first. The check after moveToNext stops once 50 rows
                    // have been added: after the 50th row i becomes 50 and the loop breaks.
                    int i = 0;
                    do {
                        // Column 0 is the email _id, read as int and widened to long in
                        // suggestionRow. getProviderIcon maps the account's name_id to an icon
                        // resource.
                        Object[] row = suggestionRow(cursorToBeClosed.getInt(0), cursorToBeClosed
                                .getString(1), cursorToBeClosed.getString(2), UnsharedCommon
                                .getProviderIcon(cursorToBeClosed.getString(3), 1));
                        cursor.addRow(row);
                        if (!cursorToBeClosed.moveToNext()) {
                            break;
                        }
                        i++;
                        if (i >= 50) {
                            break;
                        }
                    } while (true);
                }
            } catch (Exception e) {
                // Any failure is logged and the rows gathered so far, possibly none, are still
                // returned, so the search UI gets a cursor rather than an exception.
                Log.e("Z7ContentProvider", e.getMessage(), e);
            } finally {
                if (cursorToBeClosed != null) {
                    cursorToBeClosed.close();
                }
            }

        }

        return cursor;
    }

    /**
     * The id fills both the _id column and the intent data column, so choosing a suggestion hands
     * the email id to the search intent.
     */
    private Object[] suggestionRow(long id, String data1, String data2, int suggestIcon_1) {
        return new Object[] { id, data1, data2, suggestIcon_1, id };
    }

    /**
     * Picks tables, projection map, extra WHERE text and sort order from the URI code, then runs a
     * single read. Codes outside the email set fall through to queryContacts, and a failed read
     * returns null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        int match = uriMatcher.match(uri);
        if (debugLogging)
            if (match == 1004) {
                Log.e("Z7ContentProvider", "TS:" + selection + " sort:" + sortOrder);
            }

        switch (match) {
            case 1100:
                String filter = null;
                // Only search_suggest_query/<text> carries a filter. Without it getSuggestions
                // gets null and returns an empty cursor.
                if (uri.getPathSegments().size() > 1) {
                    filter = uri.getLastPathSegment().toLowerCase();
                }
                return getSuggestions(filter, projection);
            case 1110:
                filter = null;
                if (uri.getPathSegments().size() > 1) {
                    filter = uri.getLastPathSegment();
                }
                return emptyCursor(filter, projection);
            case 1001: // emails
                qb.setTables("emails");
                qb.setProjectionMap(emailProjection);
                break;
            case 1004: // emails/timescape
                // The join with folders brings a second _id, modified and created, so bare names
                // in the caller's selection would be ambiguous. Each is prefixed with "emails.",
                // for example "_id=?" becomes "emails._id=?".
                selection = qualifyColumn(selection, "emails", "_id");
                selection = qualifyColumn(selection, "emails", "modified");
                selection = qualifyColumn(selection, "emails", "created");
                // With a null column the whole sort string is prefixed. For example "delivery_time
                // DESC" becomes "emails.delivery_time DESC"; a null sort order stays null.
                sortOrder = qualifyColumn(sortOrder, "emails", null);
                // special_id comes from the joined folders table. SQLiteQueryBuilder ANDs this
                // appendWhere text with the caller's selection.
                qb.appendWhere("special_id=1 OR special_id=0");
                qb.setTables("emails LEFT OUTER JOIN folders ON (emails.folder_id = folders._id)");

                qb.setProjectionMap(emailProjection);
                break;
            case 1003: // emails_unified
                // Special handling - if SPECIAL_FOLDER_ID specified, assume the caller knows what
                // they're doing.
                String tableName = "emails LEFT OUTER JOIN folders ON (emails.folder_id = folders._id) LEFT OUTER JOIN accounts ON (emails.account_id = accounts._id)";
                qb.setTables(tableName);
                qb.setProjectionMap(emailFolderAccountProjection);

                // If the caller's selection mentions special_id anywhere, even inside another
                // word, no default is added. Otherwise only rows with special_id=1 are returned.
                if (selection == null || (selection.indexOf("special_id") < 0)) {
                    Log.d("Z7ContentProvider", "EMAIL_UNIFIED query, not set SPECIAL_FOLDER_ID, "
                            + "use the default Z7_SYNC_FOLDER_ID_INBOX");
                    qb.appendWhere("special_id=1");
                }
                break;
            case 1002: // emails/#
                qb.setTables("emails");
                qb.setProjectionMap(emailProjection);
                // The '#' pattern guarantees that segment 1 is all digits, so the concatenated
                // value is a plain number.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case 1011: // folders/#
                // Each "#" case appends an _id filter and falls through to the collection case
                // below, which sets the table and projection. The filter is then ANDed with the
                // caller's selection.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            case 1010: // folders
                qb.setTables("folders");
                qb.setProjectionMap(folderProjection);
                // Replaces any sort order from the caller. The same applies to every case below
                // that assigns sortOrder.
                sortOrder = "_id ASC";
                break;
            case 1021: // accounts/#
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            case 1020: // accounts
                qb.setTables("accounts");
                qb.setProjectionMap(accountProjection);
                sortOrder = "account_id ASC";
                break;
            case 1032: // search/#
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            case 1031: // search all
                qb.setTables("search");
                qb.setProjectionMap(searchProjection);
                sortOrder = "name ASC";
                break;
            case 1041: // Attachments/#
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            case 1040: // Attachments
                qb.setTables("attachments");
                qb.setProjectionMap(attachmentProjection);
                sortOrder = "pos ASC";
                break;
            case 1051: // SYNC/#
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            case 1050: // SYNC
                qb.setTables("sync");
                qb.setProjectionMap(syncProjection);
                sortOrder = "_id ASC";
                break;
            case 1061: // SETTINGS/#
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            case 1060: // SETTINGS
                qb.setTables("settings");
                qb.setProjectionMap(settingsProjection);
                sortOrder = "_id ASC";
                break;
            case 1063: // PENDING/#
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            case 1062: // PENDING
                qb.setTables("pending");
                qb.setProjectionMap(pendingProjection);
                sortOrder = "account_id ASC";
                break;
            case 1071: // SERVICE_INFO/#/#
                // For serviceinfo/3/7 this adds "account_id=3 AND content_id=7". Both segments are
                // numeric because of the "#/#" pattern.
                StringBuilder where = new StringBuilder();
                where.append("account_id=").append(uri.getPathSegments().get(1)).append(" AND ")
                        .append("content_id").append("=").append(uri.getPathSegments().get(2));

                qb.appendWhere(where.toString());
            case 1070: // SERVICE_INFO
                qb.setTables("service_info");
                qb.setProjectionMap(serviceInfoProjection);
                sortOrder = "_id ASC";
                break;
            case 1081: // NOTIFICATIONS/#
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            case 1080: // NOTIFICATIONS
                qb.setTables("notification");
                qb.setProjectionMap(notificationProjection);
                break;
            case 1091: // FIELDMAP/#
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            case 1090: // FIELDMAP
                qb.setTables("fieldmap");
                qb.setProjectionMap(fieldMapProjection);
                sortOrder = "contact_id ASC";
                break;

            case 1200: // thirdpartapps
                qb.setTables("thirdpartapps");
                qb.setProjectionMap(thirdPartyAppsProjection);
                sortOrder = "package_name ASC";
                break;

            case 1211: // dbprefs/*
            case 1212: // dbprefs/*/*
                // For dbprefs/<category>[/<key>] this adds escaped category and key filters. The
                // empty string given as "where" keeps the caller's selection out, since the query
                // call supplies that separately.
                qb.appendWhere(buildSettingSelection(uri, ""));
            case 1210: // dbprefs
                qb.setTables("dbprefs");
                // No projection map is set for dbprefs or easkeymap, so requested column names
                // pass through unchanged.
                sortOrder = "key";
                break;
            case 1220: // resources
                qb.setTables("resources");
                // A fresh copy per call, with _data added, so openFileHelper can read the stored
                // file path through this query.
                Map projectionMap = new HashMap();
                projectionMap.putAll(resourcesProjection);
                projectionMap.put("_data", "_data");
                qb.setProjectionMap(projectionMap);
                sortOrder = "_id ASC";
                // Yields a resource_base_id filter taken from the path, for example resources/logo
                // gives resource_base_id='logo'. It is empty when the segment is empty.
                String projections = buildResourceSelection(uri, "");
                if (!TextUtils.isEmpty(projections)) {
                    qb.appendWhere(projections);
                }
                break;
            case 1230: // easkeymap
                qb.setTables("easkeymap");
                sortOrder = "server_key";
                break;
            case 1300: // timescape plugin setting widget
                return timescapeSettingCursor();

            case 1301: // timescape setting (the account setup status)
                return setupCompletedCursor();

            case 1400: // Timescape "Stickyness"
            case 1401:
                // Timescape tables are only queried when canUseMsisdn is true. Otherwise the
                // caller gets an empty cursor.
                if (UnsharedCommon.canUseMsisdn()) {
                    qb.setTables("timescape");
                    qb.setProjectionMap(timescapeProjection);
                    sortOrder = "pseudo_import_time DESC";
                    break;
                } else {
                    // Zero rows, but with the caller's column names (or none), so column lookups
                    // on the result do not fail.
                    return new MatrixCursor(projection != null ? projection : new String[0]);
                }

            case 1410: // timescape_emails_unified
            case 1411: // timescape_emails_unified/#
                if (UnsharedCommon.canUseMsisdn()) {
                    // The same special_id=1 default as emails/unified, applied unless the
                    // selection already mentions special_id.
                    if (selection == null || (selection.indexOf("special_id") < 0)) {
                        Log.d("Z7ContentProvider", "TIMESCAPE_EMAIL_UNIFIED query, not set SPECIAL_FOLDER_ID, "
                                + "use the default Z7_SYNC_FOLDER_ID_INBOX");
                        qb.appendWhere("special_id=1");
                    }
                    qb.setTables("emails LEFT OUTER JOIN folders ON (emails.folder_id = folders._id) LEFT OUTER JOIN accounts ON (emails.account_id = accounts._id) LEFT OUTER JOIN timescape ON (timescape.email_id = emails._id)");
                    qb.setProjectionMap(timescapeEmailProjection);
                    break;
                } else {
                    return new MatrixCursor(projection != null ? projection : new String[0]);
                }

            default:
                // Handle queries from IM provider
                return queryContacts(uri, projection, selection, selectionArgs, sortOrder);
        }

        // Only cases that left sortOrder empty reach this default, such as emails, emails/#, the
        // unified and timescape email joins, and a caller with no order. Notifications are
        // excluded, and their order stays unspecified.
        if (TextUtils.isEmpty(sortOrder) && match != 1080 && match != 1081) {
            sortOrder = "delivery_time DESC";
        }

        // read-only query
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            if (debugLogging) {
                Log.e(String.valueOf(match), "query:"
                        + qb.buildQuery(projection, selection, selectionArgs, null, null,
                                sortOrder, null));
            }
            // Get the cursor on the selected data
            cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            // Registers the request URI so this cursor is told about later notifyChange calls on
            // that URI or its descendants.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            // A failed query is logged with its selection and returned as null.
            Log.e("Z7ContentProvider", "query:" + selection + "[" + selectionArgs + "]" + projection, e);
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return cursor;
    }

    /**
     * Prefixes the first standalone occurrence of column with "table." unless it is already
     * qualified. "_id=? AND x" becomes "emails._id=? AND x", while "folder_id=3" is left alone
     * because the match sits inside a longer identifier. A null column prefixes the whole string.
     */
    private String qualifyColumn(String ret, String table, String column) {
        if (ret != null) {
            int index = (column == null) ? 0 : ret.indexOf(column);
            // Skips matches preceded by a letter, digit or underscore, which are parts of longer
            // names, and searches again from the next position.
            while (index > 0 && (Character.isLetterOrDigit(ret.charAt(index - 1))
                    || ret.charAt(index - 1) == '_')) {
                index = ret.indexOf(column, index + 1);
            }
            // Inserts the prefix when a match was found and it is not already preceded by a dot,
            // so "emails.modified" is not qualified twice.
            if ((index != -1) && ((index == 0) || (ret.charAt(index - 1) != '.'))) {
                ret = ret.substring(0, index) + table + "." + ret.substring(index);
            }
        }
        return ret;
    }

    /*
     * IM database
     */
    public Cursor queryContacts(final Uri uri, final String[] projection, final String where,
            final String[] selectionArgs, final String sortOrder) {

        // IM counterpart of query. The caller's where is the start of a selection string, and each
        // case ANDs its own conditions onto it before a single read with an optional GROUP BY.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        StringBuilder query = new StringBuilder();

        // The caller's where is kept as is, and later conditions are joined with " AND " without
        // adding parentheses around it.
        if (where != null) {
            query.append(where);
        }

        int match = uriMatcher.match(uri);
        Cursor cursor = null;
        String groupBy = null;

        Log.d("Z7ContentProvider", "query " + uri + ", match " + match + ", where " + where);
        if (selectionArgs != null) {
            int length = selectionArgs.length;
            for (int i = 0; i < length; i++) {
                Log.d("Z7ContentProvider", "     selectionArg: " + selectionArgs[i]);
            }
        }

        switch (match) {
            case 18: // contacts
                qb.setTables("contacts LEFT OUTER JOIN presence ON (contacts.username = presence.contact and contacts.account = presence.account_id) LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id) LEFT OUTER JOIN avatars ON (contacts.username = avatars.contact AND contacts.account = avatars.account_id)");

                qb.setProjectionMap(contactsProjection);
                break;
            case 19: // contactsWithPresence
                qb.setTables("contacts LEFT OUTER JOIN presence ON (contacts.username = presence.contact and contacts.account = presence.account_id)");

                qb.setProjectionMap(contactsProjection);
                break;
            case 20: // contactsBarebone
                qb.setTables("contacts");
                break;
            case 21: // contacts/chatting
                qb.setTables("contacts LEFT OUTER JOIN presence ON (contacts.username = presence.contact and contacts.account = presence.account_id) LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id) LEFT OUTER JOIN avatars ON (contacts.username = avatars.contact AND contacts.account = avatars.account_id)");

                qb.setProjectionMap(contactsProjection);

                // Chatting contacts are those with a chat row that has a last message date.
                appendAnd(query, "chats.last_message_date IS NOT NULL");
                break;
            case 22: // contacts/account/#
                // Uses the last path segment as the account filter. For contacts/account/5 that
                // adds account='5'.
                setContactsTable(qb, query, uri);
                break;
            case 23: // contacts/chatting/#
                setContactsTable(qb, query, uri);
                appendAnd(query, "chats.last_message_date IS NOT NULL");
                break;
            case 24:
                setContactsTable(qb, query, uri);
                appendAnd(query, "chats.last_message_date IS NULL");
                appendAnd(query, "(fromSubscriptionStatus!=2)");
                break;
            case 25: // contacts/online/#
                setContactsTable(qb, query, uri);
                // For contacts/online/5 with no caller where, the selection becomes: account='5'
                // AND mode!=7 AND (fromSubscriptionStatus!=2) AND (fromSubscriptionStatus!=3).
                appendCondition(query, "mode", "!=", Integer.valueOf(7));
                appendAnd(query, "(fromSubscriptionStatus!=2)");
                appendAnd(query, "(fromSubscriptionStatus!=3)");
                break;
            case 26: // contacts/offline/#
                setContactsTable(qb, query, uri);
                appendCondition(query, "mode", "=", Integer.valueOf(7));
                appendAnd(query, "(fromSubscriptionStatus!=2)");
                appendAnd(query, "(fromSubscriptionStatus!=3)");
                break;
            case 27: // contacts/#
                qb.setTables("contacts LEFT OUTER JOIN presence ON (contacts.username = presence.contact and contacts.account = presence.account_id) LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id) LEFT OUTER JOIN avatars ON (contacts.username = avatars.contact AND contacts.account = avatars.account_id)");

                qb.setProjectionMap(contactsProjection);
                appendCondition(query, "contacts._id", "=", uri.getPathSegments().get(1));
                break;
            case 30: // contacts/onlineCount
                qb.setTables("contacts LEFT OUTER JOIN presence ON (contacts.username = presence.contact and contacts.account = presence.account_id) LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id)");

                qb.setProjectionMap(contactsProjection);
                appendCondition(query, "mode", "!=", Integer.valueOf(7));
                appendAnd(query, "chats.last_message_date IS NULL");

                appendAnd(query, "(fromSubscriptionStatus!=2)");
                // Grouping by contactList makes the "_count" projection entry return one row per
                // contact list with its count.
                groupBy = "contactList";
                break;
            case 31: // contacts/blocked
                qb.setTables("contacts LEFT OUTER JOIN presence ON (contacts.username = presence.contact and contacts.account = presence.account_id) LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id) LEFT OUTER JOIN avatars ON (contacts.username = avatars.contact AND contacts.account = avatars.account_id)");

                qb.setProjectionMap(contactsProjection);
                appendAnd(query, "(contacts.fromSubscriptionStatus=2)");
                break;
            case 33: // contactLists/account/#
                // Segment 2 (after "account") is the account value. The case then falls through to
                // set the contactList table and projection.
                appendCondition(query, "account", "=", uri.getPathSegments().get(2));
            case 32: // contactLists
                qb.setTables("contactList");
                qb.setProjectionMap(contactListProjection);
                break;
            case 34: // contactLists/#
                qb.setTables("contactList");
                appendCondition(query, "_id", "=", uri.getPathSegments().get(1));
                break;
            case 35: // blockedList
                qb.setTables("blockedList LEFT OUTER JOIN avatars ON (blockedList.username = avatars.contact AND blockedList.account = avatars.account_id)");

                qb.setProjectionMap(blockedListProjection);
                break;
            case 36: // blockedList/#
                qb.setTables("blockedList LEFT OUTER JOIN avatars ON (blockedList.username = avatars.contact AND blockedList.account = avatars.account_id)");

                qb.setProjectionMap(blockedListProjection);
                // For blockedList/# the numeric segment is used as the account filter.
                appendCondition(query, "account", "=", uri.getPathSegments().get(1));
                break;
            case 40: // presence
                qb.setTables("presence");
                break;
            case 50: // messages
                qb.setTables("messages");
                break;
            case 51: // messagesBy/#/*
                qb.setTables("messages");
                appendCondition(query, "account", "=", uri.getPathSegments().get(1));
                // The contact segment is URL-decoded, so an escaped address in the path is
                // compared in its plain form.
                appendCondition(query, "contact", "=",
                        decodeUrlSegment(uri.getPathSegments().get(2)));
                break;
            case 52: // messages/#
                qb.setTables("messages");
                appendCondition(query, "_id", "=", uri.getPathSegments().get(1));
                break;
            case 60: // avatars
                qb.setTables("avatars");
                break;
            case 62: // avatarsBy/#/#
                qb.setTables("avatars");
                // Filters on the second numeric segment as account_id.
                appendCondition(query, "account_id", "=", uri.getPathSegments().get(2));
                break;
            case 70: // chats
                qb.setTables("chats");
                break;
            case 72: // chats/#
                qb.setTables("chats");
                appendCondition(query, "contact_id", "=", uri.getPathSegments().get(1));
                break;
            case 73: // chats/id/#
                qb.setTables("chats");
                appendCondition(query, "_id", "=", uri.getPathSegments().get(1));
                break;
            case 100: // invitations
                qb.setTables("invitations");
                break;
            case 101: // invitations/#
                qb.setTables("invitations");
                appendCondition(query, "_id", "=", uri.getPathSegments().get(1));
                break;
            case 1230: // easkeymap
                qb.setTables("easkeymap");
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            if (debugLogging) {
                // This log shows the caller's where only, not the combined selection that the
                // query below uses.
                Log.e(String.valueOf(match), qb.buildQuery(projection, where, selectionArgs,
                        groupBy, null, sortOrder, null));
            }
            // Get the cursor on the selected data
            cursor = qb.query(db, projection, query.toString(), selectionArgs, groupBy,
                    null, sortOrder, null);

            if (cursor != null) {
                Uri notifyUri;
                // These list views combine contact, presence and chat data. Writes to those tables
                // notify contactsUri, so the cursors watch that URI instead of the request URI.
                switch (match) {
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 25:
                    case 26:
                    case 30:
                        notifyUri = ContactContract.contactsUri;
                        break;
                    default:
                        notifyUri = uri;
                        break;
                }

                Log.d("Z7ContentProvider", "set notify url " + notifyUri);
                cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
            }
        } catch (Exception e) {
            Log.e("Z7ContentProvider", "query db caught ", e);
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return cursor;
    }

    /**
     * Shared setup for the per-account contact views: the full four-table join, the contacts
     * projection and an account filter from the last path segment.
     */
    private void setContactsTable(final SQLiteQueryBuilder qb, StringBuilder query,
            final Uri uri) {
        qb.setTables("contacts LEFT OUTER JOIN presence ON (contacts.username = presence.contact and contacts.account = presence.account_id) LEFT OUTER JOIN chats ON (contacts._id = chats.contact_id) LEFT OUTER JOIN avatars ON (contacts.username = avatars.contact AND contacts.account = avatars.account_id)");

        qb.setProjectionMap(contactsProjection);
        appendCondition(query, "account", "=", uri.getLastPathSegment());
    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (uriMatcher.match(uri)) {
        // IM
            case 18:
            case 19:
            case 20:
            case 22:
            case 25:
            case 26:
            case 28:
                type = "vnd.android.cursor.dir/im-contacts";
                break;
            case 27:
                type = "vnd.android.cursor.item/im-contacts";
                break;
            case 32:
            case 33:
                type = "vnd.android.cursor.dir/im-contactLists";
                break;
            case 34:
                type = "vnd.android.cursor.item/im-contactLists";
                break;
            case 35:
            case 36:
                type = "vnd.android.cursor.dir/im-blockedList";
                break;
            case 40:
            case 44:
                type = "vnd.android.cursor.dir/im-presence";
                break;
            case 50:
            case 51:
                type = "vnd.android.cursor.dir/im-messages";
                break;
            case 52:
                type = "vnd.android.cursor.item/im-messages";
                break;
            case 60:
                type = "vnd.android.cursor.dir/im-avatars";
                break;
            case 61:
                type = "vnd.android.cursor.item/im-avatars";
                break;
            case 70:
                type = "vnd.android.cursor.dir/im-chats";
                break;
            case 72:
            case 73:
                type = "vnd.android.cursor.item/im-chats";
                break;
            case 100:
                type = "vnd.android.cursor.dir/im-invitations";
                break;
            case 101:
                type = "vnd.android.cursor.item/im-invitations";
                break;
        // Sync & Timescape
            case 1001: // emails
            case 1010: // folders
            case 1020: // accounts
            case 1031: // search
            case 1040: // attachments
            case 1050: // SYNC
            case 1060: // SETTINGS
            case 1062: // PENDING
            case 1070: // SERVICE_INFO
            case 1080: // NOTIFICATIONS
            case 1090: // FIELDMAP
            case 1200: // THIRD_PARTY_APPS
            // The timescape email join is typed as an email collection, and its "#" form as an
            // email item.
            case 1410:
                type = "vnd.android.cursor.dir/vnd.seven.email";
                break;
            case 1002: // emails/#
            case 1011: // folders/#
            case 1021: // accounts/#
            case 1032: // search/#
            case 1041: // attachments/#
            case 1051: // SYNC/#
            case 1061: // SETTINGS/#
            case 1063: // PENDING/#
            case 1071: // SERVICE_INFO/#/#
            case 1081: // NOTIFICATIONS/#
            case 1091: // FIELDMAP/#
            case 1411:
                type = "vnd.android.cursor.item/vnd.seven.email";
                break;
            case 1100: // search suggestions
                // The search framework's own suggestion and shortcut MIME types, so the platform
                // recognises this provider as a suggestion source.
                type = SearchManager.SUGGEST_MIME_TYPE;
                break;
            case 1110: // search shortcut
                type = SearchManager.SHORTCUT_MIME_TYPE;
                break;
            case 1210: // dbprefs
                type = "vnd.android.cursor.item/vnd.seven.dbprefs";
                break;
            case 1220:
                type = "vnd.android.cursor.item/vnd.seven.resource";
                break;
            case 1230:
                type = "vnd.android.cursor.item/vnd.seven.easkeymap";
                break;
            case 1400:
                type = "vnd.android.cursor.dir/vnd.seven.timescape";
                break;
            case 1401:
                type = "vnd.android.cursor.item/vnd.seven.timescape";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return type;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        Uri result = null;
        switch (uriMatcher.match(url)) {
            case 121: // encryption key seed
                String keyseed = url.getLastPathSegment();
                if (TextUtils.isEmpty(keyseed)) {
                    encryptor = null;
                } else {
                    // A new cipher is built from the seed on every such insert and replaces the
                    // previous one for all later email writes.
                    encryptor = new TripleDesCipher(keyseed);
                }
                break;
            default:
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Inside applyBatch the batch already holds a transaction, so this call neither
                // opens nor commits one.
                final boolean isInBatch = isInBatch();
                if (!isInBatch) {
                    db.beginTransaction();
                }
                try {
                    result = insertRecord(url, initialValues, db);
                    if (!isInBatch) {
                        db.setTransactionSuccessful();
                    }
                } finally {
                    if (!isInBatch) {
                        db.endTransaction();
                    }
                }
                // A notification goes out only when a row URI came back. It uses syncToNetwork
                // false, or is queued when in a batch.
                if (result != null) {
                    notifyUri(url, false);
                }
                break;
        }
        return result;
    }

    /**
     * Email-side insert. Per-table cases either return early with their own insert, or fall out of
     * the switch to the common path that stamps timestamps and inserts. Unknown codes are handed
     * to insertContact.
     */
    private Uri insertRecord(Uri url, ContentValues initialValues, SQLiteDatabase db) {
        Uri result = null;
        ContentValues values;
        // Null values become an empty set, and otherwise a copy is made, so the timestamp and
        // derived fields added below are not written into the caller's object.
        if (initialValues == null) {
            values = new ContentValues();
        } else {
            // Make a mutable copy for our benefit
            values = new ContentValues(initialValues);
        }
        switch (uriMatcher.match(url)) {
            case 1001: // emails
                // Derives _from_email from _from before encryption, so the sender columns stay
                // readable.
                setFromEmail(values);
                encryptMessageFields(values);
                break;
            case 1010: // folders
            case 1020: // accounts
            case 1031: // search
            case 1040: // attachments
            case 1050: // sync
            case 1060: // settings
            case 1062: // pending actions
            case 1070: // service info
            case 1090: // FIELDMAP
                break;
            case 1200: // third party apps
                // The third-party apps row is inserted as given. A positive row id yields
                // url/<id>, anything else null.
                long nid = db.insert(getTableName(url), "package_name", initialValues);
                if (nid > 0) {
                    return ContentUris.withAppendedId(url, nid);
                }
                return null;
            case 1212: // dbprefs/*/*
                // The dbprefs cases fall through so each path segment fills its column. For
                // dbprefs/general/theme, key becomes "theme" and category "general" before the
                // insert.
                initialValues.put("key", url.getPathSegments().get(2));
            case 1211: // dbprefs/*
                initialValues.put("category", url.getPathSegments().get(1));
            case 1210: // dbprefs
                // Store the settings
                nid = db.insert(getTableName(url), "value", initialValues);
                if (nid > 0) {
                    return ContentUris.withAppendedId(url, nid);
                }
                return null;

            case 1220:
                // When no _data path was supplied, an empty file named after resource_base_id is
                // created in private storage and its absolute path is stored. If creating it
                // fails, it is logged and the row is inserted without _data.
                if (!initialValues.containsKey("_data")) {
                    try {
                        File resourceFile = getResourceFile(initialValues.getAsString("resource_base_id"));
                        initialValues.put("_data", resourceFile.getAbsolutePath());
                    } catch (IOException e) {
                        if (Z7Logger.isLoggable(Level.SEVERE)) {
                            Z7Logger.logThrown(Level.SEVERE, "Z7ContentProvider",
                                    "Couldn't initialize resource file", e);
                        }
                    }
                }
                db.insert(getTableName(url), "resource_base_id", initialValues);
                // Always returns null, even when a row was inserted, so insert sends no change
                // notification for resources.
                return null;

            case 1230: // easkeymap
                nid = db.insert(getTableName(url), "server_key", initialValues);
                if (nid > 0) {
                    return ContentUris.withAppendedId(url, nid);
                }
                return null;

            default:
                // Assume this is an IM URI
                return insertContact(url, values);
        }

        // created and modified default to the same current time when the caller leaves them out,
        // and caller-supplied values are kept.
        Long now = Long.valueOf(System.currentTimeMillis());
        // Make sure that the fields are all set
        if (!values.containsKey("created")) {
            values.put("created", now);
        }
        if (!values.containsKey("modified")) {
            values.put("modified", now);
        }

        // "body" is the null-column hack, so an empty values set still inserts a row with body
        // NULL.
        String valueColumn = "body";
        long id = db.insert(getTableName(url), valueColumn, values);
        if (id > 0) {
            result = ContentUris.withAppendedId(url, id);
        }

        // The timescape mirror runs only when the boolean-like integer resource is 1 and the URI
        // maps to the emails table. It records the sender split into name and address plus the new
        // email id.
        int resource = getContext().getResources().getInteger(
                R.integer.client_android_include_sony_ericsson_timescape_plugin);
        // Mirror new emails into the timescape table when the plugin is included
        if (resource == 1 && getTableName(url) == "emails") {
            ContentValues ts = new ContentValues();
            String from = values.getAsString("_from");
            String[] parts = splitEmailAddress(from);
            ts.put("from_name", parts[0]);
            ts.put("from_email", parts[1]);
            ts.put("pseudo_import_time", System.currentTimeMillis());
            ts.put("email_id", id);
            db.insert("timescape", null, ts);
        }

        return result;
    }

    /**
     * Returns a file in the app-private directory obtained from getDir("res_dl"), creating it
     * empty when absent. The name comes straight from resource_base_id.
     */
    private File getResourceFile(final String filename) throws IOException {
        File fileDir = getContext().getDir("res_dl", Context.MODE_PRIVATE);
        File file = new File(fileDir, filename);

        if (!file.exists()) {
            file.createNewFile();
        }

        return file;
    }

    private void setFromEmail(ContentValues values) {
        String from = (String) values.get("_from");
        if (from != null) {
            String[] parts = splitEmailAddress(from);
            if (parts[1] != null) {
                values.put("_from_email", parts[1]);
            } else {
                Log.w("Z7ContentProvider", "email " + from + " could parts email part");
            }
        }
    }

    /**
     * Only acts when a key is set and at least one message text field is present. An update that
     * only changes, say, is_unread leaves message_content_type untouched.
     */
    private void encryptMessageFields(ContentValues values) {
        if (encryptor != null && (values.containsKey("subject") || values.containsKey("body")
                || values.containsKey("html_body"))) {
            encryptField(values, "subject");
            encryptField(values, "body");
            encryptField(values, "html_body");
            // Marks the row so readers know the text columns hold ciphertext. Any caller-supplied
            // content type is overwritten.
            values.put("message_content_type", "text/encrypted");
        }
    }

    /**
     * Encrypts the field only if it is present, so absent fields are not added as encrypted nulls.
     */
    private void encryptField(ContentValues values, String column) {
        if (values.containsKey(column))
            values.put(column, encryptor.encrypt(values.getAsString(column)));
    }

    /**
     * IM inserts. Each case writes one table and builds the row URI from that table's contract URI
     * rather than from the request URI, then notifies the most specific affected URI.
     */
    private Uri insertContact(Uri url, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int match = uriMatcher.match(url);
        Log.v("Z7ContentProvider", "insert to " + url + ", match " + match);

        Uri result;

        boolean notifyContact = false, notifyContactList = false, notifyMessage = false;
        switch (match) {
            case 22: // contacts/account/#
                // For contacts/account/<acct> the decoded account segment overrides any account
                // value in the values, then the case falls through to the plain contacts insert.
                values.put("account", decodeUrlSegment(url.getPathSegments().get(2)));
            case 18: // contacts
            case 20: // contactsBarebone
                long id = db.insert("contacts", "username", values);
                result = id > 0 ? Uri.parse(ContactContract.contactsUri + "/" + id) : null;
                notifyContact = true;
                break;
            case 33: // contactLists/account/#
                values.put("account", decodeUrlSegment(url.getPathSegments().get(2)));
            case 32: // contactLists
                long lid = db.insert("contactList", "name", values);
                result = lid > 0 ? Uri.parse(ContactListContract.contactListsUri + "/" + lid) : null;
                notifyContactList = true;
                break;
            case 36: // blockedList/#
                bindUriSegments(values, url, "account");
            case 35: // blockedList
                id = db.insert("blockedList", "username", values);
                result = id > 0 ? Uri.parse(BlockedListContract.blockedListUri + "/" + id) : null;
                break;
            case 40: // presence
                // replace (INSERT OR REPLACE) lets a presence row for an existing unique key be
                // overwritten instead of failing.
                id = db.replace("presence", null, values);
                result = id > 0 ? Uri.parse(PresenceContract.presenceUri + "/" + id) : null;
                notifyContact = true;
                break;
            case 50: // messages
                id = db.insert("messages", "contact", values);
                result = id > 0 ? Uri.parse(MessageContract.messagesUri + "/" + id) : null;
                break;
            case 51: // messagesBy/#/*
                bindUriSegments(values, url, "account", "contact");
                id = db.insert("messages", "contact", values);
                result = id > 0 ? Uri.parse(MessageContract.messagesUri + "/" + id) : null;
                notifyMessage = true;
                break;
            case 62: // avatarsBy/#/#
                bindUriSegments(values, url, "account_id");
            case 60: // avatars
                id = db.replace("avatars", "contact", values);
                result = id > 0 ? Uri.parse(AvatarContract.avatarsUri + "/" + id) : null;
                break;
            case 72: // chats/#
                bindUriSegments(values, url, "contact_id");
            case 70: // chats
                // Every chat insert forces shortcut to -1, overriding any value the caller passed.
                values.put("shortcut", -1);
                id = db.replace("chats", "contact_id", values);
                result = id > 0 ? Uri.parse(ChatContract.chatsUri + "/" + id) : null;
                notifyContact = true;
                break;
            case 100: // invitations
                id = db.insert("invitations", null, values);
                result = id > 0 ? Uri.parse(InvitationContract.invitationsUri + "/" + id) : null;
                break;
            case 1230: // easkeymap
                id = db.insert("easkeymap", null, values);
                result = id > 0 ? Uri.parse(EasKeyMapContract.easKeyMapUri + "/" + id) : null;
                break;
            default:
                throw new UnsupportedOperationException("Cannot insert into URL: " + url);
        }

        // When several flags are set the last assignment wins: messages over contact lists over
        // contacts. With no flag set, notifyUri stays null and nothing is sent.
        if (result != null) {
            Uri notifyUri = null;
            if (notifyContact) {
                notifyUri = ContactContract.contactsUri;
            }
            if (notifyContactList) {
                notifyUri = ContactListContract.contactListsUri;
            }
            if (notifyMessage) {
                notifyUri = MessageContract.messagesUri;
            }
            // Sends with syncToNetwork true, or queues the URI when in a batch. A null URI is
            // ignored.
            notifyChange2(notifyUri);
        }

        return result;
    }

    private void bindUriSegments(ContentValues values, final Uri uri, String... props) {
        if (uri.getPathSegments().size() <= props.length) {
            throw new IllegalArgumentException("Not enough values in url");
        } else {
            for (int i = 0; i < props.length; i++) {
                if (values.containsKey(props[i])) {
                    throw new UnsupportedOperationException("Cannot override the value for "
                            + props[i]);
                }
                values.put(props[i], decodeUrlSegment(uri.getPathSegments().get(i + 1)));
            }
        }
    }

    /**
     * Wraps deleteByMatch in its own transaction unless a batch is active. A positive count then
     * notifies the request URI, in addition to any notification the helpers sent.
     */
    @Override
    public final int delete(Uri url, String selection, String[] selectionArgs) {
        int result = 0;
        final boolean isInBatch = isInBatch();
        if (!isInBatch) {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                result = deleteByMatch(url, selection, selectionArgs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            result = deleteByMatch(url, selection, selectionArgs);
        }
        if (result > 0) {
            notifyUri(url, false);
        }
        return result;
    }

    /**
     * IM deletes. Each case chooses a table and builds the selection, optionally with an id filter
     * on a chosen column, then deletes. Codes not listed go to deleteRecords.
     */
    private int deleteByMatch(final Uri uri, final String where, final String[] selectionArgs) {
        StringBuilder query = new StringBuilder();
        if (where != null) {
            query.append(where);
        }
        int match = uriMatcher.match(uri);
        String table = null;
        String column = null;
        String id = null;
        boolean notifyContactList = false;
        boolean notifyMessage = false;
        boolean checkTable = false;
        boolean quickSwitch = false;
        switch (match) {
            case 18: // contacts
            case 20: // contactsBarebone
                table = "contacts";
                checkTable = true;
                break;
            case 22: // contacts/account/#
                appendCondition(query, "account", "=", uri.getPathSegments().get(2));
                table = "contacts";
                checkTable = true;
                break;
            case 27: // contacts/#
                // The parse result is discarded. A non-numeric id still reaches the _id filter as
                // a quoted string through appendCondition.
                String idStr = uri.getPathSegments().get(1);
                try {
                    Long.parseLong(idStr);
                } catch (NumberFormatException e) {
                    // non-numeric ids are matched as given
                }
                id = idStr;
                table = "contacts";
                checkTable = true;
                break;
            case 33: // contactLists/account/#
                appendCondition(query, "account", "=", uri.getPathSegments().get(2));
            case 32: // contactLists
                table = "contactList";
                notifyContactList = true;
                break;

            case 34: // contactLists/#
                table = "contactList";
                id = uri.getPathSegments().get(1);
                break;
            case 35: // blockedList
                table = "blockedList";
                break;

            case 36: // blockedList/#
                table = "blockedList";
                appendCondition(query, "account", "=", uri.getPathSegments().get(1));
                break;

            case 40: // presence
                table = "presence";
                break;
            case 42: // presence/account/#
                // For presence/account/5 this appends account_id='5' to any caller where.
                if (query.length() > 0) {
                    query.append(" AND ");
                }
                query.append("account_id").append("=");
                DatabaseUtils.appendEscapedSQLString(query, uri.getLastPathSegment());
                Log.d("Z7ContentProvider",
                        "deleteInternal (MATCH_PRESENCE_BY_ACCOUNT): sel => " + query.toString());

                table = "presence";
                break;
            case 50: // messages
                table = "messages";
                break;
            case 51: // messagesBy/#/*
                appendCondition(query, "account", "=", uri.getPathSegments().get(1));
                appendCondition(query, "contact", "=",
                        decodeUrlSegment(uri.getPathSegments().get(2)));
                table = "messages";
                notifyMessage = true;
                break;
            case 52: // messages/#
                table = "messages";
                id = uri.getPathSegments().get(1);
                notifyMessage = true;
                break;
            case 60: // avatars
                table = "avatars";
                break;
            case 61: // avatars/#
                table = "avatars";
                id = uri.getPathSegments().get(1);
                break;
            case 62: // avatarsBy/#/#
                column = "account_id";
                id = uri.getPathSegments().get(1);
                table = "avatars";
                break;
            case 70: // chats
                quickSwitch = true;
                table = "chats";
                break;
            case 71: // chats/account/#
                if (query.length() > 0) {
                    query.append(" AND ");
                }
                // Removes chats whose contact belongs to the account. For chats/account/5 this
                // appends: contact_id in (select _id from contacts where account='5').
                query.append("contact_id").append(" in (select ")
                        .append("_id").append(" from ")
                        .append("contacts").append(" where ")
                        .append("account").append("=");
                DatabaseUtils.appendEscapedSQLString(query, uri.getLastPathSegment());
                query.append(")");
                Log.d("Z7ContentProvider", "deleteInternal (MATCH_CHATS_BY_ACCOUNT): sel => " + query.toString());
                table = "chats";
                break;
            case 72: // chats/#
                id = uri.getPathSegments().get(1);
                column = "contact_id";
                table = "chats";
                break;

            case 100: // invitations
                table = "invitations";
                break;

            case 101: // invitations/#
                id = uri.getPathSegments().get(1);
                table = "invitations";
                break;

            case 1230: // easkeymap
                table = "easkeymap";
                break;

            default:
                return deleteRecords(uri, where, selectionArgs);
        }
        // Cases that set only an id filter on _id. avatarsBy and chats/# pick account_id or
        // contact_id instead.
        if (column == null) {
            column = "_id";
        }
        if (id != null) {
            appendCondition(query, column, "=", id);
        }

        Log.d("Z7ContentProvider", "delete from " + table + " WHERE  " + query.toString());
        int ret = dbHelper.getWritableDatabase().delete(table, query.toString(), selectionArgs);

        // Only logs a warning after contacts are removed; nothing else is done for those tables.
        if (checkTable && ret > 0) {
            Log.w("Z7ContentProvider", "missing, though if this is only in memory, can live without for now.");
        }
        if (ret > 0) {
            Uri notifyUri = null;
            // Deletes touching chats, presence or barebone contacts notify contactsUri, so the
            // combined contact views refresh. Other cases notify the messages or contact-list URI,
            // or nothing.
            if ((match == 70) || (match == 72) || (match == 40) || (match == 41) || (match == 20)) {
                notifyUri = ContactContract.contactsUri;
            } else {
                if (notifyMessage) {
                    notifyUri = MessageContract.messagesUri;
                } else if (notifyContactList) {
                    notifyUri = ContactListContract.contactListsUri;
                }
            }
            if (quickSwitch) {
                Log.w("Z7ContentProvider", "quick switch not implemented.");
            }
            notifyChange2(notifyUri);
        }
        return ret;
    }

    /**
     * Email-side delete. Collection codes delete with the caller's where, dbprefs and resources
     * build a path-based selection, and other codes treat path segment 1 as _id. The URI is always
     * notified directly, even inside a batch.
     */
    public int deleteRecords(Uri url, String where, String[] whereArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        // getTableName throws IllegalArgumentException for codes it does not map, before any
        // delete runs.
        String tableName = getTableName(url);
        String extraWhere = null;

        int match = uriMatcher.match(url);

        switch (match) {
            case 1001: // emails
            case 1010: // folders
            case 1020: // accounts
            case 1031: // search
            case 1040: // attachments
            case 1050: // sync
            case 1060: // settings
            case 1062: // pending actions
            case 1070: // service_info
            case 1080: // notification
            case 1090: // FIELDMAP
            case 1200: // third party apps
                count = db.delete(tableName, where, whereArgs);
                break;
            case 1210:
            case 1211:
            case 1212:
                extraWhere = buildSettingSelection(url, where);
                count = db.delete(tableName, extraWhere, whereArgs);
                break;
            case 1220:
                Cursor c = null;
                try {
                    // Looks up the resource first to learn its file name. Only the file named by
                    // the first matching row is removed, and a URI matching no row deletes
                    // nothing.
                    c = query(url, new String[] { "resource_base_id" }, null, null, null);
                    if (c.moveToFirst()) {
                        String filename = c.getString(0);
                        extraWhere = buildResourceSelection(url, where);
                        count = db.delete(tableName, extraWhere, whereArgs);
                        File externaldir = getContext().getDir("res_dl", Context.MODE_PRIVATE);
                        File externalfile = new File(externaldir, filename);
                        if (externalfile.exists()) {
                            externalfile.delete();
                        }
                    } else {
                        count = 0;
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                break;

            default:
                // Handles the "#" forms. For emails/12 with where "is_unread=1" the selection
                // becomes: _id=12 AND (is_unread=1).
                String segment = url.getPathSegments().get(1);
                extraWhere = "_id=" + segment;
                if (!TextUtils.isEmpty(where)) {
                    extraWhere += " AND (" + where + ")";
                }
                count = db.delete(tableName, extraWhere, whereArgs);
                break;
        }
        Log.v("Z7ContentProvider", "notify " + url + " of removed records:" + count);
        // This notifies the resolver directly, so it is not queued when inside a batch.
        getContext().getContentResolver().notifyChange(url, null);

        // Email and account deletions also broadcast an event restricted to holders of the
        // ACCESS_EVENTS permission.
        if (match == 1001 || match == 1020) {
            Intent emailRemoved = new Intent("com.pelvitec.Z7.EMAIL_REMOVED");
            getContext().sendBroadcast(emailRemoved, "com.pelvitec.Z7.permission.ACCESS_EVENTS");
        }
        // Removing sync rows additionally notifies syncRemovedUri.
        if (match == 1050 || match == 1051) {
            notifyChange2(EmailContract.syncRemovedUri);
        }

        return count;
    }

    /**
     * Combines the caller's where with a resource_base_id filter taken from path segment 1,
     * escaped with sqlEscapeString. An empty where or segment is skipped.
     */
    private String buildResourceSelection(Uri uri, String where) {
        String baseid = "";
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 1) {
            baseid = segments.get(1);
        }

        WhereBuilder builder = new WhereBuilder();
        if (!TextUtils.isEmpty(where)) {
            builder.addSelection(where);
        }

        if (!TextUtils.isEmpty(baseid)) {
            builder.addSelection("resource_base_id=" + DatabaseUtils.sqlEscapeString(baseid));
        }

        return builder.buildSelection();
    }

    /**
     * Reads category from segment 1 and key from segment 2 when present, escapes each, and adds
     * them with the caller's where. For dbprefs/general/theme it adds key='theme' and
     * category='general'.
     */
    private String buildSettingSelection(Uri uri, String where) {
        String key = null;
        String category = null;
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 2) {
            key = segments.get(2);
        }
        if (segments.size() > 1) {
            category = segments.get(1);
        }

        WhereBuilder builder = new WhereBuilder();
        if (!TextUtils.isEmpty(where)) {
            builder.addSelection(where);
        }

        if (!TextUtils.isEmpty(key)) {
            builder.addSelection("key=" + DatabaseUtils.sqlEscapeString(key));
        }

        if (!TextUtils.isEmpty(category)) {
            builder.addSelection("category=" + DatabaseUtils.sqlEscapeString(category));
        }

        return builder.buildSelection();
    }

    /**
     * Mirror of delete: updateByMatch runs in its own transaction unless a batch is active, and a
     * positive count notifies the request URI. The count is named "deleted" but holds updated
     * rows.
     */
    @Override
    public final int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        int deleted = 0;
        final boolean isInBatch = isInBatch();
        if (!isInBatch) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                deleted = updateByMatch(uri, values, where, selectionArgs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            deleted = updateByMatch(uri, values, where, selectionArgs);
        }
        if (deleted > 0) {
            notifyUri(uri, false);
        }
        return deleted;
    }

    /**
     * Email-side update, shaped like deleteRecords. Email writes first derive _from_email and
     * encrypt text fields. The URI is notified directly even when the count is zero.
     */
    public int updateRecords(Uri url, ContentValues values, String where, String[] whereArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        String tableName = getTableName(url);
        String extraWhere = null;

        switch (uriMatcher.match(url)) {
            case 1001: // emails
                // Collection emails fall through to the plain update, which uses the caller's
                // where.
                setFromEmail(values);
                encryptMessageFields(values);
            case 1010: // folders
            case 1020: // accounts
            case 1031: // search
            case 1040: // attachments
            case 1050: // sync
            case 1060: // settings
            case 1062: // pending actions
            case 1070: // service_info
            case 1080: // notification
            case 1090: // FIELDMAP
            case 1200: // third party apps
            case 1230: // easkeymap
            case 1400: // timescape
                count = db.update(tableName, values, where, whereArgs);
                break;
            // emails/# prepares the values the same way and then falls into the default case,
            // which adds the _id filter from the path.
            case 1002:
                setFromEmail(values);
                encryptMessageFields(values);
            default:
                String segment = url.getPathSegments().get(1);
                extraWhere = "_id=" + segment;
                if (!TextUtils.isEmpty(where)) {
                    extraWhere += " AND (" + where + ")";
                }
                count = db.update(tableName, values, extraWhere, whereArgs);
                break;
            // Java matches these labels even though they follow default, so dbprefs and resources
            // still get their own path-based selections.
            case 1210:
            case 1211:
            case 1212:
                extraWhere = buildSettingSelection(url, where);
                count = db.update(tableName, values, extraWhere, whereArgs);
                break;
            case 1220:
                extraWhere = buildResourceSelection(url, where);
                count = db.update(tableName, values, extraWhere, whereArgs);
                break;
        }
        Log.v("Z7ContentProvider", "Notifying update with URI:" + url);
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    /**
     * IM updates, built the same way as deleteByMatch: table, selection and optional id filter,
     * with codes not listed handed to updateRecords.
     */
    private int updateByMatch(final Uri uri, final ContentValues values, final String where,
            final String[] selectionArgs) {
        StringBuilder query = new StringBuilder();
        if (where != null) {
            query.append(where);
        }
        int match = uriMatcher.match(uri);
        String table = null;
        String column = null;
        String id = null;
        boolean notifyContactList = false;
        boolean notifyMessage = false;
        int ret = 0;
        switch (match) {
            case 18: // contacts
            case 20: // contactsBarebone
                table = "contacts";
                break;
            case 22: // contacts/account/#
                // Filters by account rather than _id. For contacts/account/5 the selection gains
                // account='5'.
                id = uri.getPathSegments().get(2);
                column = "account";
                table = "contacts";
                break;
            case 27: // contacts/#
                id = uri.getPathSegments().get(1);
                table = "contacts";
                break;
            case 34: // contactLists/#
                id = uri.getPathSegments().get(1);
                table = "contactList";
                notifyContactList = true;
                break;

            case 40: // presence
                table = "presence";
                break;
            case 50: // messages
                table = "messages";
                break;
            case 51: // messagesBy/#/*
                appendCondition(query, "account", "=", uri.getPathSegments().get(1));
                appendCondition(query, "contact", "=",
                        decodeUrlSegment(uri.getPathSegments().get(2)));
                table = "messages";
                notifyMessage = true;
                break;
            case 52: // messages/#
                id = uri.getPathSegments().get(1);
                table = "messages";
                notifyMessage = true;
                break;
            case 60: // avatars
                table = "avatars";
                break;
            case 61: // avatars/#
                id = uri.getPathSegments().get(1);
                table = "avatars";
                break;
            case 62: // avatarsBy/#/#
                id = uri.getPathSegments().get(2);
                column = "account_id";
                table = "avatars";
                break;
            case 70: // chats
                table = "chats";
                break;
            case 72: // chats/#
                id = uri.getPathSegments().get(1);
                column = "contact_id";
                table = "chats";
                break;

            case 101: // invitations/#
                id = uri.getPathSegments().get(1);
                table = "invitations";
                break;

            case 1230: // easkeymap
                table = "easkeymap";
                break;
            default:
                return updateRecords(uri, values, where, selectionArgs);
        }
        if (column == null) {
            column = "_id";
        }
        if (id != null) {
            appendCondition(query, column, "=", id);
        }
        Log.d("Z7ContentProvider", "update " + uri + " WHERE " + query.toString());
        // The update runs on the writable database, inside whatever transaction update or
        // applyBatch has open.
        ret = dbHelper.getWritableDatabase().update(table, values, query.toString(), selectionArgs);

        if (ret > 0) {
            Uri notifyUri = null;
            if ((match == 70) || (match == 72) || (match == 40) || (match == 41) || (match == 20)) {
                notifyUri = ContactContract.contactsUri;
            } else {
                if (notifyMessage) {
                    Log.d("Z7ContentProvider", "notify change for " + MessageContract.messagesUri);
                    notifyUri = MessageContract.messagesUri;
                } else if (notifyContactList) {
                    notifyUri = ContactListContract.contactListsUri;
                }
            }

            notifyChange2(notifyUri);
        }

        return ret;
    }

    /**
     * Runs all operations inside one transaction with the batch flag set, so the write methods
     * skip their own transactions and queue notifications. Queued URIs are sent after
     * setTransactionSuccessful but before endTransaction. Any exception leaves the transaction
     * unmarked, so endTransaction rolls everything back.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList operations)
            throws OperationApplicationException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            inBatch.set(true);
            int numOperations = operations.size();
            ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                ContentProviderOperation operation = (ContentProviderOperation) operations.get(i);
                // Lets other threads use the database between operations that allow yielding. The
                // 500 ms value is the delay passed to yieldIfContendedSafely.
                if (i > 0 && operation.isYieldAllowed()) {
                    db.yieldIfContendedSafely(500L);
                }
                // Passing results lets later operations use back-references to URIs or counts
                // produced by earlier ones.
                results[i] = operation.apply(this, results, i);
            }
            db.setTransactionSuccessful();
            ArrayList<Uri> pendingUris = (ArrayList<Uri>) pendingNotifyUris.get();
            if (pendingUris != null) {
                ContentResolver resolver = getContext().getContentResolver();
                for (Uri uri : pendingUris) {
                    Log.d("Z7ContentProvider", "notify change to:" + uri);
                    // Queued notifications use the two-argument notifyChange, so the syncToNetwork
                    // choice made when they were queued is not carried over.
                    resolver.notifyChange(uri, null);
                }
            }
            pendingNotifyUris.set(null);
            return results;
        } finally {
            // Cleared in finally so a failed batch does not leave the thread marked as in a batch.
            inBatch.set(false);
            db.endTransaction();
        }
    }

    /**
     * A thread that never set the flag reads null, which counts as not in a batch.
     */
    private boolean isInBatch() {
        return inBatch.get() != null && ((Boolean) inBatch.get()).booleanValue();
    }

    /**
     * Creates the per-thread list on first use and skips duplicates, so each URI is notified once
     * per batch.
     */
    private void addPendingNotify(Uri uri) {
        if (uri == null) {
            return;
        }
        ArrayList<Uri> pendingUris = (ArrayList<Uri>) pendingNotifyUris.get();
        if (pendingUris == null) {
            pendingUris = new ArrayList<Uri>();
            pendingNotifyUris.set(pendingUris);
        }
        if (!pendingUris.contains(uri)) {
            Log.d("Z7ContentProvider", "add notifyChange uri:" + uri);
            pendingUris.add(uri);
        }
    }

    private void notifyChange2(Uri uri) {
        notifyUri(uri, true);
    }

    /**
     * The single point for change notifications from the write paths. It ignores null, queues the
     * URI during a batch, and otherwise notifies immediately with the given syncToNetwork flag.
     */
    private void notifyUri(Uri uri, boolean syncToNetwork) {
        if (uri == null) {
            return;
        }
        if (isInBatch()) {
            addPendingNotify(uri);
        } else {
            getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
        }
    }

    /**
     * Maps a URI code to its table name. For the timescape email codes it returns the full join
     * text instead. IM codes other than contacts and contacts/# throw IllegalArgumentException.
     */
    static String getTableName(Uri url) {
        String table = null;

        int match = uriMatcher.match(url);
        switch (match) {
            case 1001: // emails
            case 1002:
                table = "emails";
                break;
            case 1010: // folders
            case 1011:
                table = "folders";
                break;
            case 1020: // accounts
            case 1021:
                table = "accounts";
                break;
            case 1031: // search
            case 1032:
                table = "search";
                break;
            case 1040: // attachments
            case 1041:
                table = "attachments";
                break;
            case 1050: // sync
            case 1051:
                table = "sync";
                break;
            case 1060: // settings
            case 1061:
                table = "settings";
                break;
            case 1062: // PENDING
            case 1063:
                table = "pending";
                break;
            case 1070: // service_info
            case 1071:
                table = "service_info";
                break;
            case 1080: // notification
            case 1081:
                table = "notification";
                break;
            case 1090: // fieldmap
            case 1091:
                table = "fieldmap";
                break;
            case 1200: // Third Party Apps
                table = "thirdpartapps";
                break;
            case 1210: // db settings
            case 1211:
            case 1212:
                table = "dbprefs";
                break;
            case 1400: // timescape
            case 1401:
                table = "timescape";
                break;
            case 1410: // timescape emails
            case 1411:
                table = "emails LEFT OUTER JOIN folders ON (emails.folder_id = folders._id) LEFT OUTER JOIN accounts ON (emails.account_id = accounts._id) LEFT OUTER JOIN timescape ON (timescape.email_id = emails._id)";
                break;
            case 1220:
                table = "resources";
                break;
            case 1230: // easkeymap
                table = "easkeymap";
                break;
            case 18: // contacts
            case 27: // contacts/#
                table = "contacts";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }

        return table;
    }

    /**
     * URLDecoder also turns "+" into a space, so for example "a+b%40c" becomes "a b@c". UTF-8 is
     * always supported, so the fallback only keeps the raw segment.
     */
    private static String decodeUrlSegment(final String urlSegment) {
        String ret;
        try {
            ret = URLDecoder.decode(urlSegment, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ret = urlSegment;
        }
        return ret;
    }

    /**
     * Appends "c e value", ANDed onto any existing text. appendValueToSql quotes and escapes
     * strings but leaves numbers bare, so "account", "=", "5" gives account='5' and "mode", "!=",
     * 7 gives mode!=7.
     */
    private static void appendCondition(final StringBuilder query, final String c,
            final String e, final Object value) {
        if (query.length() > 0) {
            query.append(" AND ");
        }
        query.append(c).append(e);
        if (value != null) {
            DatabaseUtils.appendValueToSql(query, value);
        }
    }

    /**
     * Appends a raw condition, ANDed onto existing text. The condition is used exactly as given.
     */
    private static void appendAnd(final StringBuilder query, String condition) {
        if (query.length() > 0) {
            query.append(" AND ");
        }
        query.append(condition);
    }

    /**
     * Only resources/... is served. openFileHelper queries the URI for its _data column, which
     * case 1220 in query exposes, and opens that file in the requested mode.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if ("resources".equals(segments.get(0))) {
            return openFileHelper(uri, mode);
        } else {
            throw new UnsupportedOperationException("not supported for that URI");
        }
    }

    /**
     * One-row, one-column cursor: setup_completed is 1 when canUseMsisdn is true and 0 otherwise.
     */
    private Cursor setupCompletedCursor() {
        boolean isSetupCompleted = UnsharedCommon.canUseMsisdn();
        MatrixCursor cur = new MatrixCursor(new String[] { "setup_completed" });
        cur.addRow(new Integer[] { isSetupCompleted ? 1 : 0 });
        return cur;
    }

    /**
     * One-row cursor holding a localized status string, chosen by whether canUseMsisdn is true.
     */
    private Cursor timescapeSettingCursor() {
        boolean isMsisdnSet = UnsharedCommon.canUseMsisdn();

        int stringResource = -1;
        if (isMsisdnSet) {
            stringResource = R.string.timescape_account_setup_completed;
        } else {
            stringResource = R.string.timescape_account_setup_required;
        }
        MatrixCursor cur = new MatrixCursor(new String[] { "setting_text" });
        cur.addRow(new String[] { getContext().getString(stringResource) });
        return cur;
    }

    /**
     * Splits a full mail address into a name and address part
     * 
     * @param fullName The string to split
     * @return An array with 2 elements. [name][email]
     */
    static String[] splitEmailAddress(final String fullName) {
        String[] retVal = new String[2];
        if (fullName == null) {
            return retVal;
        }
        int addressStartPos;
        int addressEndPos;
        addressStartPos = fullName.lastIndexOf("<");
        addressEndPos = fullName.lastIndexOf(">");
        if (addressEndPos < addressStartPos) {
            addressEndPos = fullName.length();
        }
        if (addressStartPos > -1) {
            retVal[0] = fullName.substring(0, addressStartPos);
            retVal[1] = fullName.substring(addressStartPos + 1, addressEndPos);
        } else {
            retVal[0] = fullName;
            if (fullName.contains("@")) {
                retVal[1] = fullName;
            }
        }
        return retVal;
    }
}
