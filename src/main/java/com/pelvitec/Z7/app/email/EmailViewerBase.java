/*
 * Shows one stored e-mail and lets the user page through its folder, or through all accounts'
 * mail, without leaving the screen. onCreate resolves the message id and loads its folder and
 * account rows through loadMessageMetadata. It then runs a managed query for the message list,
 * newest first, and isMessageInCursor puts the cursor on the requested row. makeView builds a page
 * from the cursor's current row: bindViews fills the header, loadAttachments lists attachments,
 * and one of the show*Body methods fills the WebView. Navigation, deletion and resume all move or
 * requery messageCursor, and most methods read columns from its current position by index.
 * Downloads, flags, moves and deletes are sent to AccountService; results come back through
 * handler7.
 */
package com.pelvitec.Z7.app.email;

import com.pelvitec.Z7.app.AccountService;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.util.Linkify;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppUtilities;
import com.pelvitec.Z7.app.AttachmentDetailsActivity;
import com.pelvitec.Z7.app.FolderList;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.common.util.MimeTypes;
import com.pelvitec.Z7.common.util.TripleDesCipher;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.provider.AttachmentContract;
import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.Z7.provider.FoldersContract;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.Z7.util.ErrorCode;
import com.pelvitec.Z7.util.HtmlUtils;
import com.pelvitec.collection.ResultCode;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class EmailViewerBase extends Z7AppBaseActivity
  implements DialogInterface.OnClickListener, View.OnClickListener, Animation.AnimationListener, ViewSwitcher.ViewFactory
{
  /**
   * Projection for the asynchronous contact lookup started in startContactLookup. The two
   * constants below hold 0 and 1, the indices of these two columns.
   */
  static final String[] contactLookupColumns = { "contact_id", "lookup" };
  static final int CONTACT_ID_FLAG = 0;
  static final int CONTACTS_LOOKUP_MODE = 1;

  static int defaultFlag = 0;

  static int defaultMode = 1;

  /**
   * Column order is fixed, and the rest of the class reads the cursor by position: 0 _id, 1
   * subject, 2 _from, 3 _to, 4 cc, 5 body, 6 is_unread, 7 delivery_time, 8 account_id, 9
   * has_attachments, 10 meet_state, 11 missing_body, 12 importance, 13 reply_to, 14 html_body, 15
   * missing_html_body, 16 folder_id, 18 unk_encoding, 19 bcc. Reordering or inserting a column
   * shifts every getInt/getString index used below.
   */
  private static final String[] messageColumns = { "_id", "subject", "_from", "_to", "cc", "body", "is_unread", "delivery_time", "account_id", "has_attachments", "meet_state", "missing_body", "importance", "reply_to", "html_body", "missing_html_body", "folder_id", "bb", "unk_encoding", "bcc" };
  static final int attachmentLimit = ResultCode.OK.getValue();
  /**
   * Id of the message on screen. It starts from the intent and is reset from column 0 each time
   * bindViews runs, so after navigation it follows the cursor row.
   */
  long messageId;
  int accountId;
  int folderId;
  /**
   * special_id of the current folder, read in loadMessageMetadata. It is passed to
   * isFolderKeptInSync and added to forward intents.
   */
  int folderSpecialId;
  /**
   * Starts as the has_attachments column value and is then replaced by the real row count returned
   * from loadAttachments.
   */
  int attachmentCount;
  int importance;
  LayoutInflater layoutInflater;
  private MessageChangeObserver messageDeleter;
  private Animation slideRightIn;
  private Animation slideRightOut;
  private Animation slideLeftIn;
  private Animation slideLeftOut;
  private ViewSwitcher viewSwitcher;
  /**
   * Maps attachment row id (an autoboxed Integer) to its AttachmentInfo. Attachment views carry
   * the same Integer as their tag, which is how onClick and bindAttachment find the entry.
   * makeView clears the map for each message.
   */
  Map attachmentMap;
  /**
   * Sender as displayed: the bare address when the first RFC 822 token has no name, otherwise the
   * whole token.
   */
  private String fromAddress;
  private QuickContactBadge contactBadge;
  private ContactLookupHandler queryHandler;
  /**
   * Read from the is_all_emails extra. When true, the list comes from the unified URI with no
   * where clause, so moveToMessage reloads account and folder data for every row.
   */
  private boolean isAllEmails;
  /**
   * Created once in onResume and registered there, and removed from AccountService in onPause. Its
   * pending-attachment count decides whether the download_images menu item shows.
   */
  private AttachmentDownloadListener imageSettingsWatcher;
  private TripleDesCipher authenticator;
  /**
   * HTML built from the plain-text body, reused while the same message is shown. makeView nulls it
   * before showing plain text, so each message rebuilds its own copy.
   */
  String cachedHtmlBody;
  /**
   * Managed query over the message list. Its current position is the message being shown.
   */
  Cursor messageCursor;
  TextView subjectView;
  TextView fromView;
  TextView toView;
  TextView ccView;
  TextView bccView;
  TextView sentView;
  WebView bodyWebView;
  ProgressBar busyIndicator;
  Button readFullyButton;
  Button switchBodyButton;
  View buttonContainer;
  LinearLayout headerLayout;
  View headerDetails;
  /**
   * Set when an activity result arrives with request code 2, and consumed once in onResume to
   * reload attachments.
   */
  private boolean needsRefresh = false;

  /**
   * reply_to column of the current row. getDisplayAddress prefers it over the displayed sender.
   */
  String replyAddress = null;
  boolean loading = false;
  private boolean isUnread = false;

  /**
   * -1 means no body download task is outstanding. Any other value is the task id that onPause
   * cancels.
   */
  int pendingNotificationId = -1;

  protected boolean hasCalendarEvent = false;
  private boolean canDownload = false;
  /**
   * 0 before any body is shown, 1 for plain text and 2 for HTML. updateBodyToggle, the switch
   * button and getBodyText all branch on it.
   */
  private int bodyMode;
  /**
   * Receives the account helper's event 68 between onStart and onStop, the delayed 1001 message
   * from bindViews, and the callbacks passed to ensureAccountReady.
   */
  final Handler handler7 = new ViewerMessageHandler(this);
  GestureDetector gestureDetector;
  /**
   * True between a secondary pointer going down and any other non-basic touch action. While true,
   * move events go straight to the WebView.
   */
  boolean scrolling;

  public EmailViewerBase()
  {
    // bodyMode 0 means neither body is shown yet. makeView always sets it to 1 or 2 through the
    // show methods.
    this.bodyMode = 0;
    this.gestureDetector = new GestureDetector(new ViewerGestureListener(this));

    this.scrolling = false;
  }

  /**
   * Scans from the first row and stops on the row whose _id equals messageId, leaving the cursor
   * there. For example, with ids 9, 7, 4 and messageId 7, it returns true at position 1. When the
   * id is missing the cursor ends after the last row. Callers call it after every requery for this
   * repositioning, even when they ignore the result.
   */
  protected boolean isMessageInCursor()
  {
    boolean b = false;
    this.messageCursor.moveToFirst();
    while (!this.messageCursor.isAfterLast()) {
      if (this.messageCursor.getLong(0) == this.messageId) {
        b = true;
        break;
      }
      this.messageCursor.moveToNext();
    }
    return b;
  }

  public void requestReadMore(int accountId, int folderId, long msgId, String mimeType)
  {
    // missing_body of the current row is read only for the log line. Only the account, message id
    // and MIME type travel on in the callback.
    int missingSize = this.messageCursor.getInt(11);

    if (Z7Logger.isLoggable(Level.FINE)) {
      Z7Logger.log(Level.FINE, "EmailViewerBase", "Readmore request, Missing bytes:" + missingSize);
    }

    // The download itself starts in AttachmentDownloadCallback once ensureAccountReady reports the
    // account usable, with handler7 passed along to receive the outcome.
    ensureAccountReady(this.handler7, new AttachmentDownloadCallback(this, accountId, msgId, mimeType), accountId);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.authenticator = new TripleDesCipher("CIPHER_KEY_PLACEHOLDER");
    this.appLockEnabled = true;

    // Stays true only if neither the data URI nor the extras give a usable id.
    boolean invalidRequest = true;
    Intent intent = getIntent();

    if (intent.getData() != null) {
      try {
        // The last path segment must be a number, as in .../emails/42. A parse failure is ignored
        // here so that the extras can still supply the id.
        this.messageId = Long.parseLong(intent.getData().getLastPathSegment());
        invalidRequest = false;
      }
      catch (Exception ex)
      {
      }
    }
    // Extras override the URI. "message_id" wins over "msgId", and only a String that parses or a
    // Long is accepted. For example, URI .../42 plus a Long msgId of 17 gives messageId 17. Any
    // other type, such as an Integer, leaves the URI result in place.
    if ((intent.hasExtra("message_id")) || (intent.hasExtra("msgId"))) {
      Object idVal = intent.getExtras().get("message_id");
      if (idVal == null) {
        idVal = intent.getExtras().get("msgId");
      }
      if (Z7Logger.isLoggable(Level.FINEST)) {
        Z7Logger.log(Level.FINEST, "EmailViewerBase", "Got message id: " + idVal + (idVal != null ? "(" + idVal.getClass() + ")" : ""));
      }

      if ((idVal instanceof String))
        try {
          this.messageId = Long.parseLong((String)idVal);
          invalidRequest = false;
        } catch (NumberFormatException e) {
          if (Z7Logger.isLoggable(Level.WARNING)) {
            Z7Logger.log(Level.WARNING, "EmailViewerBase", "extra 'message_id' could not be parsed, finishing");
          }
        }
      else if ((idVal instanceof Long)) {
        this.messageId = ((Long)idVal).longValue();
        invalidRequest = false;
      }
    }

    if (invalidRequest) {
      // 0 is Activity.RESULT_CANCELED, which tells the caller no message was opened.
      setResult(0);
      finish();
    } else {
      // Feature 1 removes the title bar. It has to be requested before setContentView, or Android
      // throws.
      requestWindowFeature(1);
      setContentView(R.layout.email_viewer_switch);
      this.layoutInflater = LayoutInflater.from(this);
      this.queryHandler = new ContactLookupHandler(this, getContentResolver());

      // Must run before the list query, because the where clause below is built from the accountId
      // and folderId it loads.
      loadMessageMetadata();

      this.isAllEmails = intent.getBooleanExtra("is_all_emails", false);
      // For account 3 and folder 12 the clause is "account_id=3 AND folder_id=12". The unified
      // view passes null and lists every row of that URI.
      String whereClause = this.isAllEmails ? null : "account_id=" + this.accountId + " AND folder_id=" + this.folderId;
      this.messageCursor = managedQuery(this.isAllEmails ? EmailsContract.UNIFIED_EMAILS_URI : EmailsContract.EMAILS_URI, messageColumns, whereClause, null, "delivery_time DESC");

      // The lookup also positions the cursor on the message, which makeView and bindViews then
      // read.
      if (!isMessageInCursor()) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
          Z7Logger.log(Level.FINEST, "EmailViewerBase", "message for messageId not found " + this.messageId);
        }
        setResult(0);
        finish();
      } else {
        this.viewSwitcher = ((ViewSwitcher)findViewById(R.id.switcher));
        // The switcher starts with this single page. refreshCurrentView swaps it on every
        // navigation.
        this.viewSwitcher.addView(makeView());
        this.viewSwitcher.getCurrentView().requestFocus();

        this.slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        this.slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
        this.slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        this.slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);

        // Only the incoming animations report to this activity, and its callbacks only log.
        this.slideRightIn.setAnimationListener(this);
        this.slideLeftIn.setAnimationListener(this);

        // Lets a caller open the viewer and fetch the rest of the plain-text body at once.
        if (intent.getBooleanExtra("downloadBody", false))
          requestReadMore(this.accountId, this.folderId, this.messageId, "text/plain");
      }
    }
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // The handler is registered for event 68 only between onStart and onStop. Messages
    // routed while the activity is stopped are not delivered to handler7.
    this.accountHelper.unregisterCallback(68, this.handler7);
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.accountHelper.registerCallback(68, this.handler7);
  }

  /**
   * Fills the header from the cursor's current row. As side effects it starts a contact lookup for
   * the sender, resets messageId from the row, and, for unread mail, posts message 1001 to
   * handler7 after 300 ms.
   */
  private void bindViews(View templateView)
  {
    this.subjectView = ((TextView)templateView.findViewById(R.id.subject));
    this.headerDetails = templateView.findViewById(R.id.header_details);
    this.toView = ((TextView)templateView.findViewById(R.id.to));
    this.ccView = ((TextView)templateView.findViewById(R.id.cc));
    this.bccView = ((TextView)templateView.findViewById(R.id.bcc));
    this.fromView = ((TextView)templateView.findViewById(R.id.from));
    this.readFullyButton = ((Button)templateView.findViewById(R.id.readFullyButton));
    this.buttonContainer = templateView.findViewById(R.id.button_container);

    this.bodyWebView = ((WebView)templateView.findViewById(R.id.html_body));
    this.bodyWebView.getSettings().setLoadsImagesAutomatically(true);

    this.bodyWebView.getSettings().setJavaScriptEnabled(false);
    this.switchBodyButton = ((Button)templateView.findViewById(R.id.switchBodyButton));
    this.sentView = ((TextView)templateView.findViewById(R.id.sent));
    this.headerLayout = ((LinearLayout)templateView.findViewById(R.id.header));

    this.headerLayout.setFocusable(true);
    this.headerLayout.requestFocus();

    this.contactBadge = ((QuickContactBadge)templateView.findViewById(R.id.contactBadge));
    // Looked up on the activity's own content rather than templateView, and null-checked. It
    // reflects the loading flag.
    this.busyIndicator = ((ProgressBar)findViewById(R.id.busyIndicator));
    if (this.busyIndicator != null) {
      this.busyIndicator.setVisibility(this.loading ? 0 : 8);
    }
    this.fromAddress = this.messageCursor.getString(2);
    this.replyAddress = this.messageCursor.getString(13);

    Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(this.fromAddress != null ? this.fromAddress : "");
    if (tokens.length > 0) {
      if (TextUtils.isEmpty(tokens[0].getName()))
        this.fromAddress = tokens[0].getAddress();
      else {
        this.fromAddress = tokens[0].toString();
      }
      startContactLookup(tokens[0].getAddress());
    }
    this.messageId = this.messageCursor.getInt(0);

    String subj = this.messageCursor.getString(1);
    // A non-zero unk_encoding flag means the stored text is passed through
    // AppUtilities.reencodeText before display.
    if (this.messageCursor.getInt(18) != 0)
      subj = AppUtilities.reencodeText(subj);
    this.subjectView.setText(subj);
    this.fromView.setText(CommonUtils.isNullOrEmpty(this.fromAddress) ? getString(R.string.unknown_address) : this.fromAddress);

    String to = this.messageCursor.getString(3);
    // An empty or null To, Cc or Bcc hides its whole labelled row, not just the text.
    if ((to != null) && (to.length() != 0))
      this.toView.setText(to);
    else {
      templateView.findViewById(R.id.to_layout).setVisibility(8);
    }

    String cc = this.messageCursor.getString(4);
    if ((cc != null) && (cc.length() != 0))
      this.ccView.setText(cc);
    else {
      templateView.findViewById(R.id.cc_layout).setVisibility(8);
    }

    String bcc = this.messageCursor.getString(19);
    if ((bcc != null) && (bcc.length() != 0))
      this.bccView.setText(bcc);
    else {
      templateView.findViewById(R.id.bcc_layout).setVisibility(8);
    }

    long deliveryTime = this.messageCursor.getLong(7);
    // Zero or negative delivery times hide the sent line altogether.
    if (deliveryTime > 0L) {
      Date d = new Date(deliveryTime);
      this.sentView.setText(formatDateTime(d));
      this.sentView.setVisibility(0);
    } else {
      this.sentView.setVisibility(8);
    }
    this.readFullyButton.setOnClickListener(this);
    // missing_body is treated as a byte count. Formatter turns it into a size string that replaces
    // "{0}" in the button label.
    this.readFullyButton.setText(getString(R.string.read_full_text).replace("{0}", Formatter.formatFileSize(this, this.messageCursor.getInt(11))));

    this.switchBodyButton.setOnClickListener(this);
    // This local is separate from the field of the same name, which only the mark_unread menu item
    // changes.
    boolean isUnread = this.messageCursor.getInt(6) == 1;
    if (isUnread) {
      this.handler7.sendEmptyMessageDelayed(1001, 300L);
    }

    this.headerLayout.setOnClickListener(this);
  }

  protected static String formatDateTime(Date d)
  {
    // Date style 1 is DateFormat.LONG and time style 3 is DateFormat.SHORT, in the default locale,
    // joined by two spaces.
    return new StringBuilder(32).append(DateFormat.getDateInstance(1).format(d)).append("  ").append(DateFormat.getTimeInstance(3).format(d)).toString();
  }

  /**
   * Three lookups in a row: the e-mail row gives folder_id and account_id, the folder row gives
   * special_id and name, and the account row gives the name. A missing row or any exception
   * finishes the activity with result 0 and returns before any view is touched.
   */
  private void loadMessageMetadata()
  {
    Cursor metaCursor = null;
    String folderName;
    String accountName;
    try
    {
      // Queries EMAILS_URI by _id even in the unified view, so account and folder always come from
      // the message's own row.
      metaCursor = getContentResolver().query(EmailsContract.EMAILS_URI, messageColumns, "_id=" + this.messageId, null, null);

      if (!metaCursor.moveToFirst()) {
        if (Z7Logger.isLoggable(Level.WARNING)) {
          Z7Logger.log(Level.WARNING, "EmailViewerBase", "No mail in DB for id " + this.messageId);
        }
        setResult(0);
        finish();
        return;
      }
      this.folderId = metaCursor.getInt(16);
      this.accountId = metaCursor.getInt(8);
      // Each cursor is closed before the variable is reused. The finally block closes whichever
      // one is still open on return or exception.
      metaCursor.close();

      metaCursor = getContentResolver().query(FoldersContract.CONTENT_URI, new String[] { "special_id", "name" }, "_id=" + this.folderId, null, null);

      if (!metaCursor.moveToFirst()) {
        if (Z7Logger.isLoggable(Level.WARNING)) {
          Z7Logger.log(Level.WARNING, "EmailViewerBase", "No folder in DB for id " + this.folderId);
        }
        setResult(0);
        finish();
        return;
      }
      this.folderSpecialId = metaCursor.getInt(0);
      folderName = metaCursor.getString(1);
      metaCursor.close();

      metaCursor = getContentResolver().query(AccountContract.accountsUri, new String[] { "name" }, "account_id=" + this.accountId, null, null);

      if (!metaCursor.moveToFirst()) {
        if (Z7Logger.isLoggable(Level.WARNING)) {
          Z7Logger.log(Level.WARNING, "EmailViewerBase", "No account in DB for id " + this.accountId);
        }
        setResult(0);
        finish();
        return;
      }
      accountName = metaCursor.getString(0);
    } catch (Exception e) {
      if (Z7Logger.isLoggable(Level.WARNING)) {
        Z7Logger.logThrown(Level.WARNING, "EmailViewerBase", "Failed querying data for message id " + this.messageId, e);
      }

      setResult(0);
      finish();
      return;
    }
    finally
    {
      if (metaCursor != null) {
        metaCursor.close();
      }
    }
    ImageView icon = (ImageView)findViewById(R.id.email_header_icon);
    // The header icon comes from AppUtilities.getCachedScope for this account, so it follows the
    // account when paging in the unified view.
    icon.setImageResource(AppUtilities.getCachedScope(this, this.accountId));

    TextView emailAddressTextView = (TextView)findViewById(R.id.email_header_name);
    emailAddressTextView.setText(accountName);

    TextView headerDash = (TextView)findViewById(R.id.email_header_dash);

    TextView folderView = (TextView)findViewById(R.id.folder);
    // A null folder name hides the folder label instead of showing empty text.
    if (folderName != null)
      folderView.setText(folderName);
    else {
      folderView.setVisibility(8);
    }

    // When the folder is not kept in sync, makeView hides the read-fully and switch buttons, and
    // loadAttachments hides every download icon.
    this.canDownload = AppUtilities.isFolderKeptInSync(this.accountId, this.folderId, this.folderSpecialId);
  }

  final void scheduleScrollReset()
  {
    MarkReadRunnable scrollResetAndMarkRead = new MarkReadRunnable(this);
    // Posts a MarkReadRunnable for this activity to the shared helper to run after 100 ms.
    getSharedHelper().postDelayed(scrollResetAndMarkRead, 100L);
  }

  public void startContactLookup(String emailAddress) {
    // Uri.encode turns the address into one path segment, so characters such as '/' or '+' cannot
    // change the lookup path. Token 0 and no selection are passed, and the result arrives at
    // queryHandler.
    this.queryHandler.startQuery(0, null, Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(emailAddress)), contactLookupColumns, null, null, null);
  }

  void bindContactBadge(Uri contactLookupUri, long contactId)
  {
    // The badge opens the contact behind this lookup URI. Its image is the contact's photo, or the
    // default contacts drawable when no bitmap is decoded.
    this.contactBadge.assignContactUri(contactLookupUri);

    Bitmap contactPhoto = loadContactPhoto(contactId);
    if (contactPhoto != null)
      this.contactBadge.setImageBitmap(contactPhoto);
    else
      this.contactBadge.setImageResource(R.drawable.contacts_button);
  }

  final void bindContactFromEmail()
  {
    // Lets the badge resolve the contact from the displayed sender text rather than a known
    // contact URI.
    this.contactBadge.assignContactFromEmail(this.fromAddress, false);
    this.contactBadge.setImageResource(R.drawable.contacts_button);
  }

  private Bitmap loadContactPhoto(long contactId)
  {
    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
    // The photo stream for this contact id is decoded as a bitmap. A null result makes
    // bindContactBadge fall back to the default drawable.
    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);

    return BitmapFactory.decodeStream(input);
  }

  final void showPlainTextBody() {
    String charset = "UTF-8";

    // Plain body from column 5. Null becomes an empty page, and re-encoded text also switches the
    // charset passed to the WebView.
    String body = this.messageCursor.getString(5);
    if (body == null) {
      body = "";
    } else if (this.messageCursor.getInt(18) != 0) {
      body = AppUtilities.reencodeText(body);
      charset = AppUtilities.getPreferredEncoding();
    }

    // Conversion runs only once per message. Later toggles back to plain text reuse
    // cachedHtmlBody, while the charset is still recomputed.
    if (this.cachedHtmlBody == null)
    {
      String plainText = body;

      // CRLF is replaced first, then lone CR, so "a\r\nb\rc" becomes "a\nb\nc" and no doubled
      // newlines appear.
      plainText = plainText.replaceAll("\r\n", "\n");
      plainText = plainText.replaceAll("\r", "\n");

      // Only texts longer than 2000 characters that lack a final newline get one appended. A
      // 1500-character text is left unchanged.
      if ((plainText.length() > 2000) && (plainText.charAt(plainText.length() - 1) != '\n')) {
        plainText = plainText + "\n";
      }

      // 15 links web URLs, e-mail addresses, phone numbers and map addresses
      SpannableString str = new SpannableString(plainText);
      Linkify.addLinks(str, 15);
      // Html.toHtml escapes the text and turns the link spans added above into anchors, giving the
      // HTML the WebView loads.
      String htmlBody = Html.toHtml(str);
      this.cachedHtmlBody = htmlBody;
    }

    loadBody(this.cachedHtmlBody, charset);

    this.bodyMode = 1;
    updateBodyToggle();
  }

  final void showHtmlBody() {
    String charset = "UTF-8";

    // HTML body from column 14. It is not cached and is re-read and re-encoded on every call.
    String body = this.messageCursor.getString(14);
    if (body == null) {
      body = "";
    } else if (this.messageCursor.getInt(18) != 0) {
      body = AppUtilities.reencodeText(body);
      charset = AppUtilities.getPreferredEncoding();
    }

    loadBody(body, charset);

    this.bodyMode = 2;
    updateBodyToggle();
  }

  /**
   * References to "cid:" are rewritten to attachment URIs first. An empty document is then loaded
   * ahead of the real one, both against the same base URL, in text/html with the given encoding.
   */
  private void loadBody(String body, String encoding)
  {
    if (body.indexOf("cid:") >= 0) {
      body = replaceCidReferences(body);
    }

    this.bodyWebView.loadDataWithBaseURL("fake://fake.com", "", "text/html", encoding, null);
    this.bodyWebView.loadDataWithBaseURL("fake://fake.com", body, "text/html", encoding, null);

    this.bodyWebView.requestFocus();
  }

  /**
   * For each attachment with a non-empty content id and name, angle brackets are stripped from the
   * id and "cid:" plus the id is replaced with the name, which holds the attachment URI. For
   * example, "<img1@x>" turns every "cid:img1@x" into that URI. Without attachmentMap the body is
   * returned unchanged.
   */
  private String replaceCidReferences(String body)
  {
    if (this.attachmentMap != null) {
      Iterator iterator = this.attachmentMap.values().iterator();
      while (iterator.hasNext()) {
        AttachmentInfo current = (AttachmentInfo)iterator.next();
        String currentCid = current.getLabel();
        String uri = current.getName();

        if ((!TextUtils.isEmpty(currentCid)) && (!TextUtils.isEmpty(uri)) && (currentCid != null) && (currentCid.length() > 0))
        {
          // replaceAll treats the first argument as a regular expression and the URI as a
          // replacement string.
          body = body.replaceAll("cid:" + currentCid.replace("<", "").replace(">", ""), uri);
        }
      }
    }

    return body;
  }

  /**
   * In HTML mode, the switch button offers plain text, read-fully is hidden, and the bar shows
   * unless hasNoBody. In plain mode, read-fully shows when bytes are missing, and the switch shows
   * when HTML is stored or marked missing. In mode 0, both the plain and HTML branches are
   * skipped, so hasBody stays false and the whole bar is hidden.
   */
  final void updateBodyToggle()
  {
    boolean hasBody = false;

    this.switchBodyButton.setText(this.bodyMode == 2 ? getString(R.string.view_as_plain_text) : getString(R.string.view_as_html));
    if (this.bodyMode == 2) {
      this.switchBodyButton.setVisibility(0);
      this.readFullyButton.setVisibility(8);
      hasBody = !hasNoBody();
    }
    else if (this.bodyMode == 1)
    {
      if (this.messageCursor.getInt(11) != 0) {
        this.readFullyButton.setVisibility(0);
        hasBody = true;
      } else {
        this.readFullyButton.setVisibility(8);
        hasBody = false;
      }

      if ((!this.messageCursor.isNull(14)) || (this.messageCursor.getInt(15) != 0))
      {
        this.switchBodyButton.setVisibility(0);
        this.switchBodyButton.setText(getString(R.string.view_as_html));
        hasBody = true;
      } else {
        this.switchBodyButton.setVisibility(8);
      }
    }
    this.buttonContainer.setVisibility(hasBody ? 0 : 8);
  }

  private boolean hasNoBody()
  {
    // True only when the plain body is null and neither plain nor HTML bytes are reported missing.
    return (this.messageCursor.isNull(5)) && (this.messageCursor.getInt(11) == 0) && (this.messageCursor.getInt(15) == 0);
  }

  void showErrorDialog(int errResult)
  {
    CharSequence errTitle;
    String errText;
    // Only a timeout gets its own title and text, through the send-timed-out error code. Every
    // other result, NO_CONNECTION included, shows the generic title with the connection-failure
    // text.
    if (errResult == ResultCode.TIMEOUT.getValue()) {
      int errCode = ErrorCode.Z7_ERR_SEND_TIMEDOUT.getCode();
      errTitle = UnsharedCommon.getErrorTitle(errCode);
      errText = UnsharedCommon.getErrorText(errCode);
    } else {
      errTitle = getText(R.string.general_error_text);
      errText = getResources().getString(R.string.connection_failure);
    }

    new AlertDialog.Builder(this).setIcon(17301543).setTitle(errTitle).setMessage(errText).setPositiveButton(R.string.button_ok, new DismissDialogListener(this)).create().show();
  }

  @Override
  public void onClick(View view)
  {
    switch (view.getId()) {
    // Toggles the header details. On expanding, the subject becomes focusable and selected so its
    // marquee scrolls without limit (-1). On collapsing, it returns to end ellipsis.
    case R.id.header:
      boolean visible = this.headerDetails.getVisibility() == 0;
      this.headerDetails.setVisibility(visible ? 8 : 0);
      this.subjectView.setFocusable(!visible);
      if (!visible)
      {
        this.subjectView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        this.subjectView.setMarqueeRepeatLimit(-1);
        this.subjectView.setSelected(true);
      } else {
        this.subjectView.setEllipsize(TextUtils.TruncateAt.END);
      }
      break;
    // Toggles the attachment list and swaps the collapser arrow image to match.
    case R.id.attachment_count_view:
      if (Z7Logger.isLoggable(Level.FINEST)) {
        Z7Logger.log(Level.FINEST, "EmailViewerBase", "Attach count view clicked");
      }
      View attContainer = findViewById(R.id.attachment_list);
      View imageView = findViewById(R.id.collapser_button);
      if (attContainer.getVisibility() == 0) {
        attContainer.setVisibility(8);
        ((ImageView)imageView).setImageResource(R.drawable.email_icon_drop01);
      } else {
        attContainer.setVisibility(0);
        ((ImageView)imageView).setImageResource(R.drawable.email_icon_drop02);
      }

      break;
    case R.id.attachment_list_item:
    case R.id.download_icon:
      AttachmentInfo attachmentToOpen = null;
      // The view's Integer tag is the attachment row id used as the attachmentMap key. It is set
      // on both list rows and download icons.
      Integer attIndex = (Integer)view.getTag();
      attachmentToOpen = (AttachmentInfo)this.attachmentMap.get(attIndex);

      boolean updateRequested = true;

      // For statuses 1 to 5, a file already on disk under the stored name and size is opened
      // locally. Other statuses, or a missing file, go to the download request below.
      if (attachmentToOpen.getStatus() == 5 || attachmentToOpen.getStatus() == 4 || attachmentToOpen.getStatus() == 1 || attachmentToOpen.getStatus() == 3 || attachmentToOpen.getStatus() == 2)
      {
        if (AttachmentDetailsActivity.isDownloaded(attachmentToOpen.getName(), attachmentToOpen.getSize()))
        {
          updateRequested = false;

          // 46 is '.', so "report.pdf" gives "pdf". With no dot, lastIndexOf returns -1 and the
          // whole name is used as the extension.
          String newEXT = attachmentToOpen.getThumbnailPath().substring(attachmentToOpen.getThumbnailPath().lastIndexOf(46) + 1);

          String mt = MimeTypes.getMimeType(newEXT);
          if (TextUtils.isEmpty(mt)) {
            // getPath holds the stored mime_type column, used when the extension maps to nothing.
            mt = attachmentToOpen.getPath();
          }
          if (canViewWith(attachmentToOpen.getName(), mt)) {
            viewAttachment(attachmentToOpen, mt);
          } else {
            // No app can open this type, so the attachment is requested from the service instead.
            updateRequested = true;
          }
          clearDownloadNotification(attachmentToOpen);
        }
      }
      // Downloads are only requested for folders kept in sync. OpenAttachmentCallback gets the map
      // key once the account is ready.
      if ((updateRequested) &&
        (AppUtilities.isFolderKeptInSync(this.accountId, this.folderId, this.folderSpecialId)))
        ensureAccountReady(this.handler7, new OpenAttachmentCallback(this, attIndex), this.accountId);
      break;
    case R.id.readFullyButton:
      // Fetches the rest of the plain body. Without a network, the generic connection-failure
      // dialog is shown.
      if (isNetworkConnected()) {
        requestReadMore(this.accountId, this.folderId, this.messageId, "text/plain");
      }
      else {
        showErrorDialog(ResultCode.NO_CONNECTION.getValue());
      }
      break;
    case R.id.switchBodyButton:
      boolean hasBody = true;
      // The other format counts as available when its column is stored and, for HTML, when no
      // bytes are missing. If it is not available, that format is downloaded instead. For example,
      // in plain mode with html_body null, the request is made for "text/html".
      if (this.bodyMode == 2) {
        if (this.messageCursor.isNull(5))
          hasBody = false;
      } else if ((this.messageCursor.isNull(14)) || (this.messageCursor.getInt(15) != 0))
      {
        hasBody = false;
      }

      if (hasBody) {
        if (this.bodyMode == 2)
          showPlainTextBody();
        else
          showHtmlBody();
      }
      else {
        if (isNetworkConnected()) {
          String contentType = this.bodyMode == 2 ? "text/plain" : "text/html";

          requestReadMore(this.accountId, this.folderId, this.messageId, contentType);
        } else {
          showErrorDialog(ResultCode.NO_CONNECTION.getValue());
        }
      }
      break;
    case R.id.calendar:
      // Opens the system calendar app at its root content URI.
      Intent i = new Intent("android.intent.action.VIEW", Uri.parse("content://com.android.calendar/"));
      startActivity(i);
      break;
    case R.id.photo:
      if (Z7Logger.isLoggable(Level.FINEST)) {
        Z7Logger.log(Level.FINEST, "EmailViewerBase", "Photo clicked");
      }
      // Asks the contacts app to show or create a contact for "mailto:" plus the displayed sender
      // text.
      Intent intentPhotoClicked = new Intent("android.intent.action.INSERT", ContactsContract.Contacts.CONTENT_URI);
      intentPhotoClicked.putExtra("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", "mailto:" + this.fromView.getText());
      startActivity(intentPhotoClicked);
    }
  }

  private boolean isNetworkConnected()
  {
    ConnectivityManager cm = (ConnectivityManager)getSystemService("connectivity");
    NetworkInfo info = cm.getActiveNetworkInfo();
    // A null active network counts as offline. A network that is still connecting already counts
    // as connected.
    return (info != null) && (info.isConnectedOrConnecting());
  }

  private void clearDownloadNotification(AttachmentInfo attachmentToDownload)
  {
    try
    {
      if (Z7Logger.isLoggable(Level.FINE)) {
        Z7Logger.log(Level.FINE, "EmailViewerBase", "removeAtatchmentNotification: removing download notification");
      }
      // The service call receives the message id cast to int and the attachment's pos index. A
      // RemoteException is only logged.
      AccountService.getService().setStatusCode((int) this.messageId, attachmentToDownload.getIndex());
    } catch (RemoteException e) {
      if (Z7Logger.isLoggable(Level.SEVERE))
        Z7Logger.logThrown(Level.SEVERE, "EmailViewerBase", "Clear downloas notification failed", e);
    }
  }

  private boolean canViewWith(String uriString, String mimeType)
  {
    // Builds the same VIEW intent viewAttachment would send, without launching it, and reports
    // whether any activity resolves it.
    Uri uri = Uri.parse(uriString);
    Intent viewIntent = new Intent("android.intent.action.VIEW");
    viewIntent.addCategory("android.intent.category.DEFAULT");
    viewIntent.setDataAndType(uri, mimeType);

    return AppUtilities.isIntentHandled(this, viewIntent);
  }

  private void viewAttachment(AttachmentInfo attachmentToOpen, String mimeType) {
    String uriString = attachmentToOpen.getName();
    Uri uri = Uri.parse(uriString);
    Intent i = new Intent("android.intent.action.VIEW");
    i.addCategory("android.intent.category.DEFAULT");
    i.setDataAndType(uri, mimeType);

    // The file is checked through the URI's path. A missing file gets a long toast (length 1)
    // naming it instead of an intent.
    File file = new File(uri.getPath());
    if (!file.exists()) {
      if (Z7Logger.isLoggable(Level.FINE)) {
        Z7Logger.log(Level.FINE, "EmailViewerBase", "Attempt to view non-existing file: " + uri);
      }
      Toast toast = Toast.makeText(this, getString(R.string.file_not_found).replace("{0}", file.getName()), 1);

      toast.show();
    }
    else {
      // The text/x-vnote type also gets the URI as EXTRA_STREAM alongside the intent data.
      if (mimeType.equals("text/x-vnote")) {
        i.putExtra("android.intent.extra.STREAM", uri);
      }
      try
      {
        startActivity(i);
      } catch (ActivityNotFoundException anfe) {
        Log.i("EmailViewerBase", "Activity not found for opening attachment '" + uri + "' from file " + file + " with intent " + i);

        Toast toast = Toast.makeText(this, getString(R.string.noAttachmentViwer) + " " + file.getName(), 1);

        toast.show();
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
  {
    switch (keyCode) {
    // 21 and 22 are the D-pad left and right keys. After a successful move, the list is requeried
    // and the cursor repositioned on the message bindViews just set. Failed moves and other keys
    // fall through to the default handling.
    case 21:
      if (moveToMessage(false)) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
          Z7Logger.log(Level.FINEST, "EmailViewerBase", "moving to next message.");
        }
        this.messageCursor.requery();
        isMessageInCursor();
        return true;
      }
      break;
    case 22:
      if (moveToMessage(true)) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
          Z7Logger.log(Level.FINEST, "EmailViewerBase", "moving to previous message.");
        }
        this.messageCursor.requery();
        isMessageInCursor();
        return true;
      }
      break;
    }return super.onKeyDown(keyCode, keyEvent);
  }

  protected void startComposeAction(int actionID)
  {
    // Mode 0 covers any other id, such as mail_compose. Reply is 1, reply-all is 2, and forward is
    // 3, which also carries the folder's special id.
    int composeActionMode = 0;
    long originalMessageId = this.messageId;
    int actionId = actionID;

    Intent composeIntent = new Intent("android.intent.action.INSERT");

    switch (actionId) {
    case R.id.mail_reply:
      composeActionMode = 1;
      break;
    case R.id.mail_reply_all:
      composeActionMode = 2;
      break;
    case R.id.mail_forward:
      composeActionMode = 3;
      composeIntent.putExtra("folder_special_id", this.folderSpecialId);
    }

    composeIntent.setType("vnd.android.cursor.item/vnd.seven.email");

    composeIntent.putExtra("message_action", composeActionMode);
    composeIntent.putExtra("orig_message_id", originalMessageId);

    startActivity(composeIntent);
  }

  protected String getDisplayAddress()
  {
    String res = "";
    // A non-blank reply_to is returned trimmed. Otherwise the displayed sender is used, which may
    // be the unknown_address text.
    if ((this.replyAddress != null) && (this.replyAddress.trim().length() != 0)) {
      res = this.replyAddress.trim();
    } else {
      res = this.fromView.getText().toString();
    }
    return res;
  }

  private String getBodyText()
  {
    String body = null;
    // In HTML mode the HTML column is converted to plain text. Otherwise the plain body gets the
    // same newline normalization as showPlainTextBody, and null becomes "".
    if (this.bodyMode == 2) {
      body = HtmlUtils.toPlainText(this.messageCursor.getString(14));
    } else
    {
      body = this.messageCursor.getString(5);
      if (body != null) {
        body = body.replaceAll("\r\n", "\n");
        body = body.replaceAll("\r", "\n");
      } else {
        body = "";
      }
    }
    return body;
  }

  private Intent buildCalendarIntent()
  {
    // The same intent serves both to test for a calendar editor in onPrepareOptionsMenu and to
    // launch one. The title is the displayed subject.
    Intent calIntent = new Intent("android.intent.action.EDIT");
    calIntent.setType("vnd.android.cursor.item/event");
    calIntent.putExtra("title", this.subjectView.getText().toString());
    calIntent.putExtra("description", getBodyText());
    return calIntent;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Returning false hides the menu while the cursor is missing, empty or off its rows, for
    // example right after a requery that lost the message.
    if ((this.messageCursor == null) || (this.messageCursor.getPosition() < 0) || (this.messageCursor.getCount() == 0) || (this.messageCursor.getPosition() >= this.messageCursor.getCount()))
    {
      if (Z7Logger.isLoggable(Level.INFO)) {
        Z7Logger.log(Level.INFO, "EmailViewerBase", "Cursor not ready, so preventing display of options menu");
      }

      return false;
    }

    MenuItem item = menu.findItem(R.id.mark_unread);
    item.setTitle(this.isUnread ? R.string.commandMarkRead : R.string.commandMarkUnread);

    item = menu.findItem(R.id.save_to_calendar);
    // Offered only for mail without a calendar layout, and only if some app handles the event-edit
    // intent.
    item.setVisible((!this.hasCalendarEvent) && (AppUtilities.isIntentHandled(this, buildCalendarIntent())));

    // Shown only while the WebView is enabled and the watcher reports pending attachments. Before
    // onResume creates the watcher, the item stays hidden.
    boolean areImagesBlocked = (this.bodyWebView.isEnabled()) && (this.imageSettingsWatcher != null) ? this.imageSettingsWatcher.countPendingAttachments() != 0 : false;

    item = menu.findItem(R.id.download_images);

    item.setVisible(areImagesBlocked);

    // When AppUtilities.isLatestUpgradeTypeZero is true, reply, reply-all and forward are
    // disabled, but not hidden.
    boolean unknownUser = AppUtilities.isLatestUpgradeTypeZero();
    menu.findItem(R.id.mail_forward).setEnabled(!unknownUser);
    menu.findItem(R.id.mail_reply).setEnabled(!unknownUser);
    menu.findItem(R.id.mail_reply_all).setEnabled(!unknownUser);

    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.email_view, menu);
    return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.mail_compose:
    case R.id.mail_reply:
    case R.id.mail_forward:
    case R.id.mail_reply_all:
      startComposeAction(item.getItemId());
      handled = true;
      break;
    // The dialog's Yes button uses this activity as its listener, leading to
    // onClick(DialogInterface) and then deleteMessage. No does nothing.
    case R.id.mail_delete:
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setIcon(17301543).setTitle(getResources().getString(R.string.deleteConfirmation)).setMessage(R.string.email_confirm_discard).setPositiveButton(R.string.button_yes, this).setNegativeButton(R.string.button_no, null).create().show();

      handled = true;
      break;
    case R.id.mail_move_to_folder:
      // Request code 1 routes the chosen folder back to onActivityResult. The message id is sent
      // as an int.
      Intent i = new Intent(this, FolderList.class);
      i.putExtra("account_id", this.accountId);
      i.putExtra("settings_mode", 0);

      i.putExtra("associated_message_id", (int)this.messageId);
      startActivityForResult(i, 1);

      handled = true;
      break;
    case R.id.mark_unread:
      try {
        if (AccountService.isConnected()) {
          // The current isUnread value is sent, then flipped only when the service is connected.
          // The menu label in onPrepareOptionsMenu follows the flipped value.
          AccountService.getService().updateFlag(this.accountId, this.folderId, this.messageId, this.isUnread);

          this.isUnread = (!this.isUnread);
        }
      } catch (Exception e) {
        if (Z7Logger.isLoggable(Level.SEVERE)) {
          Z7Logger.logThrown(Level.SEVERE, "EmailViewerBase", "onMenuItemSelected", e);
        }
      }
      handled = true;
      break;
    case R.id.save_to_calendar:
      try {
        Intent calViewer = buildCalendarIntent();
        startActivity(calViewer);
      } catch (ActivityNotFoundException anfe) {
        if (Z7Logger.isLoggable(Level.INFO)) {
          Z7Logger.log(Level.INFO, "EmailViewerBase", "No activity found for save to calendar");
        }
        Toast.makeText(this, R.string.no_activity_found, 0).show();
      }
      handled = true;
      break;
    case R.id.download_images:
      try {
        if (AccountService.isConnected()) {
          // Sends the account and the message id cast to int. Failures are logged only.
          AccountService.getService().setQuota(this.accountId, (int)this.messageId);
        }
      } catch (Exception e) {
        if (Z7Logger.isLoggable(Level.SEVERE)) {
          Z7Logger.logThrown(Level.SEVERE, "EmailViewerBase", "onMenuItemSelected", e);
        }
      }
      handled = true;
      break;
    }
    // Items not listed here go to the default handling.
    return handled ? handled : super.onMenuItemSelected(featureId, item);
  }

  @Override
  public void onAnimationEnd(Animation animation)
  {
    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, "EmailViewerBase", "animation end");
    }
  }

  @Override
  public void onAnimationStart(Animation animation) {
    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, "EmailViewerBase", "animation start");
    }
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  @Override
  public View makeView() {
    View templateView;
    // -1 in meet_state means no meeting data and keeps the plain layout.
    int meetingStateFlags = -1;

    this.hasCalendarEvent = false;
    if (this.messageCursor != null) {
      meetingStateFlags = this.messageCursor.getInt(10);
    }
    if (meetingStateFlags != -1) {
      this.hasCalendarEvent = true;
      try
      {
        if (AccountService.isConnected()) {
          // With meeting data, the calendar layout is used only when the service reports state 1
          // or 2 for type 257. A disconnected service clears the flag, and a RemoteException
          // leaves it set.
          int meetState = AccountService.getService().getServiceState(this.accountId, 257, true);

          this.hasCalendarEvent = ((meetState == 1) || (meetState == 2));
        }
        else {
          if (Z7Logger.isLoggable(Level.WARNING)) {
            Z7Logger.log(Level.WARNING, "EmailViewerBase", "Not connected to service");
          }
          this.hasCalendarEvent = false;
        }
      }
      catch (RemoteException re) {
        if (Z7Logger.isLoggable(Level.SEVERE)) {
          Z7Logger.logThrown(Level.SEVERE, "EmailViewerBase", "failed to get calendar service state,", re);
        }
      }
    }
    int layoutId = this.hasCalendarEvent ? R.layout.email_viewer_calendar : R.layout.email_viewer;

    templateView = this.layoutInflater.inflate(layoutId, null);
    // bindViews must run first, because the body and button code below uses the views it binds.
    bindViews(templateView);
    if (this.hasCalendarEvent)
      templateView.findViewById(R.id.calendar).setOnClickListener(this);

    // has_attachments is only a flag here. A non-zero value shows the attachment area and starts
    // the real load.
    this.attachmentCount = this.messageCursor.getShort(9);
    if (this.attachmentCount != 0) {
      templateView.findViewById(R.id.attachment_info).setVisibility(0);

      if (Z7Logger.isLoggable(Level.FINEST)) {
        Z7Logger.log(Level.FINEST, "EmailViewerBase", "Found " + this.attachmentCount + " attachments. getting Mail");
      }

      // Cleared per page so entries from the previous message cannot feed cid replacement or
      // clicks.
      if (this.attachmentMap == null)
        this.attachmentMap = new HashMap();
      else {
        this.attachmentMap.clear();
      }

      LinearLayout attachLayout = (LinearLayout)templateView.findViewById(R.id.attachment_list);
      View attachCountView = templateView.findViewById(R.id.attachment_count_view);
      this.attachmentCount = loadAttachments(attachLayout);

      // Exactly one attachment shows the list directly. Any other count, including 0 rows, shows
      // the collapsible header instead, with "{0}" replaced by the count, such as "3".
      if (this.attachmentCount != 1) {
        attachCountView.setVisibility(0);
        attachCountView.setOnClickListener(this);
        TextView textView = (TextView)templateView.findViewById(R.id.attachment_title);

        textView.setText(getString(R.string.attachments).replace("{0}", Integer.toString(this.attachmentCount)));
      }
      else
      {
        attachLayout.setVisibility(0);
      }
    }
    this.importance = this.messageCursor.getInt(12);

    // HTML is preferred when stored and complete. Otherwise the cache is cleared so this message's
    // plain text is converted afresh.
    if ((!this.messageCursor.isNull(14)) && (this.messageCursor.getInt(15) == 0))
      showHtmlBody();
    else {
      this.cachedHtmlBody = null;
      showPlainTextBody();
    }

    // This comes after the show*Body calls, which may have made the buttons visible through
    // updateBodyToggle.
    if (!this.canDownload) {
      this.readFullyButton.setVisibility(8);
      this.switchBodyButton.setVisibility(8);
    }

    return templateView;
  }

  /**
   * Loads this row's attachments in pos order into attachmentMap and the layout, and returns the
   * number of rows. Existing entries and views are reused by row id, so a second call from
   * onResume updates rows in place rather than adding duplicates. The map must already exist.
   */
  int loadAttachments(LinearLayout layout) {
    Cursor attCursor = null;

    // file_name appears twice. Index 6 is the second copy, read as the thumbnail path, and index
    // 10 is display_name.
    String[] ATTACHMENT_COLUMNS = { "_id", "file_name", "size", "est_size", "uri", "mime_type", "file_name", "pos", "content_id", "status", "display_name" };

    String WHERE_ATTACHMENTS_FOR_MESSAGE_ID = "email_id=" + this.messageCursor.getLong(0);

    attCursor = getContentResolver().query(AttachmentContract.attachmentsUri, ATTACHMENT_COLUMNS, WHERE_ATTACHMENTS_FOR_MESSAGE_ID, null, "pos ASC");
    try
    {
      int posCol = attCursor.getColumnIndexOrThrow("pos");

      if (attCursor.moveToFirst())
        do {
          int id = attCursor.getInt(0);
          long size = attCursor.getLong(2);
          // AttachmentInfo fields do not follow the column names: name holds uri, path holds
          // mime_type, thumbnailPath holds file_name, and label holds content_id.
          String name = attCursor.getString(4);
          String path = attCursor.getString(5);
          String thumbnailPath = attCursor.getString(6);
          AttachmentInfo att = null;
          int status = attCursor.getInt(9);
          String mt = attCursor.getString(10);
          att = (AttachmentInfo)this.attachmentMap.get(id);

          if (att == null) {
            att = new AttachmentInfo();
            this.attachmentMap.put(id, att);
          }
          att.setName(name);
          att.setSize(size);
          att.setPath(path);
          att.setThumbnailPath(thumbnailPath);
          // An empty display_name falls back to the file name. This value becomes the text shown
          // in the row.
          att.setMimeType(TextUtils.isEmpty(mt) ? thumbnailPath : mt);
          att.setIndex(attCursor.getInt(posCol));
          att.setLabel(attCursor.getString(8));
          att.setStatus(status);
          View attView = findAttachmentView(layout, id);
          if (attView == null) {
            // A new row shows the display text and size, with est_size used when size is not
            // positive.
            attView = createAttachmentView(id, att.getMimeType(), size, attCursor.getLong(3));

            layout.addView(attView);
          }

          // The download button is hidden when downloads are not possible or the file is already complete
          ImageButton button = (ImageButton)attView.findViewById(R.id.download_icon);
          if ((!this.canDownload) || ((AttachmentDetailsActivity.isDownloaded(name, size)) && (status == 5)))
            button.setVisibility(8);
          else {
            button.setVisibility(0);
            button.setTag(Integer.valueOf(id));
            button.setOnClickListener(this);
          }
        }while (attCursor.moveToNext());

      // Counts every row of the query, both new and reused.
      return attCursor.getCount();
    }
    finally
    {
      // Closes the cursor even when the column lookup or a row throws.
      if (attCursor != null) {
        attCursor.close();
      }
    }
  }

  private View findAttachmentView(LinearLayout layout, int attachId)
  {
    View answer = null;
    // Children are compared by Integer tag. Views with any other tag are skipped, and null is
    // returned when no row matches.
    int max = layout.getChildCount();
    for (int i = 0; i < max; i++) {
      View candidate = layout.getChildAt(i);
      Object tag = candidate.getTag();
      if ((tag instanceof Integer)) {
        if (((Integer)tag).intValue() == attachId) {
          answer = candidate;
          break;
        }
      }
    }

    return answer;
  }

  /**
   * Shows a downloaded embedded image as the thumbnail of its row in the attachment list. Its
   * name holds the uri column, whose path is the file's.
   */
  final void bindAttachment(AttachmentInfo att) {
    LinearLayout layout = (LinearLayout)findViewById(R.id.attachment_list);
    // Matches by identity, so only the entry holding this very object is used. Attachments without
    // a name are skipped.
    Iterator iterator = this.attachmentMap.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();
      if ((entry.getValue() != att) || TextUtils.isEmpty(att.getName()))
        continue;
      View row = findAttachmentView(layout, ((Integer)entry.getKey()).intValue());
      // The file is decoded only when a matching row exists. A null bitmap leaves the current icon
      // in place.
      Bitmap thumbnail = row != null ? BitmapFactory.decodeFile(Uri.parse(att.getName()).getPath()) : null;
      if (thumbnail != null)
        ((ImageView)row.findViewById(R.id.attachment_icon)).setImageBitmap(thumbnail);
    }
  }

  private View createAttachmentView(int id, String name, long size, long estimatedSize)
  {
    View newView = getLayoutInflater().inflate(R.layout.attachment_list_item, null);

    TextView nameView = (TextView)newView.findViewById(R.id.attachment_name);
    nameView.setText(name);

    TextView sizeView = (TextView)newView.findViewById(R.id.attachment_size);
    // A non-positive size shows the estimate instead. For example, size 0 and estimate 5000
    // formats 5000.
    String sizeString = Formatter.formatFileSize(this, size > 0L ? size : estimatedSize);

    sizeView.setText(sizeString);

    newView.setOnClickListener(this);
    newView.setTag(Integer.valueOf(id));

    // The shared id sends clicks to the attachment_list_item case in onClick, and the tag gives it
    // the map key.
    newView.setId(R.id.attachment_list_item);

    return newView;
  }

  /**
   * forward=false moves to the next row, which is older under the delivery_time DESC order, and
   * slides left. forward=true moves to the previous row and slides right. At either end the cursor
   * is put back on the last or first row and false is returned without redrawing. For example, at
   * position 2 of 3 rows, moveToMessage(false) returns false.
   */
  protected boolean moveToMessage(boolean forward)
  {
    if (!forward) {
      this.messageCursor.moveToNext();
      if (this.messageCursor.isAfterLast()) {
        this.messageCursor.moveToLast();
        return false;
      }
      this.viewSwitcher.setInAnimation(this.slideLeftIn);
      this.viewSwitcher.setOutAnimation(this.slideLeftOut);
    } else {
      this.messageCursor.moveToPrevious();
      if (this.messageCursor.isBeforeFirst()) {
        this.messageCursor.moveToFirst();
        return false;
      }
      this.viewSwitcher.setInAnimation(this.slideRightIn);
      this.viewSwitcher.setOutAnimation(this.slideRightOut);
    }

    // Rows of the unified list may belong to other accounts or folders, so their header data and
    // canDownload are reloaded first.
    if (this.isAllEmails) {
      this.messageId = this.messageCursor.getLong(0);
      loadMessageMetadata();
    }

    refreshCurrentView();
    return true;
  }

  protected void refreshCurrentView()
  {
    // makeView builds the new page from the cursor's current row. The old page is removed before
    // the new one is added and shown.
    View currentView = this.viewSwitcher.getCurrentView();
    this.viewSwitcher.removeView(currentView);
    this.viewSwitcher.addView(makeView());
    this.viewSwitcher.showNext();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (Z7Logger.isLoggable(Level.FINE)) {
      Z7Logger.log(Level.FINE, "EmailViewerBase", "onActivityResult :" + requestCode);
    }
    // -1 is RESULT_OK from FolderList. A folder that is not synced gets a dialog offering the
    // folder sync settings. A synced, different folder sends the move and closes the viewer.
    // Picking the current folder does nothing.
    if ((requestCode == 1) && (resultCode == -1))
    {
      boolean canMove = data.getBooleanExtra("folder_is_synced", false);
      if (canMove) {
        int destFolderId = data.getIntExtra("folder", -1);
        int messageId = data.getIntExtra("associated_message_id", 0);

        // An id of 0 means the picker did not return the message, and only a log line results.
        if (messageId == 0) {
          if (Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.log(Level.SEVERE, "EmailViewerBase", "Missing message id after move target selection");
          }
        }
        else if (destFolderId != this.folderId) {
          if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "EmailViewerBase", "Message " + messageId + " should be moved to folder " + destFolderId);
          }
          try
          {
            if (AccountService.isConnected())
              AccountService.getService().updateTimestamp(this.accountId, this.folderId, (long)messageId, destFolderId);
          }
          catch (RemoteException e)
          {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
              Z7Logger.logThrown(Level.SEVERE, "EmailViewerBase", "Moving mail failed", e);
            }
          }

          finish();
        }
      } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(17301543).setMessage(R.string.email_cannot_move_email_to_non_synced_folder).setPositiveButton(R.string.email_button_sync_folder_settings, new OpenFolderListListener(this)).setNegativeButton(R.string.button_cancel, new NoOpDialogListener(this)).create().show();
      }
    }
    else if (requestCode == 2) {
      // Request code 2 only marks attachments for reload at the next onResume.
      this.needsRefresh = true;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (Z7Logger.isLoggable(Level.FINE)) {
      Z7Logger.log(Level.FINE, "EmailViewerBase", "onResume");
    }

    if (this.messageCursor != null) {
      // Requery may change rows while paused. isMessageInCursor puts the cursor back on messageId.
      this.messageCursor.requery();
      isMessageInCursor();
    }
    if (this.needsRefresh) {
      this.needsRefresh = false;
      loadAttachments((LinearLayout)findViewById(R.id.attachment_list));

      // The HTML body is re-rendered so that cid references pick up the attachment URIs just
      // reloaded into attachmentMap.
      if (this.bodyMode == 2) {
        showHtmlBody();
      }
    }
    if (this.imageSettingsWatcher == null) {
      this.imageSettingsWatcher = new AttachmentDownloadListener(this, this.handler7);
    }
    this.imageSettingsWatcher.registerListener();

    if (this.messageDeleter != null) {
      this.messageDeleter.onChange(false);
    }
    // A stale busy state is cleared when no download task remains, and the buttons are recomputed.
    if ((this.pendingNotificationId == -1) && (this.loading)) {
      this.loading = false;
      this.busyIndicator.setVisibility(8);
      updateBodyToggle();
    }
  }

  @Override
  protected void onPause()
  {
    if (Z7Logger.isLoggable(Level.FINE)) {
      Z7Logger.log(Level.FINE, "EmailViewerBase", "onPause");
    }
    if (this.imageSettingsWatcher != null) {
      // Pairs with registerListener in onResume, so status updates stop while paused.
      AccountService.removeStatusListener(this.imageSettingsWatcher);
    }
    if (this.messageDeleter != null) {
      this.messageDeleter.onChange(false);
    }
    try
    {
      // The pending body download (its task id) is cancelled when the viewer leaves the
      // foreground, and only if the service is connected.
      if ((AccountService.isConnected()) && (this.pendingNotificationId != -1)) {
        AccountService.getService().removeAccount(this.pendingNotificationId);

        this.pendingNotificationId = -1;
      }
    } catch (RemoteException e) {
      if (Z7Logger.isLoggable(Level.SEVERE)) {
        Z7Logger.logThrown(Level.SEVERE, "EmailViewerBase", "onPause()", e);
      }
    }
    super.onPause();
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // Only the delete confirmation uses this activity as a dialog listener, on its Yes button.
    deleteMessage();
  }

  protected void deleteMessage() {
    if (this.messageDeleter == null) {
      this.messageDeleter = new MessageChangeObserver(this);
    }
    // While an earlier delete is still being watched, further requests are ignored.
    if (this.messageDeleter.isWaiting()) {
      return;
    }
    try
    {
      if (AccountService.isConnected()) {
        this.messageDeleter.watchMessage(this.messageId);
        // The position and ids are saved before navigation, because moveToMessage and bindViews
        // overwrite messageId and the cursor position.
        int curmPos = this.messageCursor.getPosition();
        long curmMessageId = this.messageId;
        int curmAcctId = this.accountId;
        int curmFolderId = this.folderId;

        boolean forward = false;

        // Show the previous message if there is one, otherwise the next one
        this.messageCursor.moveToPrevious();
        if (this.messageCursor.isBeforeFirst()) {
          this.messageCursor.move(2);
          if (this.messageCursor.isAfterLast()) {
            finish();
          }
          forward = true;
        }
        else
        {
          forward = false;
        }

        // Restores the saved position so that moveToMessage steps exactly one row from the message
        // being deleted.
        this.messageCursor.moveToPosition(curmPos);
        moveToMessage(!forward);

        isMessageInCursor();

        // The delete request uses the saved ids of the removed message, not the one now on screen.
        AccountService.getService().updateCounter(curmAcctId, 256, curmFolderId, curmMessageId);
      }
    }
    catch (RemoteException e)
    {
      if (Z7Logger.isLoggable(Level.SEVERE))
        Z7Logger.logThrown(Level.SEVERE, "EmailViewerBase", "onMenuItemSelected", e);
    }
  }

  private void forwardTouchToWebView(MotionEvent ev)
  {
    try
    {
      // A NullPointerException from the WebView is caught and logged.
      this.bodyWebView.dispatchTouchEvent(ev);
    }
    catch (NullPointerException e) {
      if (Z7Logger.isLoggable(Level.SEVERE))
        Z7Logger.log(Level.SEVERE, "EmailViewerBase", "dispatch to webview, FC in webview at zoom-in.");
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    int action = ev.getAction();

    switch (action)
    {
    // 0 is down and 1 is up. The gesture detector sees them first, and a consumed gesture stops
    // normal dispatch.
    case 0:
    case 1:
      if (this.gestureDetector.onTouchEvent(ev)) {
        return true;
      }

      break;
    // 2 is move. During a multi-touch gesture, moves skip the detector and the normal dispatch and
    // go straight to the WebView.
    case 2:
      if (this.scrolling) {
        forwardTouchToWebView(ev);
        return true;
      }

      if (this.gestureDetector.onTouchEvent(ev)) {
        return true;
      }
      break;
    default:
      // 5 is a secondary pointer going down (multi-touch)
      int actionType = action & 0xFF;

      if (Z7Logger.isLoggable(Level.FINE)) {
        Z7Logger.log(Level.FINE, "EmailViewerBase", "dispatch : " + action + " " + (actionType == 5 ? "Down" : "Up"));
      }

      // The action is masked to its low byte. A second finger going down reports 0x105, which
      // masks to 5 and sets scrolling. Any other masked action, such as 6 for a pointer going up,
      // clears it.
      if (actionType == 5) {
        this.scrolling = true;
      } else {
        this.scrolling = false;
      }
      break;
    }
    // Events not consumed above continue through the activity's normal dispatch.
    return super.dispatchTouchEvent(ev);
  }
}
