/*
 * Activity that composes an email stored as a row in the emails provider. onCreate gathers initial
 * values from a passed ContentValues, from an original message for reply, reply-all or forward, or
 * from intent extras and mailto data. initFromIntent then inserts or reopens the row and wires the
 * views, and onResume loads the row into the fields. Edits stay in the views until onPause writes
 * them to the drafts folder when the content hash shows a change, or deletes an unsaved row when
 * leaving. Sending checks recipients and attachment size, saves the row into special folder 2,
 * hands its id to a Z7RemoteService and finishes. Attachments are rows of a separate provider
 * table keyed by email_id.
 */
package com.pelvitec.Z7.app.email;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppUtilities;
import com.pelvitec.Z7.app.FileBrowserActivity;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.app.cursor.EnumCursor;
import com.pelvitec.Z7.app.im.EmailSuggestAdapter;
import com.pelvitec.Z7.app.cursor.EnumCursorFactory;
import com.pelvitec.Z7.app.cursor.EnumIndex;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.app.widget.ListAdapterLinearLayout;
import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.common.util.MimeTypes;
import com.pelvitec.Z7.service2.ErrorDialogHandler;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.provider.AttachmentContract;
import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.Z7.provider.FoldersContract;
import com.pelvitec.Z7.util.AddressListUtils;
import com.pelvitec.Z7.util.HtmlUtils;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.Z7.util.ErrorCode;
import com.pelvitec.Z7.util.TextCodec;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;

public class EmailEditor extends Z7AppBaseActivity
{
    /**
     * Column index built once from the MessageColumn enum; onResume wraps the message query in an
     * EnumCursor with it, so values are read by enum constant rather than by position.
     */
    private static EnumIndex                 messageColumns      = EnumCursorFactory.forEnum( MessageColumn.class );
    private static final String              TAG                 = "EmailEditor";

    /**
     * Action of the message being answered: 1 reply, 2 reply-all, 3 forward (as
     * prefillFromOriginal treats them), 0 for a new message. It is reloaded from the stored row in
     * onResume and saveToFolder.
     */
    private int                              originalAction      = 0;
    /**
     * Fallback returned by getCurrentFolderId when the row can't be read; it is also the folder
     * filter when sendThrough updates the original message.
     */
    private int                              folderId            = 1;
    /**
     * Special id taken from folder_special_id in initFromIntent; copyOriginalAttachments reuses a
     * stored attachment uri only when it equals 5.
     */
    private int                              folderSpecialId     = 0;
    private int                              originalMessageId   = 0;
    private int                              accountId           = 0;
    private boolean                          provisionChecked    = false;
    protected boolean                        needsRestore;
    /**
     * Taken from has_attachments in the initial values and left at -1 when absent. A positive
     * value makes onCreate copy the original message's attachments and makes appendAttachmentUris
     * also hash the original's attachment uris.
     */
    private int hasAttachments    = -1;  // not set   
    /**
     * Set only after a successful hand-off in sendThrough; while true, onPause neither saves to
     * drafts nor deletes the row.
     */
    private boolean                          saved               = false;
    /**
     * Read by onPause: saveAsDraft forces a drafts save, and discarded suppresses the
     * change-driven save, so the row can be deleted on exit.
     */
    boolean                                  saveAsDraft         = false;
    boolean                                  discarded           = false;

    /**
     * Content uri of the edited row; its last path segment is the message id used as email_id for
     * attachment rows.
     */
    private Uri                              messageUri;

    private EnumCursor                       messageCursor;
    private Cursor                           accountCursor;
    private int                              unnamedAttachmentCount = 0;
    /**
     * Recipients returned by a picker activity, held by onActivityResult until onResume appends
     * them to a recipient field and clears this.
     */
    private String                           pendingRecipients   = null;

    private EditText                         subjectView;
    private MultiAutoCompleteTextView        toView;
    private MultiAutoCompleteTextView        ccView;
    private MultiAutoCompleteTextView        bccView;
    private View                             bccRow;
    private EditText                         bodyView;
    private WebView                          quotedTextView;
    private Spinner                          accountSpinner;
    private Spinner                          prioritySpinner;
    private EditText                         originalBodyView;
    private EmailSuggestAdapter              recipientAdapter;
    /**
     * Id of the view focused when state was saved; onResume uses it once to choose the field that
     * receives pendingRecipients, then resets it to 0.
     */
    private int                              pendingFocusId;

    private AttachmentAdapter                attachmentAdapter   = null;

    private ErrorDialogHandler               appHelper           = null;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        appLockEnabled = true;

        Intent intent = getIntent();
        app.reconnect();
        appHelper = new ErrorDialogHandler( this );
        ContentValues initialValues;

        // A ContentValues passed under cv, as launchInsert does, is used as is; no original
        // message is loaded on that path.
        if ( intent.hasExtra( "cv" ) )
        {
            if ( Z7Logger.isLoggable( Level.WARNING ) )
                Z7Logger.log( Level.WARNING, TAG, "ContentValues from Intent!" );
            initialValues = intent.getParcelableExtra( "cv" );
        }
        else
        {
            // Otherwise values are built here: an optional account id and, for a non-zero
            // message_action, the subject, body, recipients and folder of the original message via
            // prefillFromOriginal.
            initialValues = new ContentValues();
            if ( intent.hasExtra( "account_id" ) )
                initialValues.put( "account_id", intent.getIntExtra( "account_id", 0 )  );

            int action = intent.getIntExtra( "message_action", 0 );
            if ( action != 0 )
            {
                long messageId = intent.getLongExtra( "orig_message_id", -1 );
                prefillFromOriginal( messageId, action, initialValues );
            }
            // take the special folder id from the Intent and insert it into values
            if ( intent.hasExtra( "folder_special_id" ) )
                initialValues.put( "folder_special_id", intent.getIntExtra( "folder_special_id", -1 ) );
        }
        // initFromIntent may call finish for an unknown action or a failed insert and return
        // before setting the layout, so the view lookups below must not run then.
        initFromIntent( savedInstanceState, initialValues );
        if ( isFinishing() )
            return;
        
        ListAdapterLinearLayout attLayout = ( ListAdapterLinearLayout ) findViewById( R.id.attached_files_layout );
        attLayout.setCollapsible(R.id.collapser_button, R.drawable.email_icon_drop02, R.drawable.email_icon_drop01, new int [] {R.id.hidden_rows}, new int [] {R.id.attachment_remove } );

        String[] fromArray = new String[] { "_id", "file_name", "size", "est_size", "mime_type", "uri", "display_name" };
        
        final String messageId = messageUri.getLastPathSegment();
        
        // When the values carried has_attachments (a forward sets it) and the editor wasn't opened
        // from drafts, the original's attachment rows are copied onto this message before the list
        // query, so the adapter shows them.
        if ( hasAttachments>0 && !isFromDrafts())  // not opened from drafts: a new email or a forward
            copyOriginalAttachments( Integer.parseInt( messageId ), originalMessageId );        

        // Managed query, so the activity owns the cursor's lifecycle; the adapter shows it in the
        // collapsible attachment layout.
        final Cursor attCursor = queryAttachments( fromArray, messageId, true);
        attachmentAdapter = new AttachmentAdapter( this, attCursor, R.layout.attachment_list_item_editor, true);
        attLayout.setAdapter( attachmentAdapter );
        checkSubscription();
    }

    /**
     * While the subscription is active nothing happens; once expired, dialog 14 offers renewal if
     * one is available, otherwise the expired-subscription error code goes to
     * SubscriptionStatus.handleError.
     */
    private void checkSubscription() 
    {
        if ( SubscriptionStatus.isExpired(this, accountId) )
        {
            if ( Z7Logger.isLoggable( Level.FINE ) )
                Z7Logger.log( Level.FINE, TAG, "Subscription expired: "+ SubscriptionStatus.renewalAvailable );
            if ( SubscriptionStatus.renewalAvailable )
                showDialog( 14 );
            else
                SubscriptionStatus.handleError( ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED.getCode(), this, true );
        }
    }

    /**
     * Loads the original message by id and writes reply, reply-all or forward defaults into
     * initialValues: recipients, a prefixed subject, a quoted body, account, folder, org_action
     * and org_id. It adds nothing when the message is missing or can't be read, and only
     * org_action and org_id for an unknown action.
     */
    private void prefillFromOriginal( long messageId, int action, ContentValues initialValues)
    {
        if ( action == 0 )
            return;

        // The cursor positions 0 to 12 read below follow this projection order; adding or
        // reordering a column means renumbering every getInt and getString call.
        String[] columns = new String[] { "subject", "body", "html_body", "account_id", "_from", "reply_to", "_to", "cc",
                "importance", "folder_id", "has_attachments", "delivery_time", "is_unread" };
        Cursor messageCursor = null;
        String subject;
        String body;
        String origBody;
        int originalMessageAccountId;
        String from;
        String replyTo;
        String to;
        String cc;
        int originalMessageImportance;
        int originalMessageFolderId;
        int originalAttachments;
        Date deliveryTime;
        boolean wasUnread;
        try
        {
            // Any failure while reading, including a null cursor, is caught and ends the prefill;
            // the finally closes whatever cursor was opened.
            messageCursor = getContentResolver().query( EmailsContract.EMAILS_URI, columns, "_id=" + messageId, null, null );
            if ( messageCursor.moveToFirst() == false )
            {
                if ( Z7Logger.isLoggable( Level.WARNING ) )
                    Z7Logger.log( Level.WARNING, TAG, "Couldn't find original message" );
                return;
            }

            subject = getStringOrEmpty( messageCursor, 0 );
            body = getStringOrEmpty( messageCursor, 1 );
            origBody = getStringOrEmpty( messageCursor, 2 );
            originalMessageAccountId = messageCursor.getInt( 3 );
            from = getStringOrEmpty( messageCursor, 4 );
            replyTo = getStringOrEmpty( messageCursor, 5 );            
            to = getStringOrEmpty( messageCursor, 6 );
            cc = getStringOrEmpty( messageCursor, 7 );
            originalMessageImportance = messageCursor.getInt( 8 );
            originalMessageFolderId = messageCursor.getInt( 9 );
            originalAttachments=messageCursor.getInt( 10 );
            deliveryTime = new Date(messageCursor.getLong( 11 ));
            wasUnread = messageCursor.getInt( 12 ) != 0;
        }
        catch (Exception e)
        {
            if ( Z7Logger.isLoggable( Level.WARNING ) )
                Z7Logger.logThrown( Level.WARNING, TAG, "Failed loading original messsage data", e );
            return;
        }
        finally
        {
            if(messageCursor != null)
                messageCursor.close();
        }

        // Sent line for the quoted header: the long date plus the short time of the original
        // delivery, in the default locale.
        String replyBy = DateFormat.getDateInstance( DateFormat.LONG ).format( deliveryTime )
                         + " " 
                         + DateFormat.getTimeInstance( DateFormat.SHORT ).format(deliveryTime);

        initialValues.put( "org_action", action );
        initialValues.put( "org_id", (int)messageId );
        Resources res = getResources();
        String prefix;
        String bodyPrefix;
        switch ( action )
        {
            case 1 :
                // Reply: the single recipient is reply_to when present, otherwise the sender.
                initialValues.put( "_to", TextUtils.isEmpty(replyTo)?from:replyTo );
                prefix = res.getString( R.string.email_reply_subject_prefix );
                bodyPrefix = res.getString( R.string.email_reply_body_prefix );
                break;

            case 2 :
                // Reply-all: the sender (or reply_to) is merged with the original To list and
                // repeated addresses are dropped; cc is always written, as an empty string when
                // the original had none.
                initialValues.put( "_to", dedupeRecipients( to, TextUtils.isEmpty(replyTo)?from:replyTo ) );
                if(!TextUtils.isEmpty(cc))
                    initialValues.put( "cc", cc );
                else
                    initialValues.put( "cc", "" );
                prefix = res.getString( R.string.email_reply_subject_prefix );
                bodyPrefix = res.getString( R.string.email_reply_body_prefix );
                break;

            case 3 :
                // Forward: no recipients are set; the original attachment flag and importance
                // carry over, and the flag makes onCreate copy the attachments.
                initialValues.put("has_attachments", originalAttachments);
                initialValues.put( "importance", originalMessageImportance );
                prefix = res.getString( R.string.email_forward_subject_prefix );
                bodyPrefix = res.getString( R.string.email_forward_body_prefix );
                break;

            default :
                if ( Z7Logger.isLoggable( Level.WARNING ) )
                    Z7Logger.log( Level.WARNING, TAG, "Unknown MESSAGE_ACTION:" + action );
                return;
        }

        if ( initialValues.containsKey( "org_action" ) )
        {
            // For reply-all, the account's own address is removed from To and Cc unless this
            // account sent the original.
            boolean isReplyAll = initialValues.getAsInteger( "org_action" ) == 2;
            if ( isReplyAll )
                addAccountRecipients( initialValues, from, originalMessageAccountId );
        }

        // The prefix test ignores case so an existing prefix isn't doubled; with a prefix of
        // "Re:", subject "re: Hi" stays "re: Hi" and "Hi" becomes "Re: Hi".
        String subjectPfx = subject.toLowerCase().startsWith( prefix.toLowerCase() ) ? "" : prefix + " ";
        initialValues.put( "subject", subjectPfx + subject );

        // The HTML body, when present, is preferred over the plain body and converted to text.
        body = TextUtils.isEmpty( origBody ) ? body : HtmlUtils.toPlainText( origBody );
        // CRLF is replaced before lone CR; in the other order each CRLF would become two newlines.
        body = body.replaceAll( "\r\n", "\n" ).replaceAll( "\r", "\n" );

        // The header block (label, from, sent, to, cc, subject) comes first and the original text
        // follows it.
        body = buildQuotedText( getResources(), subject, from, to, cc, replyBy, bodyPrefix ).append( body ).toString();
        initialValues.put( "body", body );

        initialValues.put( "account_id", originalMessageAccountId );
        initialValues.put( "folder_id", originalMessageFolderId );        
    
        // For an unread original, an EditorSendCallback for that message is registered on app
        // through handler; a null app is only logged and the registration is skipped.
        if(wasUnread) 
        {
            if(app==null)
            {
                if ( Z7Logger.isLoggable( Level.WARNING ) )
                    Z7Logger.log( Level.WARNING, TAG, "mApp is NULL" );
                return;
            }
            
            EditorSendCallback cb = new EditorSendCallback(this, originalMessageAccountId, originalMessageFolderId, messageId);
            app.addPrimaryListener(handler, cb);
        }
    }

    /**
     * Builds the header block (label and from/sent/to/cc/subject lines) that appears above the quoted
     * original message.
     */
    public static StringBuilder buildQuotedText( Resources res, String subject, String from, String to, String cc, String sent, String headerLabel )
    {
        // The result is two newlines, the label, a newline, the appendHeaders output and one more
        // newline; headers with empty values are omitted.
        StringBuilder buf = new StringBuilder();
        buf.append( "\n\n" ).append( headerLabel ).append( '\n' );
        appendHeaders( buf, res, from, sent, to, cc, subject );
        buf.append( '\n' );
        return buf;
    }
    

    /**
     * Reply-all helper: looks up the account's email and strips it from _to and cc in
     * initialValues, unless the first address parsed from from equals it ignoring case. Nothing
     * changes when the account row is missing.
     */
    private void addAccountRecipients( ContentValues initialValues, String from, int origMessageAccountId )
    {
        Cursor c;
        c = getContentResolver().query( AccountContract.accountsUri, new String[]{ "email" }, "account_id=" + origMessageAccountId, null, null );
        try
        {
            if ( c.moveToFirst() == false )
                return;

            String myAddress = c.getString( 0 );
            // A null sender becomes empty, which tokenizes to no address, so the own address is
            // then removed.
            if ( from == null )
                from = "";
            Rfc822Token[] senders = Rfc822Tokenizer.tokenize( from );
            String senderAddress = null;
            if ( senders.length > 0 )
                senderAddress = senders[0].getAddress();

            // unless I'm the sender, drop my own address from the recipients
            if ( senderAddress == null || !senderAddress.equalsIgnoreCase( myAddress ) )
            {
                removeAddress( initialValues, "_to", myAddress );
                removeAddress( initialValues, "cc", myAddress );
            }
        }
        finally
        {
            if ( c != null )
                c.close();
        }
    }

    /**
     * Returns the column as a string with null mapped to empty, so the prefix test and
     * concatenations in prefillFromOriginal never see null.
     */
    private String getStringOrEmpty( Cursor cursor, int columnIndex )
    {
        String s;
        s = cursor.getString( columnIndex );
        if ( s == null )
            return "";
        return s;
    }

    /**
     * Resolves messageUri and sets up the views. EDIT reopens the row given as intent data;
     * INSERT, SENDTO, SEND and VIEW merge mailto data and standard email extras into the values,
     * then reuse the uri saved in the bundle or insert a new row. Any other action, or a failed
     * insert, finishes the activity and returns before the layout is set.
     */
    protected void initFromIntent( Bundle savedInstanceState, ContentValues initialValue_ )
    {
        Intent intent = getIntent();
        String action = intent.getAction();

        if ( Z7Logger.isLoggable( Level.FINE ) )
            Z7Logger.log( Level.FINE, TAG, "EmailEditor " + action + " data:" + intent.getData() + "extras:" + intent.getExtras() );

        if ( Intent.ACTION_EDIT.equals( action ) )
        {
            if ( Z7Logger.isLoggable( Level.FINEST ) )
                Z7Logger.log( Level.FINEST, TAG, "EmailEditor EDIT:" + intent.getData() );
            messageUri = intent.getData();
        }
        else if ( Intent.ACTION_INSERT.equals( action ) || Intent.ACTION_SENDTO.equals( action ) || Intent.ACTION_SEND.equals( action ) || Intent.ACTION_VIEW.equals( action ) )
        {
            if ( initialValue_.containsKey( "folder_id" ) )
                folderId = initialValue_.getAsInteger( "folder_id" );
            if ( initialValue_.containsKey( "folder_special_id" ) )
            {
                folderSpecialId = initialValue_.getAsInteger( "folder_special_id" );
                // Removed before the insert below, so it is not written into the emails row.
                initialValue_.remove( "folder_special_id" );
            }

            if ( initialValue_.containsKey( "org_action" ) )
                originalAction = initialValue_.getAsInteger( "org_action" );
            if ( initialValue_.containsKey( "org_id" ) )
                originalMessageId = initialValue_.getAsInteger( "org_id" );

            Uri intentData = intent.getData();
            // mailto data fills to, cc, subject and body through MailTo; bcc isn't read from
            // MailTo, so it is parsed from the raw string.
            if ( intentData != null && intentData.toString().toLowerCase().startsWith( "mailto:" ) )
            {
                MailTo mailTo = MailTo.parse( intentData.toString() );
                if ( mailTo.getTo() != null )
                    initialValue_.put( "_to", mailTo.getTo() );
                if ( mailTo.getCc() != null )
                    initialValue_.put( "cc", mailTo.getCc() );
                if ( mailTo.getSubject() != null )
                    initialValue_.put( "subject", mailTo.getSubject() );
                if ( mailTo.getBody() != null )
                    initialValue_.put( "body", mailTo.getBody() );

                // we have to parse to get bcc from MailTo object
                String bccPrefix = "bcc=";
                int index = intentData.toString().toLowerCase().indexOf( bccPrefix );
                int parmLength = bccPrefix.length();
                if ( index > 0 )
                {
                    int endIndex = intentData.toString().indexOf( '&', index + parmLength );
                    if ( endIndex < 0 )
                        endIndex = intentData.toString().length();
                    initialValue_.put( "bcc", Uri.decode( intentData.toString().substring( index + parmLength, endIndex ) ) );
                }
            }
            // Array extras are appended to any value already present, so mailto recipients and
            // EXTRA_EMAIL recipients are both kept.
            copyRecipientExtra( initialValue_, intent, "_to", Intent.EXTRA_EMAIL );
            copyRecipientExtra( initialValue_, intent, "cc", Intent.EXTRA_CC );
            copyRecipientExtra( initialValue_, intent, "bcc", Intent.EXTRA_BCC );

            copyStringExtra( initialValue_, intent, "subject", Intent.EXTRA_SUBJECT );
            copyStringExtra( initialValue_, intent, "body", Intent.EXTRA_TEXT );

            // After a restart the saved uri is reused instead of inserting a second row for the
            // same message.
            if ( savedInstanceState != null && savedInstanceState.containsKey( "uri" ) )
            {
                messageUri = Uri.parse( savedInstanceState.getString( "uri" ) );
                if ( Z7Logger.isLoggable( Level.FINEST ) )
                    Z7Logger.log( Level.FINEST, TAG, "Uri fetched. " + messageUri );
            }
            else
            {
                // The new row holds the collected values; a null uri means the insert failed and
                // is handled below.
                messageUri = getContentResolver().insert( EmailsContract.EMAILS_URI, initialValue_ );
                if ( Z7Logger.isLoggable( Level.FINEST ) )
                    Z7Logger.log( Level.FINEST, TAG, "Uri inserted. " + messageUri );

            }
            
            Integer attPresent = initialValue_.getAsInteger( "has_attachments" );
            if(attPresent != null)
                hasAttachments = attPresent.intValue();

            if ( messageUri == null )
            {
                if ( Z7Logger.isLoggable( Level.SEVERE ) )
                    Z7Logger.log( Level.SEVERE, TAG, "Failed to insert new email into " + getIntent().getData() );
                finish();
                return;
            }

            // A shared stream is attached only on the first creation; after a restart its
            // attachment row already exists.
            if ( ( savedInstanceState == null || !savedInstanceState.containsKey( "uri" ) ) && Intent.ACTION_SEND.equals( action ) && intent.hasExtra( Intent.EXTRA_STREAM ) )
            {
                Uri attachUri = intent.getParcelableExtra( Intent.EXTRA_STREAM );
                if ( attachUri != null )
                    attachFile( attachUri );
            }
            // The result intent carries the row uri as its action string.
            setResult( RESULT_OK, ( new Intent() ).setAction( messageUri.toString() ) );
        }
        else
        {
            if ( Z7Logger.isLoggable( Level.SEVERE ) )
                Z7Logger.log( Level.SEVERE, TAG, "Unknown action " + action + ", exiting" );
            finish();
            return;
        }
        // Must come before setContentView, as a window feature can't be requested once content is
        // set.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.email_editor );

        bodyView = ( EditText )findViewById( R.id.email_body );
        originalBodyView = ( EditText )findViewById( R.id.original_email_body );
        // The original-message box stays hidden and read-only until onResume finds a non-editable
        // original to show there.
        originalBodyView.setVisibility( View.GONE );
        originalBodyView.setEnabled( false );
        subjectView = ( EditText )findViewById( R.id.email_subject );
        toView = ( MultiAutoCompleteTextView )findViewById( R.id.to_auto_complete );
        ccView = ( MultiAutoCompleteTextView )findViewById( R.id.cc_auto_complete );
        bccView = ( MultiAutoCompleteTextView )findViewById( R.id.bcc_auto_complete );
        bccRow = findViewById( R.id.bcc_auto_complete );
        quotedTextView = ( WebView )findViewById( R.id.quoted_text );
        accountSpinner = ( Spinner )findViewById( R.id.spinner_account );
        prioritySpinner = ( Spinner )findViewById( R.id.spinner_priority );

        // One watcher observes all five text fields.
        EditorTextWatcher watcher = new EditorTextWatcher( this );
        bodyView.addTextChangedListener( watcher );
        subjectView.addTextChangedListener( watcher );
        toView.addTextChangedListener( watcher );
        ccView.addTextChangedListener( watcher );
        bccView.addTextChangedListener( watcher );
        
        // The three recipient fields share one suggestion adapter and validator and split entries
        // with an RFC 822 tokenizer.
        recipientAdapter = new EmailSuggestAdapter(this);
        EmailAddressValidator recipientValidator = new EmailAddressValidator( this );
        
        toView.setAdapter( recipientAdapter );
        toView.setTokenizer( new Rfc822Tokenizer() );
        toView.setValidator( recipientValidator );
        
        ccView.setAdapter( recipientAdapter );
        ccView.setTokenizer( new Rfc822Tokenizer() );
        ccView.setValidator( recipientValidator );
        
        bccView.setAdapter( recipientAdapter );
        bccView.setTokenizer( new Rfc822Tokenizer() );
        bccView.setValidator( recipientValidator );
        
        // Spinner positions are 0 high, 1 normal and 2 low; getPriorityValue and populateFields
        // convert between these positions and the importance values 7, 5 and 3.
        String[] priorities = new String[] {getString(R.string.email_priority_high), getString(R.string.email_priority_normal), getString(R.string.email_priority_low)};
        ArrayAdapter<String> priorityAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, priorities);
        priorityAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        prioritySpinner.setOnItemSelectedListener(new PrioritySpinnerListener( this ));
        prioritySpinner.setVisibility(View.VISIBLE);
        prioritySpinner.setAdapter( priorityAdapter );

        if ( initialValue_.containsKey( "account_id" ) )
            accountId = initialValue_.getAsInteger( "account_id" );
        saved = false;

        Button button = ( Button )findViewById( R.id.send );
        button.setOnClickListener( new EmailEditorButtonListener( this ) );

        int accountId = this.accountId;
        button = ( Button )findViewById( R.id.save_as_draft );
        button.setOnClickListener( new EmailEditorCloseListener( this ) );

        button = ( Button )findViewById( R.id.discard );
        button.setOnClickListener( new EmailEditorActionListener( this ) );
    }

    /**
     * A present extra always replaces the field, with a null value written as an empty string.
     */
    private void copyStringExtra( ContentValues initialValues, Intent intent, String field, String extra )
    {
        if ( intent.hasExtra( extra ) )
        {
            String value = intent.getStringExtra( extra );
            if ( value == null )
            {
                if ( Z7Logger.isLoggable( Level.FINE ) )
                    Z7Logger.log( Level.FINE, TAG, "null data in " + extra );
                value = "";
            }
            initialValues.put( field, value );
        }
    }

    /**
     * Appends an address-array extra to the field, separating with "; " and ending with "; " when
     * the new part is non-empty. Example: an existing "a@x" and an extra that joins to "b@y" give
     * "a@x; b@y; ".
     */
    private void copyRecipientExtra( ContentValues initialValues, Intent intent, String field, String extra )
    {
        if ( intent.hasExtra( extra ) )
        {
            String oldValue = "";
            if ( initialValues.containsKey( field ) )
                oldValue = initialValues.getAsString( field );
            if ( oldValue == null )
                oldValue = "";
            String newValue = AddressListUtils.join( intent.getStringArrayExtra( extra ) );
            if ( newValue == null )
            {
                if ( Z7Logger.isLoggable( Level.FINE ) )
                    Z7Logger.log( Level.FINE, TAG, "null data in " + extra );
                newValue = "";
            }
            initialValues.put( field, oldValue + ( oldValue.length() > 0 ? "; " : "" )  + newValue + ( newValue.length() > 0 ? "; " : "" ) );
        }
    }

    /**
     * Reads account_id (column 1) at the spinner's position; before the account cursor exists or
     * when that position can't be reached, it falls back to the account_id intent extra, 0 if
     * absent.
     */
    private int getSelectedAccountId()
    {
        if ( accountCursor == null || !accountCursor.moveToPosition( accountSpinner.getSelectedItemPosition() ) )
        {
            if ( Z7Logger.isLoggable( Level.WARNING ) )
                Z7Logger.log( Level.WARNING, TAG, "Account cursor is not ready" );
            return getIntent().getIntExtra( "account_id", 0 );
        }
        return accountCursor.getInt( 1 );
    }

    /**
     * Binds the account cursor to the spinner, selects preferredAccountId and returns the selected
     * account id. Example: accounts 3 and 7 with preferred 7 select position 1 and return 7;
     * preferred 9 walks past the end, so the first row is chosen and 3 returned. With no accounts
     * the activity finishes and 0 is returned.
     */
    private int setupAccountSpinner( int preferredAccountId )
    {
        if ( accountCursor.getCount() == 0 )
        {
            if ( Z7Logger.isLoggable( Level.WARNING ) )
                Z7Logger.log( Level.WARNING, TAG, "No accounts for sending email" );
            finish();
            return 0;
        }
        AccountSpinnerAdapter adapter = new AccountSpinnerAdapter( this, R.layout.email_editor_account_spinner, accountCursor, new String[] { "name" }, new int[] { android.R.id.text1 } );
        adapter.setDropDownViewResource( R.layout.email_account_spinner_item );
        accountSpinner.setAdapter( adapter );
        accountSpinner.setVisibility( View.VISIBLE );

        // set selection - if necessary
        if ( preferredAccountId != 0 )
        {
            if ( accountCursor.moveToFirst() == false )
            {
                if ( Z7Logger.isLoggable( Level.WARNING ) )
                    Z7Logger.log( Level.WARNING, TAG, "No accounts for sending email" );
                finish();
                return 0;
            }
            // Empty loop: it stops on the matching row or leaves the cursor after the last row.
            while ( accountCursor.getInt( 1 ) != preferredAccountId && accountCursor.moveToNext() )
            {
            }
        }
        if ( preferredAccountId == 0 || accountCursor.isAfterLast() )
            accountCursor.moveToFirst();
        accountSpinner.setSelection( accountCursor.getPosition() );
        // With one account, or when replying or forwarding, the spinner is shown but not
        // clickable.
        if ( accountCursor.getCount() == 1 || originalAction != 0 )
        {
            // the account can't be changed with a single account or for a reply/forward
            accountSpinner.setVisibility( View.VISIBLE );
            accountSpinner.setClickable( false );
            accountSpinner.setBackgroundResource( android.R.drawable.btn_default );
        }
        return accountCursor.getInt( 1 );
    }

    @Override
    protected void onDestroy()
    {
        // accountCursor is an unmanaged query opened in onResume, so it must be closed here.
        if ( accountCursor != null )
        {
            accountCursor.close();
            accountCursor = null;
        }
        super.onDestroy();
    }

    /**
     * Copies attachment rows of origMessageId onto newMessageId in pos order, with size, names and
     * remote location. The local uri is carried over only when status is 4 and folderSpecialId is
     * 5.
     */
    private void copyOriginalAttachments( int newMessageId, int origMessageId )
    {
        int count, index;
        String[] idProjection = new String[] { "_id", "file_name", "size", "est_size", "uri", "status", "display_name", "remote_location" };
        String whereClause = "email_id=" + origMessageId;
        Cursor attachCursor = null;
        attachCursor = getContentResolver().query( AttachmentContract.attachmentsUri, idProjection, whereClause, null, "pos ASC" );        
        if(attachCursor==null)
            return;
        
        try
        {        
            count = attachCursor.getCount();
            if(count==0)
            {
                stopManagingCursor(attachCursor);
                attachCursor.close();
                return;
            }
            
            attachCursor.moveToFirst();
            for ( index = 0; index < count; index++ )
            {
                String fileName = attachCursor.getString( 1 );
                
                String whereClause_ = "email_id=" + newMessageId + " AND file_name=? ";
                Cursor cCursor = getContentResolver().query( AttachmentContract.attachmentsUri, new String[]{ "_id" }, whereClause_, new String[] { String.valueOf( fileName ) }, "pos ASC" );
                if(cCursor != null)
                {
                    try
                    {
                        // A file name already attached to the new message returns from the whole
                        // method, so the remaining rows are not copied either.
                        if(cCursor.getCount() !=0)
                        {
                            if(Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, TAG, "Orig attachment already exists: "+ fileName);
                            return;
                        }
                    }
                    finally
                    {
                        cCursor.close();
                    }
                }
                
                ContentValues initialValues = new ContentValues();
                initialValues.put( "email_id", newMessageId );
                initialValues.put( "file_name", fileName );            
                initialValues.put( "size", attachCursor.getInt( 2 ) );
                initialValues.put( "est_size", attachCursor.getInt( 3 ) );
                initialValues.put( "display_name", attachCursor.getString( 6 ) );
                initialValues.put( "remote_location", attachCursor.getString( 7 ) ); // the server's reference to the original file
                String uri = attachCursor.getString( 4 );
                int datafileStatus = attachCursor.getInt( 5 );

                if ( uri != null && datafileStatus == 4 && folderSpecialId == 5 )
                    initialValues.put( "uri", uri );

                getContentResolver().insert( AttachmentContract.attachmentsUri, initialValues );
                if ( Z7Logger.isLoggable( Level.FINEST ) )
                    Z7Logger.log( Level.FINEST, TAG, "Orig attachment inserted " + fileName );
                attachCursor.moveToNext();
            }
        }
        finally
        {
            if(attachCursor != null)
                attachCursor.close();
        }
    }

    @Override
    protected void onResume()
    {
        if ( Z7Logger.isLoggable( Level.FINEST ) )
            Z7Logger.log( Level.FINEST, TAG, "onResume acc:" + accountId + " cursor:" + messageCursor );
        super.onResume();
        boolean initialValuesAlreadySet = true;

        // The first resume queries the row and fills the views; later resumes only requery and
        // keep what is typed.
        if ( messageCursor == null )
        {
            messageCursor = new EnumCursor( managedQuery( messageUri, messageColumns.getLabels(), null, null, null ), messageColumns );
            initialValuesAlreadySet = false;
        }
        else
            messageCursor.requery();

        if ( accountCursor == null )
            accountCursor = getContentResolver().query( AccountContract.accountsUri,
                    new String[] { "_id", "account_id", "name" },
                    "scope IN (0, 1, 2, 3, 8)",
                    null, null );
        else
            accountCursor.requery();

        // A remembered positive accountId wins; otherwise the account_id intent extra, 0 if
        // absent, is the preference.
        accountId = setupAccountSpinner( accountId > 0 ? accountId : getIntent().getIntExtra( "account_id", 0 ) );

        if ( messageCursor != null )
        {
            messageCursor.moveToFirst();
            // Reloaded from the stored row, so a reopened draft keeps its org_action.
            originalAction = messageCursor.getIntOrDefault( MessageColumn.originalMessageAction, 0 );
            // Runs once per activity: with no account (accountId 0) and outside drafts, the same
            // intent is redirected to Provisioning with filter 1 and the editor finishes.
            if ( provisionChecked == false && isFromDrafts() == false )
            {
                provisionChecked = true;
                if ( accountId == 0 )
                {
                    if ( Z7Logger.isLoggable( Level.INFO ) )
                        Z7Logger.log( Level.INFO, TAG, "accountId is 0, launching provisioning" );
                    Intent intent = getIntent();
                    intent.setClass( getApplicationContext(), Provisioning.class );
                    intent.putExtra( "filter", 1 );
                    startActivity( intent );
                    finish();
                    return;
                }
            }
            
            if ( initialValuesAlreadySet == false )
            {
                String bodyText = messageCursor.getStringOrDefault( MessageColumn.body, "" );
                // Signature rule: a new message follows the new-email preference; a reply or
                // forward follows the reply preference and only when the original is editable.
                // Drafts never get it again, so reopening a draft doesn't repeat the signature.
                boolean addSignature = !hasOriginalMessage() && useSignatureForNewEmails();
                addSignature |= hasOriginalMessage() && useSignatureForReplies() && !isOriginalNotEditable();
                if ( !isFromDrafts() && addSignature )
                    bodyText = getSignature() + bodyText;
                bodyView.setText( bodyText );
                if ( isOriginalNotEditable() && hasOriginalMessage() ) // reply/forward with a non-editable original
                {
                    // When the original may not be edited, prefill runs again into scratch values
                    // to rebuild the quoted text for the separate read-only box.
                    ContentValues messageValues = new ContentValues();
                    originalMessageId = messageCursor.getIntOrDefault( MessageColumn.originalMessageId, -1 );
                    prefillFromOriginal( originalMessageId, originalAction, messageValues );
                    // Outside drafts and when the original isn't in folder 4, the editable body
                    // keeps only the signature and the whole stored text moves to the read-only
                    // box. Otherwise the box gets the rebuilt quote, and an empty rebuild blanks
                    // bodyText so the box stays hidden.
                    if ( !isFromDrafts() && !( new Integer( 4 ) ).equals( messageValues.getAsInteger( "folder_id" ) ) )
                    {
                        bodyView.setText( useSignatureForReplies() ? getSignature() : "" );
                        originalBodyView.setText( bodyText );
                    }
                    else
                    {
                        String origBody = messageValues.getAsString( "body" );
                        if ( origBody != null && origBody.length() != 0 )
                            originalBodyView.setText( origBody );
                        else
                            bodyText = "";
                    }
                    if ( bodyText.trim().length() > 0 )
                    {
                        originalBodyView.setVisibility( View.VISIBLE );
                    }
                }
                // Fields are filled only on the first resume; populateFields also records the
                // saved hash.
                populateFields();
            }
            
            // Picked recipients go to the field focused now, the one focused before a restart, or
            // To by default, joined with ", " separators.
            MultiAutoCompleteTextView focusView = toView;
            View currentFocus = getCurrentFocus();
            if ( pendingFocusId != 0 )
            {
                currentFocus = findViewById( pendingFocusId );
                pendingFocusId = 0;
            }
            if ( currentFocus instanceof MultiAutoCompleteTextView )
                focusView = ( MultiAutoCompleteTextView ) currentFocus;

            if ( !CommonUtils.isNullOrEmpty( pendingRecipients ) )
            {
                if ( focusView.length() > 0 && focusView.getText().toString().endsWith( ", " ) == false )
                    focusView.append( ", " );
                focusView.append( pendingRecipients );
                if ( !pendingRecipients.endsWith( ", " ) )
                    focusView.append( ", " );
                focusView.requestFocus();
                pendingRecipients = null;
            }

            // The caret goes to the start of a non-empty body only on the first fill; later
            // resumes leave it where it was.
            if( !( bodyView.getText().length() == 0) && initialValuesAlreadySet == false  )
                bodyView.setSelection( 0 );
        }
    }
    
    private boolean isOriginalNotEditable()
    {
        return getBooleanPref( "is_original_message_not_editable", false );
    }
    
    private boolean useSignatureForNewEmails()
    {
        return getBooleanPref( "checkbox_use_sig_new_emails", false );
    }
    
    private boolean useSignatureForReplies()
    {
        return getBooleanPref( "checkbox_use_sig_rep_or_fwd", false );
    }
    
    /**
     * Preference text, defaulting to the settings_mail_signature string, always prefixed with two
     * newlines.
     */
    private String getSignature(){
        String result = getStringPref("edittext_preference_user_sig", getResources().getString( R.string.settings_mail_signature ));
        result = "\n\n" + result;
        return result;
    }
    
    /**
     * Per-account preferences are read only while the app's service is connected; otherwise the
     * default is returned, so the signature and the non-editable-original flag fall back to their
     * defaults.
     */
    private boolean getBooleanPref( String propName, boolean defaultPropValue )
    {
        return app.isServiceConnected() ?
                UnsharedCommon.getPrefsByIndex( accountId ).getBoolean( propName, defaultPropValue ):
                defaultPropValue;
    }    
    
    private String getStringPref( String propName, String defaultPropValue )
    {
        return app.isServiceConnected() ?
                UnsharedCommon.getPrefsByIndex( accountId ).getString( propName, defaultPropValue ):
                defaultPropValue;
    }
    
    /**
     * Opened from drafts exactly when the from_drafts extra is 1.
     */
    private boolean isFromDrafts()
    {
        return getIntent().getIntExtra( "from_drafts", 0 ) == 1;
    }
    
    private boolean hasOriginalMessage()
    {
        return originalAction != 0;
    }

    /**
     * Copies subject, recipients and importance from the row into the views, shows the bcc row
     * when bcc has text, moves focus to the body once To is filled, and records the saved hash.
     */
    private void populateFields()
    {
        setFieldFromMessage( subjectView, MessageColumn.subject );
        setFieldFromMessage( toView, MessageColumn.to );
        setFieldFromMessage( ccView, MessageColumn.subject );
        setFieldFromMessage( ccView, MessageColumn.cc );
        setFieldFromMessage( bccView, MessageColumn.bcc );
        if ( bccView.getText().length() > 0 )
        {
            bccRow.setVisibility( View.VISIBLE );
            bccRow.requestFocus();
        }
        if(toView.getText().length() != 0)
            bodyView.requestFocus();

        // Example: stored importance 7 selects position 0 and 3 selects position 2; any other
        // value, and a missing one (default 5), selects position 1.
        int importance = messageCursor.getIntOrDefault( MessageColumn.importance, 5 );
        // map the importance value to its spinner position
        switch(importance)
        {
            case 7: importance = 0; break;
            case 5: importance = 1; break;
            case 3: importance = 2; break;
            default : importance = 1; 
        }

        prioritySpinner.setSelection(importance );
        // Taken after the fields are set, so the loaded content counts as unchanged.
        markSaved();
    }

    private void setFieldFromMessage( EditText field, MessageColumn columnId )
    {
        String newValue = messageCursor.getStringOrDefault( columnId, "" );
        field.setText( newValue );
    }

    /**
     * Keeps bcc and quoted-text visibility, the row uri (so initFromIntent doesn't insert again),
     * the focused view id and savedHash.
     */
    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putBoolean( "show_bcc", bccView.getVisibility() == View.VISIBLE );
        outState.putBoolean( "show_quoted", quotedTextView.getVisibility() == View.VISIBLE );
        outState.putString( "uri", messageUri.toString() );
        if ( getCurrentFocus() != null )
            outState.putInt( "focus", getCurrentFocus().getId() );
        outState.putLong( "hash", savedHash );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        // The focus id is applied later, when onResume reads pendingFocusId.
        super.onRestoreInstanceState( savedInstanceState );
        bccView.setVisibility( savedInstanceState.getBoolean( "show_bcc" ) ? View.VISIBLE : View.GONE );
        quotedTextView.setVisibility( savedInstanceState.getBoolean( "show_quoted" ) ? View.VISIBLE : View.GONE );

        pendingFocusId = savedInstanceState.getInt( "focus", 0 );
        needsRestore = false;
        savedHash = savedInstanceState.getLong( "hash" );
    }

    @Override
    protected void onPause()
    {
        if ( Z7Logger.isLoggable( Level.FINEST ) )
            Z7Logger.log( Level.FINEST, TAG, "onPause" );
        super.onPause();
        boolean isUriDeleted = false;
        if ( saved == false )
        {
            // Drafts save when asked explicitly, or when not discarded and the content hash
            // differs from the last computed one.
            if ( saveAsDraft || ( discarded == false && isContentChanged() ) )
            {
                if ( Z7Logger.isLoggable( Level.FINEST ) )
                    Z7Logger.log( Level.FINEST, TAG, "Saving to DRAFTS " + messageUri );
                try
                {
                    // The draft goes to folder 4 of the selected account; any failure, including
                    // the accountId exception from saveToFolder, finishes the editor.
                    saveToFolder( getSpecialFolderId( getSelectedAccountId(), 4 ) );
                }
                catch ( Exception e )
                {
                    if ( Z7Logger.isLoggable( Level.WARNING ) )
                        Z7Logger.log( Level.WARNING, TAG, "Finishing with save() error:" + e );
                    finish();
                }
            }
            else
            {
                // Nothing to save: when finishing and the row isn't already in the drafts folder,
                // the row is deleted so an abandoned new message doesn't remain.
                int draftsFolderId = getSpecialFolderId( getSelectedAccountId(), 4 );
                if ( getCurrentFolderId() != draftsFolderId && isFinishing() && messageUri != null )
                {
                    if ( Z7Logger.isLoggable( Level.FINEST ) )
                        Z7Logger.log( Level.FINEST, TAG, "Deleting " + messageUri );
                    getContentResolver().delete( messageUri, null, null );
                    isUriDeleted = true;
                }
            }
        }
        
        // Unless the row was deleted, has_attachments is synced with the current attachment count.
        if ( isUriDeleted == false && messageUri != null && attachmentAdapter != null && attachmentAdapter.getCursor() != null )
        {
            ContentValues values = new ContentValues();
            values.put( "has_attachments", attachmentAdapter.getCount() > 0 ? 1 : 0 );            
            getContentResolver().update( messageUri, values, null, null );
        }
        // Remembered so the next onResume reselects the same account.
        if ( accountCursor != null )
            accountId = getSelectedAccountId();  // save account id for later start
    }

    @Override
    protected void onStop()
    {
        if ( Z7Logger.isLoggable( Level.FINEST ) )
            Z7Logger.log( Level.FINEST, TAG, "onStop" );
        super.onStop();
        // Deactivated rather than closed; onResume requeries it and onDestroy closes it.
        if ( accountCursor != null )  
            accountCursor.deactivate();       
    }

    /**
     * Reads folder_id of the row; any failure or an empty result returns the folderId field
     * instead.
     */
    private int getCurrentFolderId()
    {
        int id = folderId;
        Cursor folderCursor = null;
        try
        {
            folderCursor = getContentResolver().query( messageUri, new String[] { "folder_id" }, null, null, null );
            if ( folderCursor.moveToFirst() == true )
                id = folderCursor.getInt( 0 );
        }
        catch(Exception e)
        {
            if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.logThrown(Level.FINE, TAG, "Failed retrieving current folder id for '"+messageUri+"'", e);
        }
        finally
        {
            if(folderCursor != null && folderCursor.isClosed()==false)
                folderCursor.close();
        }
        return id;
    }

    /**
     * Looks up the local _id of the folder with the given special id for an account; returns -1
     * for a non-positive account or when no such folder exists.
     */
    private int getSpecialFolderId( int accountId, int specialId )
    {
        int result = -1;
        if ( accountId > 0 )
        {            
            Cursor sfCursor =  getContentResolver().query( FoldersContract.CONTENT_URI, 
                new String[] { "_id" },
                "account_id=" + accountId
                + " AND special_id=" + specialId, null, null);
            
            try
            {
                if ( sfCursor == null || sfCursor.moveToFirst() == false )
                {
                    if ( Z7Logger.isLoggable( Level.SEVERE ) )
                        Z7Logger.log( Level.SEVERE, TAG, "Failed to obtain local id of special folder" + specialId );
                }
                else
                  result = sfCursor.getInt( 0 );
            }
            finally
            {
                if(sfCursor != null)
                    sfCursor.close();
            }
        }            
        return result;
    }

    /**
     * Inverse of the populateFields mapping: position 0 gives 7, position 2 gives 3, anything else
     * 5.
     */
    private int getPriorityValue() {
        int result;
        switch(prioritySpinner.getSelectedItemPosition()) {
            case 0 :  result = 7; 
            break;
            case 2 :  result = 3; 
            break;
            default : result = 5;
        }
        return result;
    }

    /**
     * Saves the editor content into the given folder.
     * 
     * @param folderId the database id of the destination folder.
     * @returns the database id of the saved message, or -1 if something went wrong.
     */
    private int saveToFolder( int folderId )
    {
        // A -1 folder from getSpecialFolderId or no loaded row means nothing is written.
        if ( ( folderId < 0 ) || ( messageCursor == null ) )
            return -1;

        int acctId = getSelectedAccountId();
        // Throws instead of returning -1, so callers such as onPause must catch it.
        if ( acctId == 0 )
            throw new RuntimeException( "accountId must be set" );

        ContentValues values = new ContentValues();
        values.put( "modified", System.currentTimeMillis());
        values.put( "delivery_time", System.currentTimeMillis());

        values.put( "account_id", acctId );
        values.put( "folder_id", folderId );
        values.put( "body", bodyView.getText().toString() );
        values.put( "_to", toView.getText().toString() );
        values.put( "cc", ccView.getText().toString() );
        // Bcc is kept only while the bcc view is visible; hidden bcc text is saved as empty.
        values.put( "bcc", ( bccView.getVisibility() == View.VISIBLE ? bccView.getText().toString() : "" ) );
        values.put( "subject", subjectView.getText().toString() );
        values.put( "importance", getPriorityValue() );

        // org_action and org_id are read from the stored row and written back, so they survive
        // every save.
        originalAction = messageCursor.getIntOrDefault( MessageColumn.originalMessageAction, 0 );
        values.put( "org_action", originalAction );
        originalMessageId = messageCursor.getIntOrDefault( MessageColumn.originalMessageId, -1 );
        values.put( "org_id", originalMessageId );

        if (acctId > 0) {
            // A reply-to address from the account preferences is added only when set.
            String replyTo = getStringPref("edittext_preference_reply_to", "");
            if (replyTo.length() != 0)
                values.put( "reply_to", replyTo );
        }

        int updated = getContentResolver().update( messageUri, values, null, null );
        // No updated row gives -1; otherwise the row's id from messageCursor.
        return (updated == 0)? -1: messageCursor.getIntOrDefault( MessageColumn.id, -1 );
    }
    
    /**
     * Saves the editor content into the special folder of the given type.
     * 
     * @param type the special id of the destination folder; its local id is looked up here.
     * @returns the database id of the saved message, or -1 if something went wrong
     */
    private int saveToSpecialFolder( int type )
    {
        int result = -1;
        if ( messageCursor == null )
            return result;

        int acctId = getSelectedAccountId();
        if ( acctId == 0 )
            throw new RuntimeException( "accountId must be set" );

        // An unknown special folder yields -1 from getSpecialFolderId, which saveToFolder turns
        // into -1 without writing.
        result = saveToFolder( getSpecialFolderId( acctId, type ) );
        return result;
    }

    /**
     * savedHash is the hash taken at the last markSaved and kept across restarts; messageHash is
     * the hash from the most recent isContentChanged call.
     */
    long savedHash = 0;
    long messageHash = 0;

    /**
     * Hashes body, recipients, subject, priority value and attachment uris, stores the result in
     * messageHash and reports whether it differs from the previous call's hash. Each call moves
     * the baseline, so with no edit in between a second call returns false.
     */
    boolean isContentChanged()
    {
        long oldHash = messageHash;
        StringBuilder sb = new StringBuilder();
        sb.append( bodyView.getText().toString() ).append( toView.getText().toString() ).append( ccView.getText().toString() ).append( bccView.getText().toString() ).append( subjectView.getText().toString() ).append( getPriorityValue() );
        messageHash = computeHash( appendAttachmentUris( sb ).toString() );
        if ( Z7Logger.isLoggable( Level.FINEST ) )
            Z7Logger.log( Level.FINEST, TAG, "messageTextHash " + oldHash + " - " + messageHash );
        
        return oldHash != messageHash;
    }

    /**
     * Appends the uri column of this message's attachments and, when hasAttachments is positive,
     * of the original message's, read one after another through a MergeCursor; a null uri appends
     * the text "null".
     */
    private StringBuilder appendAttachmentUris( StringBuilder sb )
    {
        Cursor attachCursor= null, presentCursor = null, combinedCursor = null;
        String[] fromArray = new String[] { "uri" };
        try
        {
            attachCursor = queryAttachments(fromArray, messageUri.getLastPathSegment(), false);
            if ( hasAttachments>0) 
            {
                presentCursor = queryAttachments(fromArray,  Integer.toString(originalMessageId), false);
                combinedCursor = new MergeCursor(new Cursor[] { attachCursor, presentCursor } );
            }
            else
            {
                presentCursor = null;
                combinedCursor = attachCursor;
            }
                        
            if ( combinedCursor.moveToFirst() )
            {                
                while ( !combinedCursor.isAfterLast() )
                {
                    sb.append( combinedCursor.getString( 0 ) );
                    combinedCursor.moveToNext();
                }
            }
        }
        finally
        {
            // closeCursors skips nulls and cursors already closed, so closing the merged cursor
            // and its parts in any order works.
            closeCursors( combinedCursor, attachCursor, presentCursor );            
        }
        return sb;
    }

    /**
     * Attachment rows for one message id; managed queries follow the activity lifecycle and are
     * used only for the displayed list, other cursors must be closed by the caller.
     */
    private Cursor queryAttachments( final String[] fromArray, final String messageId, boolean needManage )
    {
        return needManage ? managedQuery( AttachmentContract.attachmentsUri, fromArray, 
                        "email_id=" + messageId, null, null )
                        :
                        getContentResolver().query( AttachmentContract.attachmentsUri, fromArray, 
                                "email_id=" + messageId, null, null );        
    }

    private void closeCursors( Cursor... cursors )
    {
        for ( Cursor cursor : cursors )
        {
            if ( cursor != null && cursor.isClosed() == false )
                cursor.close();
        }
    }
    
    /**
     * Multiplicative hash over the default-charset bytes, starting at 5381 and computing h = b +
     * h*64 + h*65536 - h in int arithmetic that wraps on overflow. Example: for "a" (byte 97) h =
     * 97 + 344384 + 352649216 - 5381 = 352988316. Bytes are signed, so non-ASCII bytes subtract;
     * the int is widened to long on return.
     */
    private long computeHash( String data )
    {
        data.hashCode();
        byte[] bdata = data.getBytes();
        int h = 5381;
        for ( byte b : bdata )
        {
            h = b + ( h << 6 ) + ( h << 16 ) - h;
        }
        return h;
    }

    /**
     * Recomputes messageHash and takes it as the saved state.
     */
    void markSaved()
    {
        isContentChanged(); // to register changes
        savedHash = messageHash;
    }

    /**
     * Every address in To, Cc and Bcc must pass CommonUtils.isValidEmail; an empty field tokenizes
     * to nothing and passes.
     */
    private boolean areRecipientsValid()
    {
        if ( isValidRecipientList( toView ) == false || isValidRecipientList( ccView ) == false || isValidRecipientList( bccView ) == false )
            return false;
        return true;
    }

    private boolean isValidRecipientList( MultiAutoCompleteTextView field )
    {
        Editable text = field.getText();
        if ( text == null || text.toString() == null )
            return true;
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize( text.toString() );        
        for(Rfc822Token token : tokens)
            if ( CommonUtils.isValidEmail(token.getAddress()) == false )
                 return false;
        return true;
    }

    /**
     * True when at least one of the three fields has text; sendThrough checks this before address
     * validity.
     */
    private boolean hasAnyRecipient()
    {
        return ( isEmptyView( toView ) == false || isEmptyView( ccView ) == false || isEmptyView( bccView ) == false );
    }

    private boolean isEmptyView( MultiAutoCompleteTextView field )
    {
        return ( field.getText() == null || field.getText().length() == 0 );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        super.onCreateOptionsMenu( menu );

        getMenuInflater().inflate( R.menu.email_edit, menu );

        // Adds entries for other activities that offer alternative actions on the intent data.
        Intent intent = new Intent( null, getIntent().getData() );
        intent.addCategory( Intent.CATEGORY_ALTERNATIVE );
        menu.addIntentOptions( Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName( this, EmailEditor.class ), null, intent, 0, null );
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        super.onPrepareOptionsMenu( menu );
        // Add-recipient items appear only while a recipient field has focus; the contact and group
        // pickers are also hidden when no activity handles their actions.
        if ( getCurrentFocus() != null )
        {
            int focusId = getCurrentFocus().getId();
            boolean isRecipients = ( focusId == R.id.to_auto_complete || focusId == R.id.cc_auto_complete || focusId == R.id.bcc_auto_complete );

            MenuItem item = menu.findItem( R.id.email_add_recipient );
            if ( item != null )
            {
                item.setVisible( isRecipients );
                if ( isRecipients )
                {
                    Intent pick = new Intent( "intent.action.INTERACTION_LIST" );
                    item = menu.findItem( R.id.recipient_contact );
                    if ( !AppUtilities.isIntentHandled( this, pick ) )
                        item.setVisible( false );

                    pick = new Intent( "intent.action.INTERACTION_GROUP" );
                    item = menu.findItem( R.id.recipient_group );
                    if ( !AppUtilities.isIntentHandled( this, pick ) )
                        item.setVisible( false );
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int resultCode = 0;
        Intent intent = null;
        // Picker items set a request code read by onActivityResult: 3 contact list, 4 group, 2
        // contact search; other items act directly and start nothing.
        switch ( item.getItemId() )
        {
            default :
                break;
            case R.id.email_send :
                send();
                break;
            case R.id.email_bcc :
                if ( bccRow.getVisibility() == View.VISIBLE )
                    bccRow.setVisibility( View.GONE );
                else
                {
                    bccRow.setVisibility( View.VISIBLE );
                    bccRow.requestFocus();
                    AppUtilities.hideKeyboardAfterDelay( bccView, EmailEditor.this );
                }
                break;
            case R.id.email_attach :
                openAttachmentPicker();
                break;
            case R.id.email_priority :
                prioritySpinner.performClick();
                break;
            case R.id.email_cancel :
                confirmDiscard();
                break;
            case R.id.recipient_contact :
                intent = new Intent( "intent.action.INTERACTION_LIST" );
                intent.putExtra( "additional", "email-multi" );
                resultCode = 3;
                break;
            case R.id.recipient_group :
                intent = new Intent( "intent.action.INTERACTION_GROUP" );
                intent.putExtra( "additional", "group-email" );
                resultCode = 4;
                break;
            case R.id.recipient_search_contact :
                intent = new Intent( this, ContactSearch.class );
                intent.setAction( Intent.ACTION_PICK );
                resultCode = 2;
                break;
        }

        // A missing picker activity is logged and the selection otherwise ignored.
        if ( intent != null )
        {
            try
            {
                startActivityForResult( intent, resultCode );
            }
            catch ( ActivityNotFoundException e )
            {
                if ( Z7Logger.isLoggable( Level.WARNING ) )
                    Z7Logger.log( Level.WARNING, TAG, "ActivityNotFoundException for " + intent );
            }
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;

        // Dialog ids used here: 6 invalid recipients, 7 attachments too large, 14 subscription
        // expired.
        switch ( id )
        {
            case 6:
                dialog = createInvalidEmailDialog();
                break;
            case 7:
                dialog = createTooLargeDialog();
                break;
            case 14:
                dialog = createSubscriptionDialog();
                break;
            default :
                dialog = super.onCreateDialog( id );
        }
        return dialog;
    }

    /**
     * The limit comes from the hidden_pref_max_attachment_size preference of the selected account
     * and replaces {0} in the message, formatted as a file size.
     */
    private Dialog createTooLargeDialog()
    {
        String maxAttachSizeStr = UnsharedCommon.getPrefsByIndex( getSelectedAccountId() ).getString( "hidden_pref_max_attachment_size", "0" );
        int maxAttachSize = Integer.parseInt( maxAttachSizeStr );

        return new AlertDialog.Builder( this )
                .setIcon( android.R.drawable.ic_dialog_alert )
                .setTitle( R.string.general_error_text )
                .setMessage( getResources().getString( R.string.too_large_attachment_for_sending ).replace( "{0}", Formatter.formatFileSize( this, maxAttachSize )) )
                .setPositiveButton( R.string.button_ok, null )
                .create();
    }

    /**
     * Renew goes to SubscriptionRenewalListener, cancel to EmailEditorExitDialogListener.
     */
    private Dialog createSubscriptionDialog()
    {
        return new AlertDialog.Builder( this )
                .setIcon( android.R.drawable.ic_dialog_alert )
                .setTitle( R.string.subscription_expired_title )
                .setMessage( R.string.subscription_expired_function_unavailable_text )
                .setPositiveButton( R.string.button_renew_now, new SubscriptionRenewalListener( this ) )
                .setNegativeButton( R.string.button_cancel, new EmailEditorExitDialogListener( this ) )
                .create();    
    }

    private Dialog createInvalidEmailDialog()
    {
        return new AlertDialog.Builder( this )
                .setIcon( android.R.drawable.ic_dialog_alert )
                .setTitle( R.string.general_error_text )
                .setMessage( R.string.error_invalid_email )
                .setPositiveButton( R.string.button_ok, null )
                .create();
    }

    /**
     * Sums the size column of this message's attachments and compares it with the same preference
     * limit; a sum equal to the limit passes. Example: limit 1000 with sizes 400 and 600 passes,
     * 400 and 601 fails. No attachments sum to 0.
     */
    private boolean attachmentsWithinLimit()
    {
        Cursor attachCursor = null;
        int totalAttachSize = 0;
        String[] fromArray = new String[] { "size" };
        String whereClause = "email_id=" + messageUri.getLastPathSegment() ;
        
        String maxAttachSizeStr = UnsharedCommon.getPrefsByIndex( getSelectedAccountId() ).getString( "hidden_pref_max_attachment_size", "0" );
        int maxAttachSize = Integer.parseInt( maxAttachSizeStr );
        
        try {        
            attachCursor = getContentResolver().query( AttachmentContract.attachmentsUri, fromArray, whereClause, null, null);
            if ( attachCursor.moveToFirst() )
                do
                {
                    totalAttachSize += attachCursor.getInt( 0 );
                }
                while ( attachCursor.moveToNext() );

        }
        finally
        {
            if(attachCursor != null)
                attachCursor.close();
        }
        
        if ( totalAttachSize > maxAttachSize )
            return false;        
        return true;
    }

    /**
     * Checks account, recipients and attachment size, showing dialog 6 or 7 and staying open on
     * failure. It then saves the row into special folder 2, passes its id to
     * service.getThreadCount and, on any result other than -1, marks it saved. Once the checks
     * pass, the editor finishes whether or not the hand-off worked.
     */
    void sendThrough( Z7RemoteService service )
    {
        if ( getSelectedAccountId() == 0 )
        {
            if ( Z7Logger.isLoggable( Level.WARNING ) )
                Z7Logger.log( Level.WARNING, TAG, "account id is incorrect!" );
            return;
        }
        if ( hasAnyRecipient() == false || areRecipientsValid() == false )
        {
            showDialog( 6 );
            return;
        }
        if ( attachmentsWithinLimit() == false )
        {
            showDialog( 7 );
            return;
        }

        int savedMessageId = saveToSpecialFolder( 2 );
        int sendAccountId = getSelectedAccountId();
        try
        {
            final int emailsLeft = service.getThreadCount( sendAccountId, 256, 2, savedMessageId );        
            if ( emailsLeft != -1 )
            {
                // saved keeps onPause from writing the row back to drafts or deleting it.
                saved = true;
                if ( originalAction != 0 )
                {
                    // The original message's show_action is updated, matched by account, folderId
                    // and originalMessageId.
                    int showAction = resolveShowAction( originalAction );
     
                    ContentValues cv = new ContentValues();
                    cv.put( "show_action", showAction );
                    getContentResolver().update( EmailsContract.EMAILS_URI, cv,
                            "account_id=" + sendAccountId + " AND folder_id=" + folderId + " AND _id=" + originalMessageId, null );                
                }
            }
        }
        catch ( RemoteException e )
        {
        }
        if(saved == false)
            if ( Z7Logger.isLoggable( Level.SEVERE ) )
                Z7Logger.log( Level.SEVERE, TAG, "mail not sent/saved." );
        finish();
    }

    /**
     * Combines the new action with the original's stored show_action: a reply or reply-all on a
     * message shown as 3, a forward of one shown as 1 or 2, or any message already at 4 gives 4;
     * otherwise originalAction is returned. Example: replying (1) to an original with show_action
     * 3 stores 4. A missing row reads as 0.
     */
    private int resolveShowAction( int fromAction )
    {
        // a reply to a forwarded message, a forward of a replied one,
        // or a message already in state 4 is shown with action 4
        int talkBackAction = 0;

        String whereClause = "_id=" + originalMessageId;

        Cursor cur = null;
        try
        {
            cur = this.getContentResolver().query( EmailsContract.EMAILS_URI, new String[] { "show_action" }, whereClause, null, null );
            if ( cur.moveToFirst() )
                talkBackAction = cur.getInt( cur.getColumnIndex( "show_action" ) );
        }
        finally
        {
            if ( cur != null )
                cur.close();
        }

        boolean replace = false;
        if ( ( fromAction == 1 || fromAction == 2 ) && talkBackAction == 3 )
            replace = true;
        else if ( ( talkBackAction == 1 || talkBackAction == 2 ) && fromAction == 3 )
            replace = true;
        else if ( talkBackAction == 4 )
            replace = true;

        return replace ? 4 : originalAction;
    }

    /**
     * Adds one attachment row for messageUri from a file or content uri and sets the message's
     * has_attachments to 1. Other schemes, files inside the app's data directory and any exception
     * leave the message unchanged.
     */
    private void attachFile( Uri uri )
    {
        try
        {
            if ( Z7Logger.isLoggable( Level.FINE ) )
                Z7Logger.log( Level.FINE, TAG, "Attaching: " + uri );
            ContentValues cv = new ContentValues();
            cv.put( "email_id", messageUri.getLastPathSegment() );            
            
            if ( "file".equals( uri.getScheme() ) )
            {
                // scheme is file:// and path is an absolute; otherwise exception is thrown
                String encodedPath = Uri.encode( uri.toString(), File.pathSeparator + File.separator );
                // Characters of File.pathSeparator and File.separator stay unencoded, so a space
                // in the path becomes %20 while the scheme and slashes are kept for URI.create.
                File file = new File( URI.create( encodedPath ) );
                if ( isInPrivateDataDir( file ) )
                {
                    if ( Z7Logger.isLoggable( Level.WARNING ) )
                        Z7Logger.log( Level.WARNING, TAG, "Can't add attachment from application data directory: " + uri );
                    return;
                }
                cv.put( "file_name", file.getName() );
                cv.put( "uri", encodedPath );
                // The extension is the text after the last dot, so "a.pdf" gives "pdf"; a name
                // without a dot maps from an empty extension.
                int iDot = file.getName().lastIndexOf( "." );
                String ext = "";                
                if ( iDot >= 0 && file.getName().length() > 1 )
                    ext = file.getName().substring( iDot + 1 );
                cv.put( "mime_type", MimeTypes.getMimeType( ext ) );
                cv.put( "size", file.length() );
            }
            else if ( "content".equals( uri.getScheme() ) )
            {
                // Name and size come from the provider's display-name and size columns; if that
                // query fails, the last path segment becomes the name.
                String mimeType = getContentResolver().getType( uri );
                String name = null;
                long size = -1;
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query( uri, new String[] { "_display_name", "_size" }, null, null, null );
                    if ( cursor.moveToFirst() )
                    {
                        name = cursor.getString( 0 );
                        if ( name != null )
                            name = Uri.decode( name );
                        try
                        {
                            size = cursor.getLong( 1 );
                            if ( Z7Logger.isLoggable( Level.FINEST ) )
                                Z7Logger.log( Level.FINEST, TAG, "Size from DB: " + size );
                        }
                        catch ( NumberFormatException e )
                        {
                            // ignore
                        }
                    }
                }
                catch(Exception e)
                {
                	if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.logThrown(Level.FINE, TAG, "Failed retrieving filename from _data field for '"+uri+"'", e);
                	name = uri.getLastPathSegment();
                }
                finally
                {
                	if(cursor != null && cursor.isClosed()==false)
                		cursor.close();
                }
                // Without a name, the fallback string gets a running counter at {0} plus an
                // extension from the mime type, so unnamed attachments in one editor get distinct
                // names.
                if ( name == null )
                {
                    String ext = MimeTypes.getExtension( mimeType );
                    if ( ext == null )
                        ext = "";
                    else if ( ext.length() > 0 )
                        ext = "." + ext;
                    name = getString( R.string.attachment_fallback_name ).replace( "{0}", Integer.toString( ++unnamedAttachmentCount ) ) + ext;
                }
                // A missing or non-positive size is measured through CommonUtils.getContentLength;
                // a failure keeps the value found so far, and a negative size is stored as 0.
                if ( size <= 0 )
                {
                    try
                    {
                        if ( Z7Logger.isLoggable( Level.FINEST ) )
                            Z7Logger.log( Level.FINEST, TAG, "Retrieving data size from PFD for uri: " + uri );
                        size = CommonUtils.getContentLength( getContentResolver(), uri );
                        if ( Z7Logger.isLoggable( Level.FINEST ) )
                            Z7Logger.log( Level.FINEST, TAG, "Retrieved data size: " + size );
                    }
                    catch ( IOException e )
                    {
                        // only log, continue with the size found so far
                        if ( Z7Logger.isLoggable( Level.WARNING ) )
                            Z7Logger.log( Level.WARNING, TAG, "Failed to retrieve data size from PFD for uri: " + uri );
                    }
                }
                cv.put( "file_name", name );
                cv.put( "uri", uri.toString() );
                cv.put( "mime_type", mimeType );
                cv.put( "size", size < 0 ? 0 : size );
            }
            else
            {
                if ( Z7Logger.isLoggable( Level.WARNING ) )
                    Z7Logger.log( Level.WARNING, TAG, "Can't add attachment, unknown scheme " + uri.getScheme() );
                return;
            }
            
            if ( Z7Logger.isLoggable( Level.FINE ) )
                Z7Logger.log( Level.FINE, TAG, "Inserting to Attachments DB: " + cv );
            Uri insertedUri = getContentResolver().insert( AttachmentContract.attachmentsUri, cv );
            if ( Z7Logger.isLoggable( Level.FINEST ) )
                Z7Logger.log( Level.FINEST, TAG, "attachment inserted to: " + insertedUri );
    
            cv = new ContentValues();
            cv.put( "has_attachments", 1 );
            int updated = getContentResolver().update( messageUri, cv, null, null );
            if ( Z7Logger.isLoggable( Level.FINEST ) )
                Z7Logger.log( Level.FINEST, TAG, "email updated. " + updated );
        }
        catch ( Exception e )
        {
            if ( Z7Logger.isLoggable( Level.SEVERE ) )
                Z7Logger.logThrown( Level.SEVERE, TAG, "Error attaching: " + uri, e );
        }
    }

    private boolean isInPrivateDataDir( File file ) throws IOException
    {
        // Canonical paths resolve symlinks and ".." before comparing; the separator check keeps a
        // sibling such as /data/data/app2 from matching /data/data/app.
        String dataDir = new File( getApplicationInfo().dataDir ).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals( dataDir ) || path.startsWith( dataDir + File.separator );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( Z7Logger.isLoggable( Level.FINE ) )
            Z7Logger.log( Level.FINE, TAG, "Received activity result req:" + requestCode + " res:" + resultCode + " data:" + data );
        // Codes 2, 3 and 4 come from the recipient pickers and their picks wait in
        // pendingRecipients for onResume; code 5 is the attachment chooser.
        if ( requestCode == 2 || requestCode == 3 || requestCode == 4 )
        {
            if ( resultCode == RESULT_OK )
                pendingRecipients = extractRecipients( data, requestCode );
        }
        else if ( requestCode == 6 )
        {
            finish();
        }
        else if ( requestCode == 5 )
        {
            if ( resultCode == RESULT_OK )
                attachFile( data.getData() );
            else if ( resultCode == RESULT_CANCELED && data != null && ( Intent.ACTION_MEDIA_EJECT.equals( data.getAction() ) || Intent.ACTION_MEDIA_REMOVED.equals( data.getAction() ) || Intent.ACTION_MEDIA_SHARED.equals( data.getAction() )) )
            {
                if ( Z7Logger.isLoggable( Level.FINE ) )
                    Z7Logger.log( Level.FINE, TAG, "File browsing canceled, SDCard unmounted" );
                Toast.makeText( this, R.string.memory_card_removed, 3 ).show();
            }
        }
        else
        {
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    private String extractRecipients( Intent data, int requestCode )
    {
        StringBuffer recipients = new StringBuffer();
        ArrayList<String> emailsOrProps = null;
        boolean isEmails = requestCode == 2;
        emailsOrProps = data.getStringArrayListExtra( isEmails ? "emails" : "result" );

        for ( int i = 0; i < emailsOrProps.size(); i++ )
        {
            if ( recipients.length() > 0 && recipients.toString().endsWith( ", " ) == false )
                recipients.append( ", " );
            String recipient = emailsOrProps.get( i );
            if ( isEmails == false )
            {
                int startIndex = recipient.indexOf( ';' ) + 1;
                if ( startIndex < recipient.length() )
                    recipient = recipient.substring( startIndex );
            }
            recipients.append( recipient );
        }
        if ( recipients.length() > 0 && recipients.toString().endsWith( ", " ) == false )
            recipients.append( ", " );
        return recipients.toString();
    }

    /**
     * Opens a chooser for any openable content; when external storage is readable,
     * FileBrowserActivity is offered as an extra choice. The pick returns under request code 5.
     */
    private void openAttachmentPicker()
    {
        Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
        intent.addCategory( Intent.CATEGORY_OPENABLE );
        intent.setType( "*/*" );
        intent.putExtra( "remain_size", 5242880 );
        Intent chooserIntent = Intent.createChooser( intent, ( String )getString( R.string.email_add_attachment ) );
        if ( CommonUtils.isExternalStorageReadable() )
            chooserIntent.putExtra( Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { new Intent( this, FileBrowserActivity.class ) } );
        startActivityForResult( chooserIntent, 5 );
    }

    /**
     * Merges two address lists, upperList first, and drops repeated addresses ignoring case,
     * keeping the last occurrence and its display name. Example: upperList "a@x" and lowerList
     * "b@y; A@x" keep b@y and A@x, each ended by Rfc822Tokenizer.terminateToken.
     */
    private String dedupeRecipients(String lowerList, String upperList)
    {
        String source;
        source = TextUtils.isEmpty(lowerList) ? upperList : upperList + "; " + lowerList;
        
        int bufferCapacity = source.length();
        StringBuffer sb = new StringBuffer(bufferCapacity);
        if (TextUtils.isEmpty(source) == false)
        {
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(source);
            Rfc822Tokenizer tokenizer = new Rfc822Tokenizer();

            for (int i = 0; i < tokens.length; i++)
            {
                Rfc822Token t0 = tokens[i];
                boolean isDupe = false;
                // search for duplicates

                for (int j = i + 1; j < tokens.length; j++)
                {
                    Rfc822Token t1 = tokens[j];
                    if (t0.getAddress().equalsIgnoreCase(t1.getAddress()))
                    {
                        isDupe = true;
                        break;
                    }
                }

                if (isDupe == false)
                {
                    if (TextUtils.isEmpty(t0.getName()) == false)
                        sb.append(tokenizer.terminateToken(t0.toString()));
                    else
                        sb.append(tokenizer.terminateToken(t0.getAddress()));
                }
            }
        }
        return sb.toString();
    }

    final void send()
    {
        // Sending is deferred to ensureAccountReady for accountId, with an EditorResultCallback to
        // continue.
        ensureAccountReady( handler, new EditorResultCallback( this ), accountId );
    }

    /**
     * Returns without rewriting when the field is absent or its text doesn't contain the address
     * as given; otherwise it re-tokenizes and keeps every token whose address differs ignoring
     * case, with its display name when it has one.
     */
    static void removeAddress( ContentValues initialValuesArg, String field, String address )
    {
        String oldRecepients = initialValuesArg.getAsString( field );
        if ( oldRecepients == null || oldRecepients.contains( address ) == false )
            return;
        StringBuffer sb = new StringBuffer( oldRecepients.length() );
        Rfc822Token[] oldTokens = Rfc822Tokenizer.tokenize( oldRecepients );
        Rfc822Tokenizer tokenizer = new Rfc822Tokenizer();
        for ( Rfc822Token token : oldTokens )
        {
            if ( address.equalsIgnoreCase( token.getAddress() ) == false )
                if ( TextUtils.isEmpty( token.getName() ) == false )
                    sb.append( tokenizer.terminateToken( token.toString() ) );
                else
                    sb.append( tokenizer.terminateToken( token.getAddress() ) );
        }
        initialValuesArg.put( field, sb.toString() );
    }

    /**
     * Yes goes to EditorExitListener; No only closes the dialog.
     */
    final void confirmDiscard()
    {
        new AlertDialog.Builder( this )
                .setIcon( android.R.drawable.ic_dialog_alert )
                .setTitle( getResources().getString( R.string.email_menu_discard ) )
                .setMessage( R.string.email_confirm_discard )
                .setPositiveButton( R.string.button_yes, new EditorExitListener( this ) )
                .setNegativeButton( R.string.button_no, null )
                .create()
                .show();
    }

    /**
     * Appends From, Sent, To, Cc and Subject lines in that order, each starting with a newline and
     * skipped when empty, then a final newline.
     */
    public static StringBuilder appendHeaders( StringBuilder sb, Resources res, String from, String sent, String to, String cc, String subject )
    {
        appendHeader( sb, res, R.string.email_from, from );
        appendHeader( sb, res, R.string.email_sent, sent );
        appendHeader( sb, res, R.string.email_to, to );
        appendHeader( sb, res, R.string.email_cc, cc );
        appendHeader( sb, res, R.string.email_subject, subject );
        return sb.append( '\n' );
    }

    private static StringBuilder appendHeader( StringBuilder sb, Resources res, int headerId, String value )
    {
        if ( value != null && value.length() > 0 )
            sb.append( '\n' ).append( res.getString( headerId ) ).append( ' ' ).append( value );
        return sb;
    }

    /**
     * Starts the editor with INSERT and ready values under cv, so onCreate skips prefill. For
     * reply-all (org_action 2) the account's own address is removed from _to and cc first; a
     * missing account row leaves them unchanged.
     */
    public static void launchInsert(Context ctx, ContentValues cv, int aid)
    {
        Cursor cursor = ctx.getContentResolver().query(AccountContract.accountsUri, new String[]{ "email" }, "account_id=" + aid, null, null);
        if(cursor != null)
        {
            try {
                if(cursor.moveToFirst() && cv.containsKey("org_action") && cv.getAsInteger("org_action") == 2)
                {
                    removeAddress(cv, "_to", cursor.getString( 0 ));
                    removeAddress(cv, "cc", cursor.getString( 0 ));
                }
            }
            finally {
                cursor.close();
            }
        }

        Intent intent = new Intent( ctx, EmailEditor.class );
        intent.setAction( Intent.ACTION_INSERT );
        intent.putExtra( "cv", cv );
        intent.putExtra( "account_id", aid );
        intent.setData(EmailsContract.EMAILS_URI);
        ctx.startActivity(intent);
    }

}
