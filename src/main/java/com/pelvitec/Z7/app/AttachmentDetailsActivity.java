/*
 * Shows the details and download progress of one email attachment and chooses where it is saved.
 * onCreate finds the attachment row by attachment id, or by message id plus position. It drops
 * attachments flagged as not downloadable, checks storage and then calls prepareDownload.
 * prepareDownload either targets the preferred folder directly or opens FileBrowserActivity, and
 * both routes end in storeDownloadUri, which writes the target uri into the attachment row.
 * refreshView redraws from the shared cursor in rename mode when the target already exists,
 * otherwise in progress mode, which tries to open a finished file with a viewer.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.common.util.MimeTypes;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AttachmentContract;
import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.Z7.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

/**
 * Also serves as the text watcher for the rename field and the click listener for the close,
 * cancel, rename and overwrite buttons.
 */
public class AttachmentDetailsActivity extends Z7AppBaseActivity
         implements TextWatcher, android.view.View.OnClickListener {

    private static final String     TAG                     = "AttachmentDetailsActivity";
    /**
     * The message id is appended directly, e.g. email_id=42.
     */
    private static final String     EMAIL_ID_KEY_SELECTION  = "email_id=";


    /**
     * Rows matched in onCreate; refreshView, getMimeType and onClick each move it to the first row
     * before reading.
     */
    Cursor          cursor;
    private int     attachmentId;
    int             messageId;
    int             attachmentPos;
    int             accountId;

    /**
     * Name the attachment is saved under; set by prepareDownload and by the file browser result,
     * and filled from the row's file_name when still null.
     */
    private String  fileName;
    /**
     * When true, refreshView shows the overwrite/rename prompt instead of the progress layout.
     */
    private boolean renameMode;
    private Handler handler3;
    protected AttachmentDownloadListener   helper;
    private String fallbackLocation;

    /**
     * Columns are read by index elsewhere, so order matters: 1 file_name, 2 size, 3 est_size, 4
     * uri, 5 mime_type, 6 status, 7 email_id, 8 pos, 9 offset, 10 can_download.
     */
    public static final String[] projection    = new String[]
    {
        "_id",
        "file_name",
        "size",
        "est_size",
        "uri",
        "mime_type",
        "status",
        "email_id",
        "pos",
        "offset",
        "can_download",
        "display_name"
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    } //onNewIntent

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        if (Z7Logger.isLoggable(Level.FINE))
            Z7Logger.log(Level.FINE, TAG, "onCreate() enter");
        appLockEnabled = true;

        Intent intent = getIntent();
        if (Z7Logger.isLoggable(Level.FINE))
            Z7Logger.log(Level.FINE, TAG, " intent: " + intent);
        String selection = null;

        if (intent.hasExtra("attachment_id"))
        {
            // An explicit attachment id takes precedence over message id plus position.
            attachmentId = getIntent().getIntExtra("attachment_id", -1);
            selection =
                "_id=" + attachmentId;
            if (Z7Logger.isLoggable(Level.FINE))
                Z7Logger.log(Level.FINE, TAG, "using aID: " + attachmentId);
        } //if
        else
        if ( intent.hasExtra("message_id") &&
             intent.hasExtra("attachment_pos") )
        {
            attachmentPos = intent.getIntExtra("attachment_pos", -1);
            messageId     = intent.getIntExtra("message_id", -1);
            // Example: message 42, position 3 gives email_id=42 AND pos=3.
            selection =
                EMAIL_ID_KEY_SELECTION  + messageId +
                " AND " +
                "pos="  + attachmentPos;
            if (Z7Logger.isLoggable(Level.FINE))
                Z7Logger.log(Level.FINE, TAG, "using mID/pos: " + messageId + '/' + attachmentPos);
        } //else
        else
            throw new RuntimeException("Missing attachment identification info");

        if (handler3 == null)
            handler3 = new Handler();

        if (Z7Logger.isLoggable(Level.FINE))
            Z7Logger.log(Level.FINE, TAG, " selection: " + selection);

        // Sorted by position, so moveToFirst lands on the lowest pos if several rows match.
        cursor = managedQuery(AttachmentContract.attachmentsUri, projection, selection,  null, "pos ASC");

        if (Z7Logger.isLoggable(Level.FINE))
            Z7Logger.log(Level.FINE, TAG, "Cursor count: " + (cursor == null ? null : cursor.getCount()));

        if (cursor != null && cursor.moveToFirst())
        {
            // A missing account_id extra gives -1, which triggers a lookup of the account through
            // the emails table.
            accountId = getIntent().getIntExtra("account_id", -1);
            if (accountId < 0)
            {
                Cursor c = getContentResolver().query(EmailsContract.EMAILS_URI,
                        new String[] {"account_id", "folder_id"},
                        "_id=" + messageId, null, "delivery_time DESC");
                if (c != null)
                {
                    // If no email row matches, accountId stays -1.
                    try {if (c.moveToFirst())  accountId = c.getInt(0);}
                    finally {c.close();}
                }
                if (c != null)
                    c.close();
            }
            // A zero can_download means the attachment is refused: a toast is shown and the
            // activity closes.
            boolean can_download = cursor.getInt(10) != 0;
            if (!can_download)
            {
                String err_cannot_download = getResources().getString(R.string.error_attachment_cannot_downloaded);
                SharedPreferences prefs = UnsharedCommon.getPrefsByIndex(accountId);
                // The per-account limit is stored as a string and defaults to 0, so without it any
                // positive size takes the too-large branch.
                int max_attach_size =
                    Integer.parseInt(prefs.getString("hidden_pref_max_attachment_size", "0"));
                long size = cursor.getLong(2);
                // A non-positive size falls back to est_size.
                if (size <= 0)
                    size = cursor.getLong(3);

                if (Z7Logger.isLoggable(Level.FINE))
                    Z7Logger.log(Level.FINE, TAG, "Attachment cannot be downloaded, size=" + size + ", maxSize=" + max_attach_size);

                if (size > max_attach_size)
                {
                    // The size placeholder and its following space are stripped from the message
                    // text.
                    Toast.makeText(this, getResources().getString(R.string.error_attachment_download_failed_too_large).
                            replace("{0} ", ""), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, err_cannot_download, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // Registered in onResume and handed to an unregister action in onPause.
            helper = new AttachmentDownloadListener(this, handler3);

            // Reloads the identifiers from the row so both lookup paths end with the same values;
            // a null pos counts as 0.
            attachmentId =              cursor.getInt(0);
            messageId    =              cursor.getInt(7);
            attachmentPos=              cursor.isNull(8) ? 0 : cursor.getInt(8);

            // The window feature has to be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.attachment_details);
            EditText newName= ((EditText) findViewById(R.id.newName));
            newName.addTextChangedListener(this);
            // More than one matching row is only logged; the first row is used.
            if (cursor.getCount() != 1)
            if (Z7Logger.isLoggable(Level.WARNING))
                Z7Logger.log(Level.WARNING, TAG, "Cursor.getCount() != 1 ("+cursor.getCount()+")");

            // Starts in progress mode; prepareDownload may switch to rename mode.
            renameMode = false;
            refreshView();

            String uri = Uri.decode(cursor.getString(4));
            // Null or non-positive size falls back to est_size, the same rule showDownloadProgress
            // uses.
            long size  = (cursor.isNull(2) ? 0 : cursor.getLong(2));
            if (size <= 0)
                size  = (cursor.isNull(3) ? 0 : cursor.getLong(3));
            int status = cursor.isNull(6) ? 0 : cursor.getInt(6);

            if (isDownloaded(uri, size) && (status == 5 || status == 7))
            {
                // The file is already present or still downloading, no new download is needed.
            }
            else
            if (!CommonUtils.isExternalStorageReadable())
            {
                // Without readable external storage nothing can be saved, so the activity closes.
                Toast.makeText(this, R.string.memory_card_not_available, Toast.LENGTH_LONG).show();
                finish();
            }
            else
            {
                long attSize    = cursor.isNull(2) ? 0 : cursor.getLong(2);
                if (attSize <= 0)
                    attSize     = cursor.isNull(3) ? 0 : cursor.getLong(3);
                // Free space is checked against the full expected size before any target is
                // chosen.
                if (!CommonUtils.hasSpaceFor(attSize))
                {
                    Toast.makeText(this, R.string.not_enough_free_space_message_memory_card,  Toast.LENGTH_LONG).show();
                    finish();
                }
                else
                {
                    // Passes the row's file_name; false means an existing file at the target
                    // brings up the rename prompt rather than being overwritten.
                    prepareDownload(cursor.getString(1),  false);
                }
            }
        }
        else
            finish();

    } //onCreate

    @Override
    protected void onPause()
    {
        if (Z7Logger.isLoggable(Level.FINE))
            Z7Logger.log(Level.FINE, TAG, "onPause");
        super.onPause();
        // Unregistration of the helper is posted through handler3 as an UnregisterCallbackAction
        // rather than done inline.
        app.addPrimaryListener(handler3, new UnregisterCallbackAction(app, helper));
    } //onPause

    @Override
    protected void onResume()
    {
        if (Z7Logger.isLoggable(Level.FINE))
            Z7Logger.log(Level.FINE, TAG, "onResume");
        super.onResume();
        // Requery so progress made while paused shows before the callback is registered again.
        cursor.requery();
        refreshView();
        app.registerCallback(helper, handler3);
    } //onResume

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // request code 1: path selection in the file browser
        if (requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The browser returns the chosen name, the folder as path and the full file uri as
                // data.
                fileName = intent.getStringExtra("filename");
                storeDownloadUri(intent.getStringExtra("path"),  intent.getDataString());
            }
            else
            if (resultCode == Activity.RESULT_CANCELED)
            {
                // A cancel caused by ejected, removed or shared media also shows a toast; every
                // cancel closes the activity.
                if (intent != null &&
                        (
                        Intent.ACTION_MEDIA_EJECT.equals(intent.getAction()) ||
                        Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction()) ||
                        Intent.ACTION_MEDIA_SHARED.equals(intent.getAction())
                        )
                    )
                {
                    if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE,  TAG, "File browsing canceled, SDCard unmounted");
                    Toast.makeText(this, R.string.memory_card_removed, Toast.LENGTH_LONG).show();
                }
                finish();
            }
            else
            {
                // Any other result code also closes the activity.
                if (Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING,  TAG, "Unexpected onActivityResult( "+requestCode+" , "+resultCode+" , "+intent+" )");
                finish();
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, intent);
    } //onActivityResult

    /**
     * When a default folder is stored and the skip-browser option is on, the target is that
     * folder: an existing file switches to rename mode unless isOverwrite is true, otherwise
     * storeDownloadUri runs at once. Every other case, including a target resolving outside the
     * folder, starts FileBrowserActivity for request 1, seeded with the stored folder when there
     * is one.
     */
    private void prepareDownload(String fname, boolean isOverwrite)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String path_to_save_attachments =
            prefs.getString(
                "edittext_default_path_to_save_attachments", null);
        // Only the last path element is kept, so a typed a/b.txt becomes b.txt.
        if (fname != null)
            fname = new File(fname).getName();
        fileName = fname;
        Intent fIntent = new Intent(this, FileBrowserActivity.class);
        fIntent.putExtra("filename",fname);
        if (path_to_save_attachments != null && path_to_save_attachments.length() > 0)
        {
            if (prefs.getBoolean("checkbox_save_attachments_without_file_browser", false))
            {
                File file = new File(path_to_save_attachments);
                // mkdirs creates the folder and any parents when it cannot be written.
                if (!file.canWrite())
                    file.mkdirs();
                File outputFile = new File(path_to_save_attachments+ File.separator+fname);
                // A name such as .. that resolves outside the folder falls through to the file
                // browser.
                if (isInsideFolder(file, outputFile))
                {
                    // Example: target exists and isOverwrite is false gives renameMode true, so
                    // the prompt shows and no uri is stored yet.
                    renameMode = !isOverwrite && outputFile.exists();
                    refreshView();
                    if (!renameMode)
                        storeDownloadUri(path_to_save_attachments, Uri.fromFile(outputFile).toString());
                    return ;
                }
            }
            fIntent.putExtra("startpath",
                             path_to_save_attachments);
            // The browser is rooted at the external storage directory.
            fIntent.putExtra("browserroot",
                             Environment.getExternalStorageDirectory().toString());
        }
        startActivityForResult(fIntent, 1);
    }

    /**
     * Canonical paths resolve links and .. first. Example: folder /sd/att with file /sd/att/x.pdf
     * gives prefix /sd/att/ and true; /sd/attic/x or /sd/att itself give false. An IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file)
    {
        try
        {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix) && target.length() > prefix.length();
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * The folder becomes the new default unless the skip-browser option is on with no default
     * stored yet, and a null folder is never stored. The uri is written to the row for
     * attachmentId, then an AttachmentDownloadCallback for it is posted through handler3.
     */
    private void storeDownloadUri(String path_to_save_attachments, String output_file)
    {
        if(Z7Logger.isLoggable(Level.INFO))Z7Logger.log(Level.INFO,TAG,"downloadAttachment()");
        SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        String old_path = prefs.getString("edittext_default_path_to_save_attachments", null);
        if (!prefs.getBoolean("checkbox_save_attachments_without_file_browser", false) ||
                !TextUtils.isEmpty(old_path))
            if (path_to_save_attachments != null)
            {
                editor.putString("edittext_default_path_to_save_attachments", path_to_save_attachments);
                editor.commit();
            }
        ContentValues v = new ContentValues();
        v.put("uri", output_file);
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, TAG, "Received URI result: " + output_file);
        getContentResolver().update(AttachmentContract.attachmentsUri,
                                    v,
                                    "_id=" + attachmentId,
                                    null);
        app.addPrimaryListener(handler3, new AttachmentDownloadCallback(this, output_file));
    }

    /**
     * A null or empty uri counts as not downloaded. Example: a 1024-byte file with dlSize 1024 is
     * downloaded; with dlSize 2048 or a negative dlSize it is not.
     */
    public static boolean isDownloaded(String localUri, long dlSize)
    {
        boolean ret = false;
        if (!TextUtils.isEmpty(localUri))
        {
            // Only the uri's path part is used, so a file uri maps to its local path.
            String fileName = Uri.parse(localUri).getPath();
            File file = new File(fileName);
            // the file must exist, be readable and have the expected size
            ret = dlSize >= 0 &&
                  file.exists() && file.canRead() && file.length() == dlSize;
        } //if
        return ret;
    } //isDownloaded

    /**
     * The type comes from getMimeType; for text/x-vnote the uri is also passed as EXTRA_STREAM.
     */
    private Intent createViewIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String type = getMimeType();
        if (type.equals("text/x-vnote"))
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setDataAndType(uri, type);
        return intent;
    } //createViewIntent

    /**
     * Returns whether AppUtilities.isIntentHandled accepts the view intent; the viewer itself is
     * started in openAttachmentFile.
     */
    private boolean openAttachment(String local)
    {
        boolean ret = false;
        Intent intent = createViewIntent(Uri.parse(local));
        if (AppUtilities.isIntentHandled(this, intent))
            ret = true;
        return ret;
    } //openAttachment

    /**
     * Callers set renameMode before calling, as onCreate and prepareDownload do.
     */
    final void refreshView()
    {
        cursor.moveToFirst();
        if (renameMode)
            showRenameLayout();
        else
            showDownloadProgress();
    } //refreshView

    private void showRenameLayout()
    {
        // Rename mode hides details and progress, shows the prompt and name field, and starts by
        // offering overwrite; onTextChanged switches to rename once the name differs.
        findViewById(R.id.LinearLayout01).        setVisibility(View.GONE);
        TextView tv = (TextView) findViewById(R.id.attachment_rename_header);
          tv.                                     setVisibility(View.VISIBLE);
        findViewById(R.id.progress_horizontal).   setVisibility(View.GONE);
        EditText nn = (EditText) findViewById(R.id.newName);
        nn.                                       setVisibility(View.VISIBLE);
        Button rename_button =
               (Button) findViewById(R.id.attachment_rename);
        rename_button.                            setVisibility(View.GONE);
        Button overwrite_button =
               (Button) findViewById(R.id.attachment_overwrite);
        overwrite_button.                         setVisibility(View.VISIBLE);
        findViewById(R.id.attachment_close).      setVisibility(View.GONE);
        findViewById(R.id.attachment_cancel_download).setVisibility(View.GONE);

        overwrite_button.setOnClickListener(this);
        rename_button.setOnClickListener(this);

        String name = cursor.getString(1);
        if (fileName == null)
            fileName = name;

        // The {0} placeholder is replaced with the target name.
        tv.setText(getString(R.string.file_exists_overwrite_message).replace("{0}", fileName));
        nn.setText(fileName);
    } //showRenameLayout

    /**
     * Fills name, size, location and type, then sets the buttons and progress bar from the row. A
     * complete file with status 5 is offered to a viewer and close replaces cancel; otherwise
     * cancel stays visible.
     */
    private void showDownloadProgress()
    {
        findViewById(R.id.LinearLayout01).       setVisibility(View.VISIBLE);
        findViewById(R.id.attachment_rename_header).setVisibility(View.GONE);
        findViewById(R.id.progress_horizontal).  setVisibility(View.VISIBLE);
        findViewById(R.id.newName).              setVisibility(View.GONE);
        findViewById(R.id.attachment_rename).    setVisibility(View.GONE);
        findViewById(R.id.attachment_overwrite). setVisibility(View.GONE);

        String name = cursor.getString(1);
        long size   = cursor.isNull(2) ? 0 : cursor.getLong(2);
        if (size <= 0)
            size    = cursor.isNull(3) ? 0 : cursor.getLong(3);
        // The offset column supplies the progress value.
        long dlSize = cursor.isNull(9) ? 0 : cursor.getLong(9);
        String readableSize = Formatter.formatFileSize(this, size);
        String location     = cursor.getString(4);
        String uri          = Uri.decode(location);
        String type         = getMimeType();
        if (fileName == null)
            fileName = name;

        ((TextView)  findViewById(R.id.attachment_name)).        setText(fileName);
        ((TextView)  findViewById(R.id.attachment_size)).        setText(readableSize);
        ((TextView)  findViewById(R.id.attachment_location)).    setText(uri);
        ((TextView)  findViewById(R.id.attachment_type)).        setText(type);

        // Status 7 is what this view treats as downloading.
        boolean downloading = cursor.isNull(6) ? false :
                              cursor.getInt(6) == 7;

        Button cancel_button = (Button) findViewById(R.id.attachment_cancel_download);
        cancel_button.            setOnClickListener(this);
        cancel_button.            setVisibility(View.VISIBLE);
        Button close_button  = (Button) findViewById(R.id.attachment_close);
        close_button.             setOnClickListener(this);
        close_button.             setVisibility(View.GONE);

        int status = cursor.isNull(6) ? 0 : cursor.getInt(6);
        try {
            if (Z7Logger.isLoggable(Level.FINEST))
                Z7Logger.log(Level.FINEST, TAG, "Status: "+status);
            if (Z7Logger.isLoggable(Level.FINEST))
                Z7Logger.log(Level.FINEST, TAG, "URI: "+cursor.getString(4));
            if (Z7Logger.isLoggable(Level.FINEST))
                Z7Logger.log(Level.FINEST, TAG, "");
        }
        catch(Exception e)
        {
            if (Z7Logger.isLoggable(Level.FINEST))
                Z7Logger.logThrown(Level.FINEST, TAG, "Failed at logging", e);
        }

        // Nothing is opened once the activity is finishing.
        if (isDownloaded(location, size) && status == 5)
        {
            //attachment is ALREADY downloaded
            if (!isFinishing())
            {
                if (openAttachment(location))
                    openAttachmentFile();
                else
                {
                    ((TextView) findViewById(R.id.attachment_type)).setText(R.string.noAttachmentViwer);
                    ((TextView) findViewById(R.id.attachment_location)).
                    setText(fallbackLocation);
                } //else
                close_button.              setVisibility(View.VISIBLE);
                cancel_button.             setVisibility(View.GONE   );
                postUpdate();
                // A finished file shows a full bar.
                dlSize = size;
            } //if
        }
        else
        {
            if (downloading)
            {
                close_button. setVisibility(View.GONE );
                cancel_button.setVisibility(View.VISIBLE);
            } //if
        }

        ProgressBar dlProgressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
        // The bar counts bytes, e.g. size 2048 with offset 512 shows a quarter filled.
        dlProgressBar.setMax      ((int) size );
        dlProgressBar.setProgress ((int) dlSize);
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, TAG, "DL progress bar: " + dlSize + '/' + size);
    } //showDownloadProgress

    /**
     * Opens the file at the row's uri and closes this activity on success; a missing file or
     * missing viewer only shows a toast and leaves it open.
     */
    private void openAttachmentFile()
    {
        String uriString = cursor.getString(4);
        Uri uri   = Uri.parse(uriString);
        File file = new File(uri.getPath());
        if (!file.exists())
        {
            if (Z7Logger.isLoggable(Level.FINE))
                Z7Logger.log(Level.FINE, TAG, "Attempt to view non-existing file: " + uri);
            Toast.makeText(this,
                           getString(R.string.file_not_found).
                               replace("{0}", file.getName()),
                           Toast.LENGTH_LONG).show();
        } //if
        else
        {
            Intent intent = createViewIntent(uri);
            try
            {
                startActivity(intent);
                finish();
            }
            catch (ActivityNotFoundException e)
            {
                if (Z7Logger.isLoggable(Level.INFO))
                    Z7Logger.log(Level.INFO, TAG,
                                             "Activity not found for opening attachment '" + uri +
                                             "' from file " + file+" with intent "+intent);
                Toast.makeText(this, getString(R.string.noAttachmentViwer) +
                               " " + file.getName(),
                               Toast.LENGTH_LONG).show();
            } //catch - ActivityNotFoundException
        } //else
    } //openAttachmentFile

    private void postUpdate()
    {
        app.addPrimaryListener(handler3, new RemoveDownloadNotificationCall(this));
    } //postUpdate

    /**
     * Prefers the type from the file name's extension, e.g. report.pdf looks up pdf. An empty
     * name, no dot or no match falls back to the row's mime_type column. Moves the shared cursor
     * to its first row.
     */
    private String getMimeType()
    {
        String result = null;
        cursor.moveToFirst ();
        String fileName = cursor.getString(1);
        int lastDot;
        if (!TextUtils.isEmpty(fileName) && (lastDot=fileName.lastIndexOf('.')) >= 0)
            result = MimeTypes.getMimeType(fileName.substring(lastDot+1));
        if (TextUtils.isEmpty(result))
            result = cursor.getString(5);
        return result;
    } //getMimeType

    @Override
    public void onClick(View v)
    {
        // Rewinds the shared cursor before any branch reads it.
        cursor.moveToFirst();
        switch (v.getId())
        {
            case R.id.attachment_close:
            {
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }
            case R.id.attachment_cancel_download:
            {
                if (Z7Logger.isLoggable(Level.FINEST))
                    Z7Logger.log(Level.FINEST, TAG, "Cancel clicked");
                // Cancel posts an AttachmentRefreshCall and returns RESULT_CANCELED to the caller.
                app.addPrimaryListener(handler3, new AttachmentRefreshCall(this));
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            }
            case R.id.attachment_rename:
            {
                // Retries with the edited name and no overwrite, so a name that also exists brings
                // the prompt back.
                prepareDownload(
                    ((EditText) findViewById(R.id.newName)).
                      getText().toString(), false);
                break;
            }
            case R.id.attachment_overwrite:
            {
                // Keeps the current name and skips the existence check.
                prepareDownload(fileName, true);
                break;
            }
        } //switch
    } //onClick

    @Override
    public void afterTextChanged(Editable arg0){}

    @Override
    public void beforeTextChanged(
            CharSequence s, int start, int count, int after){}

    @Override
    public void onTextChanged(
            CharSequence s, int start, int before, int count) {
        Button rename_button =
               (Button) findViewById(R.id.attachment_rename);
        Button overwrite_button =
               (Button) findViewById(R.id.attachment_overwrite);
        // Both buttons are disabled for an empty name.
        boolean nameNotEmpty = TextUtils.isEmpty(s) == false;
        rename_button.   setEnabled(nameNotEmpty);
        overwrite_button.setEnabled(nameNotEmpty);
        // An unchanged name offers overwrite and any edit offers rename, e.g. fileName a.pdf typed
        // as a2.pdf shows rename.
        if (s.toString().equals(fileName))
        {
            rename_button.  setVisibility(View.GONE);
            overwrite_button.setVisibility(View.VISIBLE);
        } //if
        else
        {
            rename_button.  setVisibility(View.VISIBLE);
            overwrite_button.setVisibility(View.GONE);
        }
    } //onTextChanged
} //AttachmentDetailsActivity
