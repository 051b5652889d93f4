/*
 * Helpers for the application's user interface, built on resources, shared preferences, the
 * content providers and the connected background service. Dialog factories inflate a layout, fill
 * in text and attach listeners; about text is read from a raw resource and its tokens are replaced
 * with brand, version and build values. Icon and name lookups match lowercased provider-name
 * prefixes, and the state helpers turn account status codes or combined account flags into a
 * status value or a drawable id. Three fields are built lazily and kept for the life of the
 * process: the account-to-icon cache, the language-to-charset table and the shared calendar.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.service2.ErrorDialogHandler;
import com.pelvitec.Z7.a.im.InstantMessagingService;
import com.pelvitec.Z7.app.im.SignOutAccountListAdapter;
import com.pelvitec.Z7.client.account.AccountRecord;
import com.pelvitec.Z7.client.account.ClientAccount;
import com.pelvitec.Z7.logging.ConnectionStatus;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.provider.FoldersContract;
import com.pelvitec.Z7.service.persistence.FolderSyncSettings;
import com.pelvitec.Z7.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Miscellaneous utilities used by the application UI
 */
public class AppUtilities {

    /**
     * Maps an Integer account id to the provider icon drawable id that getCachedScope resolved for
     * it; created on first use and never cleared here.
     */
    private static HashMap scopeCache;

    /**
     * Resolves the brand id shown on the about page and sent in the help URL.
     */
    private static String getBrandId() {
        SharedPreferences prefs = UnsharedCommon.getDefaultPrefs();
        String brandId = prefs.getString("brand_id", "");
        if (CommonUtils.isNullOrEmpty(brandId)) {
            // An empty or absent "brand_id" preference falls back to the packaged brand id string
            // resource.
            brandId = UnsharedCommon.getStringRes(R.string.general_brand_id);
        }
        return brandId;
    }

    public static final Calendar calendar = Calendar.getInstance();

    /**
     * Icons that shown for statuses
     */
    public static final int[] stateIcons = {R.drawable.paused,
            R.drawable.insync, R.drawable.error, R.drawable.notpushing,
            R.drawable.receiving};
    
    /**
     * Creates an about {@link android.app.Dialog}
     */
    public static Dialog createAboutDialog(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.menu_item_about);
        builder.setIcon(android.R.drawable.ic_dialog_info);

        // Inflated with a null parent, because the dialog becomes the parent once the view is
        // handed to the builder.
        View v = LayoutInflater.from(ctx).inflate(R.layout.about_dialog, null);
        WebView webView = (WebView) v.findViewById(R.id.content);

        // The template's tokens are replaced before loading, so the WebView never shows the raw
        // placeholders.
        String text = readAboutText(ctx);
        if (null != text) {
            text = fillAboutTemplate(ctx, text);
            // A null base URL with "about:blank" as history URL loads the filled HTML as inline
            // data.
            webView.loadDataWithBaseURL(null, text, "text/html", "utf-8",
                    "about:blank");
        }

        builder.setView(v);
        
        // The layout has its own button rather than a dialog button, so it gets a listener that
        // dismisses the created dialog; this needs the dialog object, which is why create() comes
        // first.
        Button button = (Button)v.findViewById(R.id.button);
        AlertDialog alertDialog = builder.create();
        button.setOnClickListener(new DismissOnClickListener(alertDialog));
        return alertDialog;
    }

    /**
     * Inserts values inside about message template
     * 
     * @return filled template
     */
    private static String fillAboutTemplate(Context ctx, String text) {
        // Build number and date come from string resources, so they reflect values packaged with
        // the app.
        String build_num = ctx.getString(R.string.general_binary_version);
        String build_date = ctx.getString(R.string.general_build_date);

        // String.replace swaps every occurrence of each token. The "_str@" tokens get localized
        // labels and the plain tokens get values, so "@brand_str@: @brand@" becomes the brand
        // label, a colon and the brand id.
        return text
                .replace("@product_name_str@",
                        ctx.getString(R.string.general_product_name))
                .replace("@brand_str@",
                        ctx.getString(R.string.about_page_lb_brand))
                .replace("@version_str@",
                        ctx.getString(R.string.about_page_lb_version))
                .replace("@tech_address_str@",
                        ctx.getString(R.string.about_page_lb_7tp_address))
                .replace("@build_number_str@",
                        ctx.getString(R.string.about_page_lb_build_number))
                .replace("@build_date_str@",
                        ctx.getString(R.string.about_page_lb_build_date))
                .replace("@brand@", getBrandId())
                .replace("@version@", ctx.getString(R.string.version_name))
                .replace("@address@", UnsharedCommon.getLocalAddress())
                .replace("@build_number@", build_num)
                .replace("@build_date@", build_date)
                .replace("@copyright@", ctx.getString(R.string.product_copyright));
    }

    /**
     * Reads about message from raw resource
     * 
     * @return raw about message
     */
    private static String readAboutText(final Context ctx) {
        // The stream is closed in the finally block below, whether reading succeeds or fails.
        final InputStream is = ctx.getResources().openRawResource(
                R.raw.about);
        // Reads in 4096-byte chunks into a growing byte stream, so the resource may be any length.
        final byte[] buffer = new byte[4096];
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(
                buffer.length);
        try {
            while (true) {
                final int bytesRead = is.read(buffer, 0, buffer.length);
                // read returns -1 only at end of stream; a zero-length read just loops again.
                if (bytesRead == -1)
                    break;
                baos.write(buffer, 0, bytesRead);
            }
        } catch (final IOException e) {
            // On a read error the text read so far is still returned, so the about page may show
            // partial content.
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "Utility", "getAboutText", e);
            }
        } finally {
            // Both streams are closed in one try block; if closing the input throws, the byte
            // stream close is skipped, which loses nothing for an in-memory stream.
            try {
                is.close();
                baos.close();
            } catch (final IOException e) {
                // Ignore
            }
        }
        // Decoded with the platform default charset, so the raw file must use that encoding for
        // non-ASCII text to show correctly.
        return new String(baos.toByteArray());
    }

    /**
     * Checks if any activity handles this intent
     * 
     * @return <code>true</code> if an activity for this intent exists, otherwise false
     */
    public static boolean isIntentHandled(Context context, Intent intent){
        PackageManager pm = context.getPackageManager();
        // With flags 0 every matching activity counts, including ones without the default
        // category; an empty list means no activity could start the intent.
        List<ResolveInfo> l = pm.queryIntentActivities(intent, 0);
        if (l.isEmpty()) {
            return false;
        }
        return true;
    }
    
    /**
     * Creates a {@link android.app.Dialog} to approve or decline a subscription request
     */
    public static Dialog createSubscriptionDialog(Activity activity, int dialogId, Z7App app, ErrorDialogHandler dialogHandler, String from, int accountId){
        // The IM service for this account receives the approve or decline request for the sender
        // named in "from".
        InstantMessagingService imService = app.getRequestDispatcher().getImService(accountId);
        // Both button listeners share this callback, which calls activity.removeDialog(dialogId)
        // when the result arrives, so the managed dialog is discarded rather than reused.
        RemoveDialogCallback callback = new RemoveDialogCallback(activity, dialogId);
        
        // The prompt string is formatted with the sender, so the resource is expected to hold one
        // format argument.
        return new Builder(activity)
        .setTitle(activity.getString(R.string.subscriptions))
        .setMessage(activity.getString(R.string.subscription_prompt, from))
        .setPositiveButton(activity.getString(R.string.approve_subscription), new AcceptSubscriptionListener(from, imService, callback))
        .setNegativeButton(activity.getString(R.string.decline_subscription), new DeclineSubscriptionListener(from, imService, callback))
        .create();
    }
    
    /**
     * Creates a {@link android.app.Dialog} for sign out options screen
     */
    public static Dialog createSignOutDialog(Context context, DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener, List listAccounts) {

        // Shows the accounts that can be signed out in a list, with a single sign-out button whose
        // click goes to the caller's listener.
        Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.mainmenu_icon_im);
        builder.setTitle(R.string.im_menu_sign_out);
        final LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater
        .inflate(R.layout.im_sign_out_dialog, null);
        
        // The list view lookup is logged at SEVERE when it fails to find the view.
        ListView listView = (ListView)view.findViewById(R.id.im_sign_out_accouunt_list);
        if (listView == null) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger
                .log(Level.SEVERE, "Utility", "getSignOutDialog error: list view NOT found!!!");
            }
        }

        builder.setView(view);
        // The caller's listener decides what signing out does; the dialog itself only gathers the
        // choice through the adapter.
        builder.setPositiveButton(R.string.im_menu_sign_out, 
                listener);

        AlertDialog dialog = builder.create();
        // The adapter gets the created dialog, so it has to be built after builder.create().
        listView.setAdapter(new SignOutAccountListAdapter(context, listAccounts, dialog));
        // The dismiss listener runs however the dialog closes, whether by button, back key or
        // touch outside.
        dialog.setOnDismissListener(dismissListener);

        return dialog;
    }
    
    /**
     * Creates a simple {@link android.app.Dialog} which shows the message provided
     * 
     * @return an alert dialog with a title, text and an Ok button to dismiss dialog
     */
    public static Dialog createAlertDialog(Context context, String title,
            String text, DialogInterface.OnClickListener listener) {
        
        // Delegates with isTncFormat false, giving a dialog with only an OK button.
        return createAlertDialog(context, title, text, listener, false);
    }
    
    /**
     * Creates a simple {@link android.app.Dialog} which shows the message provided
     * 
     * @param isTncFormat - flag to check if message is Terms and Conditions
     * @return an alert dialog with a title, text and an Ok button to dismiss dialog
     */
    public static Dialog createAlertDialog(Context context, String title,
            String text, DialogInterface.OnClickListener listener, boolean isTncFormat) {
        Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_dialog_info);

        final LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater
        .inflate(R.layout.alert_dialog, null);
        
        TextView textView = (TextView)view.findViewById(R.id.text);
        if (textView == null) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger
                .log(Level.SEVERE, "Utility", "getSimpleTitleTextAlertDialog error: text field NOT found!!!");
            }
        } else {
            // A missing text view is only logged; the dialog is still built with an empty body.
            textView.setText(text);
        }

        builder.setView(view);
        builder.setPositiveButton(context.getString(R.string.button_ok), listener);
        // In the terms-and-conditions form both buttons share one listener, which tells them apart
        // by the "which" argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        if(isTncFormat){
            builder.setNegativeButton(context.getString(R.string.button_decline), listener);            
        }
        return builder.create();
    }

    /**
     * Creates a {@link android.app.Dialog} to show text with buttons tailored for Terms and Conditions check screen
     */
    public static Dialog createTncDialog(Context context, String title, String message, String ok, String decline,
            DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener declineListener) {
        // Unlike createAlertDialog, this has no icon and takes the button labels and a separate
        // listener for each button from the caller.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.tnc_dialog, null);

        TextView textView = (TextView)view.findViewById(R.id.tnc_dialog_text);
        if (textView == null) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "Utility",
                        "getSimpleTitleTextAlertDialog error: text field NOT found!!!");
            }
        } else {
            textView.setText(message);
        }

        builder.setView(view);
        builder.setPositiveButton(ok, okListener);
        builder.setNegativeButton(decline, declineListener);
        // Not cancelable, so the back key cannot close the dialog and the user must accept or
        // decline.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        // After create(), the two buttons are set again on the dialog with the same labels and
        // listeners that were given to the builder.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, ok, okListener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, decline, declineListener);

        return dialog;
    }
    
    /**
     * Provides hyperlink click capability for a {@link android.widget.TextView}
     * 
     * @param listener listener notified when a link is clicked
     * @param text view whose links are replaced
     */
    public static void setLinkClickListener(View.OnClickListener listener, TextView text){
        SpannableString spanText;
        try{
            // Only text held as a SpannableString can be edited in place; any other kind, such as
            // a plain String, throws here and the method returns leaving the view unchanged.
            spanText = (SpannableString) text.getText();
        }catch (Exception e) {
            e.printStackTrace();
            return;
        }
        text.setLinksClickable(true);
        // getUrls returns the URLSpans already in the text, so links must have been made (for
        // example by autolink or HTML) before this call.
        final URLSpan[] spans = text.getUrls();
        if (spans.length > 0) {
            for (int i = 0; i < spans.length; i++) {
                // Each replacement keeps the URL of the old span but sends clicks to the listener.
                CustomURLSpan span = new CustomURLSpan(spans[i].getURL());
                span.setListener(listener);
                final int start = spanText.getSpanStart(spans[i]);
                final int end = spanText.getSpanEnd(spans[i]);
                // getSpanStart returns -1 for a span not attached to this text, so such spans are
                // left as they are.
                if (start >= 0) {
                    spanText.removeSpan(spans[i]);
                    // The new span covers the same characters as the old span.
                    spanText.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * Provides proper Help URL
     */
    public static String getHelpUrl(Context ctx) {
        // The help URL resource holds numbered placeholders "{0}", "{1}" and so on.
        String url = ctx.getString(R.string.general_help_url);
        // Position i fills "{i}": 0 is "help", 1 the brand id, 2 the locale such as "en_US", 3
        // "Android", 4 the device model and 5 an empty string.
        String fill[] = { "help", getBrandId(), Locale.getDefault().toString(), "Android", Build.MODEL, "" };

        // The loop stops at the first index not found in the URL, so placeholders must be numbered
        // in sequence from {0}; with "{0}/{1}" it replaces two and stops at i = 2.
        for (int i = 0; url.contains("{" + i + "}"); ++i) {
            // Indexes past the fill array, such as "{6}", become empty strings.
            String replace = i < fill.length ? fill[i] : "";
            url = url.replace("{" + i + "}", replace);
        }
        return url;
    }

    public static boolean isLatestUpgradeTypeZero() {
        // -1 is the default, so with no stored upgrade type this returns false.
        int latestUpgradeType = UnsharedCommon.getDefaultPrefs().getInt("latest_upgrade_type", -1);
        return latestUpgradeType == 0;
    }
    
	/**
	 * Checks if the value of the parameter 'from' or 'to' define a scope change
	 * such as upgrade or downgrade
	 * 
	 * @param from
	 * @param to
	 */
	public static boolean isScopeChange(int from, int to) {
		// True whenever exactly one of the two values is 7; from 3 to 7 or 7 to 3 is a change,
		// while 7 to 7 or 3 to 1 is not.
		return isScopeDowngrade(from, to) || isScopeUpgrade(from, to);
	}

	/**
	 * Checks if the value of the parameter 'from' or 'to' define a scope
	 * downgrade
	 * 
	 * @param from
	 * @param to
	 */
	public static boolean isScopeDowngrade(int from, int to) {
		// A downgrade means leaving 7: from 7 to 3 returns true, and 7 to 7 returns false.
		return from == 7 && to != 7;
	}

	/**
	 * Checks if the value of the parameter 'from' or 'to' define a scope upgrade
	 * 
	 * @param from
	 * @param to
	 */
	public static boolean isScopeUpgrade(int from, int to) {
		// An upgrade means entering 7: from 3 to 7 returns true, and 3 to 1 returns false.
		return from != 7 && to == 7;
	}
    
    public static Map getFolderSettingsMap(int accountId) {
        
        Map map = null;
        // Without a connected service there is nothing to ask, and null is returned.
        if(Z7App.getInstance().isServiceConnected()) {
            
            try {
                // A remote call that fails is printed and also yields null, so callers must handle
                // null.
                map = Z7App.getInstance().getServiceInterface().getMapForAccount(
                        accountId);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        return map;
    }

	public static FolderSyncSettings getFolderSyncSettings(int accountId, int folderId) {
		FolderSyncSettings folderSyncSettings = null;

		// Settings come from the service map, which is keyed by Integer folder id, as the lookup
		// below shows.
		Map folderSyncSettingsMap = getFolderSettingsMap(accountId);

		// A null or empty map gives null, meaning no settings are known for the folder.
		if ((folderSyncSettingsMap != null) && (!folderSyncSettingsMap.isEmpty())) {
			folderSyncSettings = (FolderSyncSettings) folderSyncSettingsMap.get(Integer.valueOf(folderId));
		}
		return folderSyncSettings;

	}
	
	public static boolean isFolderKeptInSync(int accountId, int folderId, int folderType){
	    boolean kept = false;
	    
	    // The settings lookup is keyed by the folderType argument, while folderId is used only in
	    // the database query below.
	    FolderSyncSettings settings = getFolderSyncSettings(accountId, folderType);
	    if(settings != null){
	        // When second() is false the stored flag first() is the answer; otherwise the folder's
	        // own row in the folders provider decides.
	        if (!settings.second()) {
	              kept = settings.first();
	            }
	        else {

	              String[] projection = new String[] {
	                "kept_in_sync"
	              };

	              // Selects the single folder row of the given account by its _id.
	              CharSequence where = "account_id=" + accountId + " AND _id=" + folderId;
	              Cursor c = Z7App.getInstance().getContentResolver().query(FoldersContract.CONTENT_URI, projection, where.toString(), null, null);
	              try {
	                if ((c != null) && (c.moveToFirst()))
	                {
	                  // The column is read as a short, and any nonzero value counts as kept in
	                  // sync.
	                  kept = c.getShort(0) != 0;
	                }
	                else if (Z7Logger.isLoggable(Level.SEVERE))
	                {
	                  // A missing row or null cursor leaves kept false and logs at SEVERE.
	                  Z7Logger.log(Level.SEVERE, "ANSharedCommon", "Failed to get " + folderId + " folder");
	                }
	              }
	              finally
	              {
	                // The cursor is closed in finally, so a failure while reading does not leak
	                // it.
	                if (c != null)
	                  c.close();
	              }
	        }
	    }
	    return kept;
	}


    /**
     * Checks if user has non-paused Email or Calendar/Address book accounts.
     */
    public static boolean hasActiveSyncFolders() {
        boolean hasActiveSyncFolders = false;

        ContentResolver resolver = Z7App.getInstance().getContentResolver();
        // Counts accounts in scopes 0, 1, 2, 3 or 8 whose status is not 5; getAccountSyncState
        // uses the same filter when accountId is 0.
        Cursor cursor = resolver.query(AccountContract.accountsUri, new String[] { "_id" },
                "scope IN (0, 1, 2, 3, 8) AND status!=5", null, null);
        if (cursor != null) {
            try {
                // Only the row count matters, so the cursor is never moved.
                hasActiveSyncFolders = cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }

        return hasActiveSyncFolders;
    }

  public static int getStateIconIndex(int state)
  {
    // The result is an index into stateIcons; 2 (the error icon) is the default for any state not
    // listed.
    int index = 2;
    switch (state) {
    // State 9 maps to index 0, the paused icon.
    case 9:
      index = 0;
      break;
    // States 0 to 3 map to index 1, the in-sync icon.
    case 0:
    case 1:
    case 2:
    case 3:
      index = 1;
      break;
    // State 7 maps to index 4, the receiving icon.
    case 7:
      index = 4;
      break;
    // State 10 sets index 3, the not-pushing icon; the empty cases 4, 5, 6 and 8 after it change
    // nothing, so they keep 2 and state 10 keeps 3.
    case 10:
      index = 3;
    case 4:
    case 5:
    case 6:
    case 8:
    }
    return index;
  }

    /**
     * Returns generic icon based on provider name
     */
    public static int getAccountIcon(String name) {
        // Type 0 asks UnsharedCommon for the generic provider icon.
        return UnsharedCommon.getProviderIcon(name, 0);
    }

    /**
     * Returns large icon based on provider name
     */
    public static int getLargeAccountIcon(String name) {
        // Type 5 asks for the large variant, matching the type 5 branches in getProviderIconRes.
        return UnsharedCommon.getProviderIcon(name, 5);
    }

    /**
     * Shows the soft keyboard for the view after a short delay
     */
    public static void hideKeyboardAfterDelay(View view, Activity activity) {
        // Gets the input method manager that the delayed runnable will use.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // new Handler() binds to the calling thread's Looper, so this must run on a thread with
        // one, usually the UI thread; the runnable runs 500 ms later.
        new Handler().postDelayed(new ShowKeyboardRunnable(imm, view), 500L);
    }
    
    /**
     * Provides an icon for the account 
     * 
     * @param name - account provider (prefix) 
     * @param type - 5 selects the large icon where one exists
     */
    public static int getProviderIconRes(String name, int type) {
        // A null name gets the generic "other" icon.
        if (name == null) {
            return R.drawable.email_tab_icon_other;
        }
        
        // Matching is case-insensitive and by prefix only, so "Gmail_work" matches "gmail".
        String prefix = name.toLowerCase();
        
        // Checks run in order and the first matching prefix wins, so a name is matched only
        // against the prefixes above it.
        if (prefix.startsWith("aim")) {
        	return R.drawable.aim;
        }
        else if (prefix.startsWith("gmail") || prefix.startsWith("googlemail")) {
            // Type 5 picks the big icon for Google, Yahoo, AOL and MSN names; the other providers
            // have one icon whatever the type.
            return (type == 5 ? R.drawable.gtalk_big : R.drawable.tab_icon_google);
        }
        else if (prefix.startsWith("yahoo")) {
            return (type == 5 ? R.drawable.yahoo_big : R.drawable.tab_icon_yahoo);
        }
        else if (prefix.startsWith("aol")) {
            return (type == 5 ? R.drawable.aol_big : R.drawable.tab_icon_aol);
        }                
        else if (prefix.startsWith("msn") || prefix.startsWith("hotmail")) {
            return (type == 5 ? R.drawable.msn_big : R.drawable.tab_icon_msn);
        }
        else if (prefix.startsWith("icq")) {
            return R.drawable.icq_big;
        }
         else if (prefix.startsWith("work")) {
            return R.drawable.work;
        }         
        else if (prefix.startsWith("orange")) {
            return R.drawable.orange;
        }       
        else if (prefix.startsWith("wanadoofr")) {
            return R.drawable.wanadoofr;
        }
        else if (prefix.startsWith("mymetromail")) {
            return R.drawable.tab_icon_mymetromail;
        }
        else if (prefix.startsWith("uol")) {
            return R.drawable.uol;
        }       
        else if (prefix.startsWith("claro") || prefix.startsWith("porta")) {
            return R.drawable.claro;
        }       
        else if (prefix.startsWith("comcel") || prefix.startsWith("telcel")) {
            return R.drawable.comcel;
        }
        else if (prefix.startsWith("verizon")) {
            return R.drawable.verizon;
        }
        else if (prefix.startsWith("brand") || prefix.startsWith("home")) {
            return R.drawable.tab_icon_home;
        }
        else if (prefix.startsWith("search")) {
            return R.drawable.tab_icon_search;
        }
         else {
            return R.drawable.email_tab_icon_other;
        }
    }

    /** Returns icon based on connection status */
    public static int getStatusIcon(final ConnectionStatus status) {
        // Each status except PAUSED, CONNECTED, TRIGGERS and NO_CONNECTION falls through to the
        // not-pushing icon, for example QUIET_TIME, ROAMING and BATTERY_LOW.
        if (status == ConnectionStatus.PAUSED) {
            return R.drawable.paused;
        }
        if (status == ConnectionStatus.CONNECTED || status == ConnectionStatus.TRIGGERS) {
            return R.drawable.insync;
        }
        if (status == ConnectionStatus.NO_CONNECTION) {
            return R.drawable.error;
        }
        return R.drawable.notpushing;
    }

    public static CharSequence[] formatKilobyteEntries(Context context,
            CharSequence[] entries) {
        // The output has the same length and order as the input, so it can be paired with the
        // original value list.
        CharSequence displayEntries[] = new CharSequence[entries.length];
        for (int i = 0; i < entries.length; i++) {
            try {
                // The "{0}" placeholder is removed and the number is prepended. For example, "50"
                // becomes "50" followed by the rest of the kilobytes label.
                // -1, the lists' unlimited entry, is no limit.
                int kilobytes = Integer.parseInt(entries[i].toString());
                // The -1 check runs on the parsed number, so the entry "-1" shows the no-limit
                // text.
                displayEntries[i] = kilobytes == -1 ? context.getString(R.string.prefs_no_limit) : kilobytes
                        + context.getResources().getString(
                                R.string.prefs_kilobytes)
                                .replace("{0}", "");
            } catch (NumberFormatException e) {
                // An entry that is not an integer is logged and its slot stays null.
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "Utility",
                            "format error with value " + entries[i]);
                }
            }
        }
        return displayEntries;
    }

    /** Reformat numerical entries as [1 day, 7 days, 14 days, 1 month] etc. */
    public static CharSequence[] formatDayEntries(Context context,
            CharSequence[] entries, boolean basic) {
        // Output slots follow input order; a slot stays null when parsing fails.
        CharSequence displayEntries[] = new CharSequence[entries.length];
        Resources r = context.getResources();
        for (int i = 0; i < entries.length; i++) {
            try {
                int numDays = Integer.parseInt(entries[i].toString());
                // "1" gets the one-day string instead of "1" followed by the days label.
                if (numDays == 1) {
                    displayEntries[i] = r
                            .getString(R.string.settings_one_day);
                } else if (basic && numDays == 7) {
                    displayEntries[i] = r
                            .getString(R.string.settings_one_week);
                } else {
                    // Any other number is prefixed to the days label, so "14" becomes "14 "
                    // followed by that label.
                    displayEntries[i] = numDays
                            + " "
                            + r
                                    .getString(R.string.settings_mail_days);
                }
            } catch (NumberFormatException e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "UnsharedCommon",
                            "format error with value " + entries[i]);
                }
            }
        }
        return displayEntries;
    }
    
    
    public static String getAccountDisplayName(String name, int type, String text){
        
        // A null name falls back to the generic "other" account name.
        if (name == null) {
            return  Z7App.getInstance().getResources().getString(R.string.email_account_other);
        }
        
        // Prefixes are compared in lowercase, in the order below, and the first match wins;
        // "googlemail" is checked separately after "gmail".
        String prefix = name.toLowerCase();
        
        if (prefix.startsWith("aim")) {
            
            // Type 5 selects the IM account name and any other type selects the email account
            // name; only AIM, Google, Yahoo, AOL and MSN have both.
            if (type == 5)
            {
                return Z7App.getInstance().getResources().getString(R.string.im_account_aim);
            }
            else
            {
                return Z7App.getInstance().getResources().getString(R.string.email_account_aim);
            }
        } else if (prefix.startsWith("gmail")) {
              if (type == 5)
            {
                return Z7App.getInstance().getResources().getString(R.string.im_account_google);
            }
            else
            {
                return Z7App.getInstance().getResources().getString(R.string.email_account_google);
            }
        } else if (prefix.startsWith("googlemail")) {
                return Z7App.getInstance().getResources().getString(R.string.email_account_googlemail);                
        } else if (prefix.startsWith("orange")) {
                return Z7App.getInstance().getResources().getString(R.string.email_account_orange);                
        } else if (prefix.startsWith("imapisp1")) {
                return Z7App.getInstance().getResources().getString(R.string.email_account_imapisp1);                
        } else if (prefix.startsWith("imapisp2")) {
                return Z7App.getInstance().getResources().getString(R.string.email_account_imapisp2);                
        } else if (prefix.startsWith("wanadoofr")) {
                return Z7App.getInstance().getResources().getString(R.string.email_account_wanadoofr);                
        } else if (prefix.startsWith("mymetromail")) {
                return Z7App.getInstance().getResources().getString(R.string.email_account_mymetromail);                
        } else if (prefix.startsWith("yahoo")) {
            if (type == 5)
            {
                return Z7App.getInstance().getResources().getString(R.string.im_account_yahoo);
            }
            else
            {
                return Z7App.getInstance().getResources().getString(R.string.email_account_yahoo);
            }            
        } else if (prefix.startsWith("aol")) {
            if (type == 5)
            {
                return Z7App.getInstance().getResources().getString(R.string.im_account_aol);
            }
            else
            {
                return Z7App.getInstance().getResources().getString(R.string.email_account_aol);
            }            
        } else if (prefix.startsWith("msn") || prefix.startsWith("hotmail")) {
            if (type == 5)
            {
                return Z7App.getInstance().getResources().getString(R.string.im_account_msn);
            }
            else
            {
                return Z7App.getInstance().getResources().getString(R.string.email_account_msn);
            } 
        } else if (prefix.startsWith("icq")) {
            return Z7App.getInstance().getResources().getString(R.string.im_account_icq);
        } else if (prefix.startsWith("work")) {
            return Z7App.getInstance().getResources().getString(R.string.email_account_work);
        } else {
                
                // Unknown providers use the caller's text, unless the name is empty or the text is
                // null or empty; so name "custom" with text "My mail" gives "My mail".
                if(name.length()==0||CommonUtils.isNullOrEmpty(text)){
        return Z7App.getInstance().getResources().getString(R.string.email_account_other);
                } else{
                    return text;
                }
               
        }
    }
    
    /**
     * Returns a map with unique elements of original map
     */
    public static LinkedHashMap removeDuplicateValues(LinkedHashMap map)
    {
        // LinkedHashMap keeps insertion order, so the result follows the order of the input.
        LinkedHashMap result    = new LinkedHashMap();
        Set<Map.Entry> entrySet     = map.entrySet();
        
        Iterator<Map.Entry> iter   = entrySet.iterator();
        while(iter.hasNext())
        {
            final Map.Entry entry  = iter.next();
            final Object value  = entry.getValue();
            
            // The first key seen for each value is kept: {a=1, b=2, c=1} becomes {a=1, b=2}.
            // containsValue scans the whole result, so the cost grows with the square of the size.
            if (! result.containsValue(value))
            {
                result.put(entry.getKey(), value);
            }
        }
        
        return result;
    }
    
    /**
     * Maps a lowercase ISO language code to a charset name, filled on first use by initEncodings.
     */
    private static HashMap encodingsByLanguage = null;
    /**
     * Only Korean, Chinese and Japanese have entries; every other language falls back to UTF-8 in
     * getDefaultEncoding.
     */
    private static void initEncodings() {
        if (encodingsByLanguage == null) {
            encodingsByLanguage = new HashMap();
            encodingsByLanguage.put("ko", "ks_c_5601-1987");
            encodingsByLanguage.put("zh", "big5");
            encodingsByLanguage.put("ja", "shift_jis");
        }
    }
    
    /**
     * Tries to decode text with the preferred encoding
     */
    public static String reencodeText(String text){
        String reencodedText = text;
        // Null or empty text is returned unchanged, without reading preferences.
        if (! TextUtils.isEmpty(text)) {
            
            // The preference may be "auto", in which case the locale decides the charset.
            String preferredEncoding = getPreferredEncoding();
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Utility", "Unknown encoding, applying " + preferredEncoding);
            }
            try {
                // The string is turned into bytes with the platform default charset and those
                // bytes are decoded with the preferred charset.
                reencodedText = new String(text.getBytes(), preferredEncoding);
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name is logged and the original text is returned.
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "Utility", "Unsupported encoding: " + preferredEncoding);
                }
            }
        } 
       
        return reencodedText;
    }
    
    public static String getDefaultEncoding() {
        // Builds the table on first call.
        if (encodingsByLanguage == null) {
            initEncodings();
        }
        // Locale.getLanguage gives codes such as "ja" or "ko", which are the table keys.
        String language = Locale.getDefault().getLanguage().toLowerCase();
        
        String encoding = null;
        encoding = (String) encodingsByLanguage.get(language);
        // A missing entry or a charset the runtime lacks both fall back to UTF-8; for example "ja"
        // gives shift_jis only if Shift_JIS is supported.
        if (encoding == null || !Charset.isSupported(encoding)) {
            encoding = "UTF-8";
        }
        return encoding;
    }
    
    /**
     * Gets the preferred encoding. 
     * Uses user defined encoding from application settings and override it with default settings, if it is <code>auto</code>
     * 
     * @return the preferred encoding
     */
    public static String getPreferredEncoding() {
        
        SharedPreferences prefs = UnsharedCommon.getDefaultPrefs();
        // "UTF-8" is the default when the user never chose an encoding.
        String encoding = prefs.getString("pref_encoding", "UTF-8");
        // "auto" is resolved from the current locale on every call, so a change of language is
        // picked up.
        if ("auto".equals(encoding)) {
            encoding = getDefaultEncoding();
        }
        return encoding;
    }
    
    /**
     * Gets the cached provider icon of the account, resolving it from the account's name and scope on first use
     */
    public static int getCachedScope(Context context, int accountId)
    {
        // Created on first call, as the lookups below need a map.
        if (scopeCache == null) {
            scopeCache = new HashMap();
        }
        // The key check uses an autoboxed Integer. If no account row exists, nothing is cached and
        // the generic icon is returned.
        if (!scopeCache.containsKey(accountId))
        {
            // Reads the provider name and scope of the account row.
            Cursor c = context.getContentResolver().query(
                    AccountContract.accountsUri, new String[] {
                            "name_id", "scope" }, "account_id=" + accountId, null, null);
            if (c != null)
                try
                {
                    if (c.moveToFirst())
                    {
                        // The icon is computed from the name and scope columns and stored under
                        // the account id, so later calls skip the query.
                        scopeCache.put(Integer.valueOf(accountId), Integer.valueOf(UnsharedCommon.getProviderIcon(c.getString(0), c.getInt(1))));
                    }
                }
                finally
                {
                    c.close();
                }
        }
        // A cache miss yields null here, which is turned into the generic icon.
        Integer icon = (Integer) scopeCache.get(Integer.valueOf(accountId));
        return icon != null ? icon.intValue() : R.drawable.email_tab_icon_other;
    }
    
    public static ConnectionStatus getAccountSyncState(int accountId)
    {
      ClientAccount[] accounts = null;
      // Account id 0 means all accounts in the synced scopes whose status is not 5; any other id
      // looks up that one account.
      if (accountId == 0) {
        accounts = Z7App.getInstance().getAccountManager().queryAccounts("(scope=1 OR scope=3 OR scope=8 OR scope=2 OR scope=0) AND status!=5", new String[0]);
      } else {
        ClientAccount account = Z7App.getInstance().getAccountManager().getAccount(accountId);
        if (account != null) {
          accounts = new ClientAccount[] { account };
        }
      }
      // No matching accounts, or an unknown id, give NO_CONNECTION.
      if ((accounts == null) || (accounts.length == 0)) {
        return ConnectionStatus.NO_CONNECTION;
      }
      ConnectionStatus state = ConnectionStatus.CONNECTED;
      // Each flag starts true and is ANDed across accounts, so it stays true only if every account
      // has it; one paused and one active account leave paused false.
      boolean paused = true;
      boolean roaming = true;
      boolean batteryLow = true;
      boolean quiet = true;
      for (ClientAccount account : accounts) {
        paused &= account.isPaused();
        quiet &= account.isQuietTime();
        roaming &= account.isRoaming();
        batteryLow &= account.isBatteryLow();
      }
      // Order sets priority: paused, then quiet time, roaming and low battery, and only then the
      // service checks.
      if (paused) {
        state = ConnectionStatus.PAUSED;
      } else if (quiet) {
        state = ConnectionStatus.QUIET_TIME;
      } else if (roaming) {
        state = ConnectionStatus.ROAMING;
      } else if (batteryLow) {
        state = ConnectionStatus.BATTERY_LOW;
      } else if ((Z7App.getInstance().isServiceConnected()) && (!Z7App.getInstance().isAccountValid())) {
        state = ConnectionStatus.NO_CONNECTION;
      } else if ((Z7App.getInstance().isServiceConnected()) && (!Z7App.getInstance().isAccountActive())) {
        // An inactive account still shows TRIGGERS when push is enabled, and NO_CONNECTION
        // otherwise.
        state = UnsharedCommon.isPushEnabled() ? ConnectionStatus.TRIGGERS : ConnectionStatus.NO_CONNECTION;
      } else {
        state = ConnectionStatus.CONNECTED;
      }
      return state;
    }
    
    /** Returns icon based on account status */
    public static int getAccountStatusIcon(final AccountRecord account) {
            
            // Reads the per-account preferences, which hold the "paused" flag used below.
            SharedPreferences prefs = Prefs.getAccountPrefs(account.getAccountId());
        // Despite its name, this variable ends up holding a drawable id, not an index.
        int index = 0;
            // Unless isStatus2() is true or the status is 6, only the paused preference matters:
            // the paused icon when set, otherwise the not-pushing icon.
            if (!account.isStatus2() && account.getStatus() != 6) {
        if (prefs.getBoolean("paused", false)) {            
                index = stateIcons[0];
            }
        else{
            index = stateIcons[3];
        }
            } else {
                // Otherwise the status code is mapped through getStateIconIndex, for example
                // status 9 to the paused icon.
                index = getStateIconIndex(account.getStatus());
                // getStateIconIndex returns only 0 to 4, each within the five stateIcons entries,
                // so the error drawable here is reached only if those values change.
                index = (index < stateIcons.length ? stateIcons[index] : R.drawable.error );
            }
    return index;
        }
}
