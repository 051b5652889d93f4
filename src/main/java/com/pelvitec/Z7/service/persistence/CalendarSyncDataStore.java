package com.pelvitec.Z7.service.persistence;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AttendeesContract;
import com.pelvitec.Z7.provider.CalendarContract;
import com.pelvitec.Z7.provider.CalendarUris;
import com.pelvitec.Z7.provider.EventContract;
import com.pelvitec.Z7.provider.ReminderContract;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.collection.Matrix;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.sync2.CalendarEntry;
import com.pelvitec.sync2.FolderIdentifier;
import com.pelvitec.sync2.J2MECalendarId;
import com.pelvitec.sync2.SyncCallback;
import com.pelvitec.sync2.SyncItem;
import com.pelvitec.sync2.SyncItemData;
import com.pelvitec.sync2.SyncItemIdentifier;
import com.pelvitec.sync2.SyncMessage;
import com.pelvitec.sync2.SyncRangeInfo;
import com.pelvitec.sync2.SyncRequest;
import com.pelvitec.sync2.SyncSettingsInfo;
import com.pelvitec.sync2.SyncTransport;
import com.pelvitec.sync2.ValueItem;
import com.pelvitec.util.text.CalendarFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 * Sync store for calendar (content 257): events of this account's calendar in Android's calendar
 * provider (CalendarUris.AUTHORITY), written as the sync adapter of the account.
 * <p>
 * CalendarEntry fields as EventConverter fills them: uid field = title, payload = iCal uid, text =
 * description, private = all day, status = busy status, done = has recurrence, all-day flag = has
 * reminder with its minutes in sequence, access = time zone.
 */
public class CalendarSyncDataStore extends SyncMapDataStore
{
    public static final String AUTHORITY = CalendarUris.AUTHORITY;
    private static final String LOG_TAG = "Z7ClientCalendarSyncDataStore";

    private static final String[] EVENT_PROJECTION = { Events._ID, Events.TITLE, Events.DESCRIPTION,
            Events.EVENT_LOCATION, Events.DTSTART, Events.DTEND, Events.ALL_DAY, Events.AVAILABILITY, Events.RRULE,
            Events.UID_2445, Events.EVENT_TIMEZONE, Events.ORGANIZER, Events.HAS_ALARM, Events.DURATION };

    private final ContentResolver contentResolver = Z7App.getInstance().getContentResolver();
    private final ContentObserver changeObserver;
    private boolean changeScheduled = false;
    private long calendarId = -1;

    public CalendarSyncDataStore(ClientCore core, AccountDataCache context, String deviceId) {
        super(core, context, (short) 257);
        changeObserver = new AccountContentObserver(this, CallbackDispatcher.getInstance().getHandler());
    }

    /**
     * True when a calendar provider is installed.
     */
    public static boolean isCalendarSyncSupported() {
        return Z7App.getInstance().getPackageManager().resolveContentProvider(AUTHORITY, 0) != null;
    }

    static Uri asSyncAdapter(Uri uri, Account account) {
        return uri.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type).build();
    }

    /**
     * Removes the account's calendars (and with them their events) from the provider.
     */
    public static void deleteDataStore(Account2 account) {
        Account a = account.getNativeAccount();
        Z7App.getInstance().getContentResolver().delete(asSyncAdapter(CalendarContract.calendarsUri, a),
                Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?", new String[] { a.name, a.type });
    }

    /**
     * Finds or creates the account's calendar and starts watching its events.
     */
    public void initialize() {
        Account a = dataStoreInfo.getAccount().getNativeAccount();
        Cursor c = contentResolver.query(CalendarContract.calendarsUri, new String[] { Calendars._ID },
                Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?", new String[] { a.name, a.type }, null);
        try {
            if (c != null && c.moveToFirst())
                calendarId = c.getLong(0);
        }
        finally {
            if (c != null)
                c.close();
        }
        if (calendarId == -1) {
            ContentValues values = new ContentValues();
            values.put(Calendars.ACCOUNT_NAME, a.name);
            values.put(Calendars.ACCOUNT_TYPE, a.type);
            values.put(Calendars.NAME, a.name);
            values.put(Calendars.CALENDAR_DISPLAY_NAME, a.name);
            values.put(Calendars.OWNER_ACCOUNT, a.name);
            values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
            values.put(Calendars.SYNC_EVENTS, 1);
            values.put(Calendars.VISIBLE, 1);
            values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
            Uri uri = contentResolver.insert(asSyncAdapter(CalendarContract.calendarsUri, a), values);
            if (uri != null)
                calendarId = ContentUris.parseId(uri);
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, LOG_TAG, "Created calendar " + calendarId + " for account " + a.name);
            }
        }
        contentResolver.unregisterContentObserver(changeObserver);
        contentResolver.registerContentObserver(EventContract.eventsUri, false, changeObserver);
    }

    public void stopObserving() {
        contentResolver.unregisterContentObserver(changeObserver);
    }

    private long calendarId() {
        if (calendarId == -1)
            initialize();
        return calendarId;
    }

    // Schedules a single deferred calendar-change task until it has run, as ContactSyncStore does.
    void scheduleCalendarChange() {
        if (!changeScheduled) {
            changeScheduled = true;
            Task scheduled = new Task(TaskType.HANDLE_CALENDAR_CHANGE, dataStoreInfo.getAccount());
            scheduled.setFlags(0);
            dataStoreInfo.getAccount().getTaskScheduler().scheduleTask(scheduled, 10000L);
        }
    }

    /**
     * Sends the account's dirty and deleted events upstream and clears their dirty flag.
     */
    public void onCalendarChanged() {
        changeScheduled = false;
        Account a = dataStoreInfo.getAccount().getNativeAccount();
        Cursor cursor = contentResolver.query(EventContract.eventsUri, new String[] { Events._ID, Events.DELETED },
                Events.DIRTY + "=1 AND " + Events.CALENDAR_ID + "=?", new String[] { String.valueOf(calendarId()) }, null);
        if (cursor == null)
            return;
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                SyncItemIdentifier identifier = new SyncItemIdentifier(dispatcher.getDbHelper(), id, -1, (short) 257);
                if (cursor.getInt(1) != 0) {
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, LOG_TAG, "Event " + id + " is marked as deleted");
                    }
                    // the event is deleted upstream before the row goes
                    SyncCallback task = dataStoreInfo.getAccount().getServiceTask((short) 257);
                    if (task != null)
                        task.execute(null, identifier);
                    contentResolver.delete(asSyncAdapter(ContentUris.withAppendedId(EventContract.eventsUri, id), a), null, null);
                }
                else {
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, LOG_TAG, "Event " + id + " is marked as dirty");
                    }
                    CalendarEntry entry = loadEntry(id);
                    SyncCallback task = dataStoreInfo.getAccount().getServiceTask((short) 257);
                    if (task != null && entry != null)
                        task.executeAsync(null, identifier, new J2MECalendarId(id), null, entry, 5);
                    ContentValues values = new ContentValues();
                    values.put(Events.DIRTY, 0);
                    contentResolver.update(asSyncAdapter(ContentUris.withAppendedId(EventContract.eventsUri, id), a), values, null,
                            null);
                }
            }
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Answers a meeting request locally: 1 accept and 2 tentative put the event into the calendar,
     * 3 decline removes it.
     */
    public void handleMeetingRequest(int action, CalendarEntry request) {
        long existing = findEvent(request.getPayload() == null ? null : new String(request.getPayload()));
        Account a = dataStoreInfo.getAccount().getNativeAccount();
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, LOG_TAG, "Meeting request answered with " + action + ", event " + existing);
        }
        if (action == 3) {
            if (existing != -1)
                contentResolver.delete(asSyncAdapter(ContentUris.withAppendedId(EventContract.eventsUri, existing), a), null, null);
            return;
        }
        request.setStatus(Integer.valueOf(action == 2 ? 1 : 2));
        if (existing == -1)
            insertEntry(request);
        else
            updateEntry(existing, request);
    }

    private long findEvent(String uid) {
        if (uid == null)
            return -1;
        Cursor c = contentResolver.query(EventContract.eventsUri, new String[] { Events._ID },
                Events.UID_2445 + "=? AND " + Events.CALENDAR_ID + "=?", new String[] { uid, String.valueOf(calendarId()) }, null);
        try {
            return (c != null && c.moveToFirst()) ? c.getLong(0) : -1;
        }
        finally {
            if (c != null)
                c.close();
        }
    }

    // ---- conversion between CalendarEntry and provider rows

    private ContentValues toValues(CalendarEntry entry) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId());
        values.put(Events.TITLE, entry.getUid());
        values.put(Events.DESCRIPTION, entry.getText());
        values.put(Events.EVENT_LOCATION, entry.getLocation());
        Date start = entry.getStartTime();
        Date end = entry.getEndTime();
        if (start != null)
            values.put(Events.DTSTART, start.getTime());
        values.put(Events.ALL_DAY, entry.isPrivate() ? 1 : 0);
        Matrix tz = entry.getAccess();
        values.put(Events.EVENT_TIMEZONE, entry.isPrivate() ? "UTC"
                : (tz != null ? tz.toTimeZone() : TimeZone.getDefault()).getID());
        Integer busy = entry.getStatus();
        if (busy != null)
            values.put(Events.AVAILABILITY, busy.intValue() == 0 ? Events.AVAILABILITY_FREE
                    : busy.intValue() == 1 ? Events.AVAILABILITY_TENTATIVE : Events.AVAILABILITY_BUSY);
        if (entry.getPayload() != null)
            values.put(Events.UID_2445, new String(entry.getPayload()));
        SyncRangeInfo organizer = entry.getOrganizer();
        if (organizer != null)
            values.put(Events.ORGANIZER, organizer.getType());
        values.put(Events.HAS_ALARM, entry.isAllDay() ? 1 : 0);
        if (entry.isDone() && entry.hasRecurrence()) {
            // a recurring event carries a duration instead of an end
            values.put(Events.RRULE, toRecurrenceRuleString(entry.getRecurrence()));
            long minutes = (start != null && end != null) ? (end.getTime() - start.getTime()) / 60000 : 0;
            values.put(Events.DURATION, "PT" + minutes + "M");
            values.putNull(Events.DTEND);
        }
        else if (end != null) {
            values.put(Events.DTEND, end.getTime());
        }
        return values;
    }

    /**
     * Reads the event columns of the cursor's current row into the entry.
     */
    public static void readEvent(Cursor c, CalendarEntry entry, ContentResolver resolver) {
        entry.setUid(string(c, Events.TITLE));
        entry.setText(string(c, Events.DESCRIPTION));
        entry.setLocation(string(c, Events.EVENT_LOCATION));
        long start = number(c, Events.DTSTART, 0);
        entry.setStartTime(new Date(start));
        String duration = string(c, Events.DURATION);
        long end = number(c, Events.DTEND, 0);
        if (end == 0 && duration != null && duration.startsWith("PT") && duration.endsWith("M"))
            end = start + Long.parseLong(duration.substring(2, duration.length() - 1)) * 60000;
        if (end != 0)
            entry.setEndTime(new Date(end));
        entry.setPrivate(number(c, Events.ALL_DAY, 0) != 0);
        int availability = (int) number(c, Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
        entry.setStatus(Integer.valueOf(availability == Events.AVAILABILITY_FREE ? 0
                : availability == Events.AVAILABILITY_TENTATIVE ? 1 : 2));
        String uid = string(c, Events.UID_2445);
        if (uid != null)
            entry.setPayload(uid.getBytes());
        String tz = string(c, Events.EVENT_TIMEZONE);
        if (tz != null)
            entry.setAccess(toRecurrenceTimezone(TimeZone.getTimeZone(tz)));
        String rrule = string(c, Events.RRULE);
        if (rrule != null) {
            entry.setRecurrence(parseRRule(rrule));
            entry.setDone(true);
        }
        readOrganizer(c, entry);
        int idColumn = c.getColumnIndex(Events._ID);
        if (resolver != null && idColumn != -1 && number(c, Events.HAS_ALARM, 0) != 0) {
            Cursor r = resolver.query(ReminderContract.remindersUri, new String[] { Reminders.MINUTES },
                    Reminders.EVENT_ID + "=?", new String[] { String.valueOf(c.getLong(idColumn)) }, null);
            try {
                if (r != null && r.moveToFirst()) {
                    entry.setSequence(r.getInt(0));
                    entry.setAllDay(true);
                }
            }
            finally {
                if (r != null)
                    r.close();
            }
        }
    }

    public static void readOrganizer(Cursor c, CalendarEntry entry) {
        String organizer = string(c, Events.ORGANIZER);
        if (organizer != null) {
            SyncRangeInfo org = new SyncRangeInfo();
            org.setType(organizer);
            org.setOffset(Integer.valueOf(0));
            entry.setOrganizer(org);
        }
    }

    private static String string(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return (i == -1 || c.isNull(i)) ? null : c.getString(i);
    }

    private static long number(Cursor c, String column, long fallback) {
        int i = c.getColumnIndex(column);
        return (i == -1 || c.isNull(i)) ? fallback : c.getLong(i);
    }

    /**
     * Adds the event's attendees to the entry (name, email in type, status in offset).
     */
    public void loadAttendees(int eventId, CalendarEntry entry) {
        Cursor c = contentResolver.query(AttendeesContract.CONTENT_URI, new String[] { Attendees.ATTENDEE_NAME,
                Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_RELATIONSHIP },
                Attendees.EVENT_ID + "=?", new String[] { String.valueOf(eventId) }, null);
        if (c == null)
            return;
        try {
            while (c.moveToNext()) {
                if (c.getInt(3) == Attendees.RELATIONSHIP_ORGANIZER)
                    continue;
                SyncRangeInfo attendee = new SyncRangeInfo();
                attendee.setName(c.getString(0));
                attendee.setType(c.getString(1));
                attendee.setOffset(Integer.valueOf(c.getInt(2)));
                entry.addAttendee(attendee);
            }
        }
        finally {
            c.close();
        }
    }

    private void saveAttendees(long eventId, CalendarEntry entry) {
        Account a = dataStoreInfo.getAccount().getNativeAccount();
        contentResolver.delete(asSyncAdapter(AttendeesContract.CONTENT_URI, a), Attendees.EVENT_ID + "=?",
                new String[] { String.valueOf(eventId) });
        for (int i = 0; i < entry.getAttendeeCount(); i++) {
            SyncRangeInfo attendee = entry.getAttendee(i);
            ContentValues values = new ContentValues();
            values.put(Attendees.EVENT_ID, eventId);
            values.put(Attendees.ATTENDEE_NAME, attendee.getName());
            values.put(Attendees.ATTENDEE_EMAIL, attendee.getType());
            values.put(Attendees.ATTENDEE_STATUS, attendee.getOffset());
            values.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
            contentResolver.insert(asSyncAdapter(AttendeesContract.CONTENT_URI, a), values);
        }
        contentResolver.delete(asSyncAdapter(ReminderContract.remindersUri, a), Reminders.EVENT_ID + "=?",
                new String[] { String.valueOf(eventId) });
        if (entry.isAllDay()) {
            ContentValues values = new ContentValues();
            values.put(Reminders.EVENT_ID, eventId);
            values.put(Reminders.MINUTES, entry.getSequence());
            values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            contentResolver.insert(asSyncAdapter(ReminderContract.remindersUri, a), values);
        }
    }

    private long insertEntry(CalendarEntry entry) {
        Uri uri = contentResolver.insert(asSyncAdapter(EventContract.eventsUri, dataStoreInfo.getAccount().getNativeAccount()),
                toValues(entry));
        if (uri == null)
            return -1;
        long id = ContentUris.parseId(uri);
        saveAttendees(id, entry);
        return id;
    }

    private boolean updateEntry(long id, CalendarEntry entry) {
        int n = contentResolver.update(asSyncAdapter(ContentUris.withAppendedId(EventContract.eventsUri, id),
                dataStoreInfo.getAccount().getNativeAccount()), toValues(entry), null, null);
        if (n > 0)
            saveAttendees(id, entry);
        return n > 0;
    }

    CalendarEntry loadEntry(long id) {
        Cursor c = contentResolver.query(ContentUris.withAppendedId(EventContract.eventsUri, id), EVENT_PROJECTION, null, null,
                null);
        try {
            if (c == null || !c.moveToFirst())
                return null;
            CalendarEntry entry = new CalendarEntry();
            readEvent(c, entry, contentResolver);
            loadAttendees((int) id, entry);
            return entry;
        }
        finally {
            if (c != null)
                c.close();
        }
    }

    // ---- time zone and recurrence

    /**
     * The Matrix form of a time zone (see Matrix): offset in minutes, biases, and the standard and
     * daylight transitions of the current year as month, day of week, week of month (5 = last), hour.
     */
    public static Matrix toRecurrenceTimezone(TimeZone timeZone) {
        short[] v = new short[12];
        v[0] = (short) (timeZone.getRawOffset() / 60000);
        v[2] = (short) -(timeZone.getDSTSavings() / 60000);
        if (timeZone.useDaylightTime()) {
            int year = new GregorianCalendar(timeZone).get(Calendar.YEAR);
            GregorianCalendar at = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            for (int base = 3; base <= 7; base += 4) {
                // the standard date (3) is read in daylight time, the daylight date (7) in standard time
                long instant = CalendarFormat.findTransition(timeZone, year, base == 7);
                if (instant == -1)
                    continue;
                at.setTimeInMillis(instant + timeZone.getRawOffset() + (base == 3 ? timeZone.getDSTSavings() : 0));
                int day = at.get(Calendar.DAY_OF_MONTH);
                v[base] = (short) (at.get(Calendar.MONTH) + 1);
                v[base + 1] = (short) (at.get(Calendar.DAY_OF_WEEK) - 1);
                v[base + 2] = (short) (day + 7 > at.getActualMaximum(Calendar.DAY_OF_MONTH) ? 5 : (day - 1) / 7 + 1);
                v[base + 3] = (short) at.get(Calendar.HOUR_OF_DAY);
            }
        }
        return new Matrix(v);
    }

    private static final String[] FREQ = { "DAILY", "WEEKLY", "MONTHLY", "YEARLY" };
    private static final String[] DAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

    /**
     * Recurrence as SyncSettingsInfo: mode = frequency (0 daily, 1 weekly, 2 monthly, 3 yearly),
     * priority = interval, total = occurrences, timestamp = until, level = days of week (bit 0 =
     * Sunday), index = day of month, state = week of month (-1 last), code = month.
     */
    public static SyncSettingsInfo parseRRule(String rrule) {
        SyncSettingsInfo rule = new SyncSettingsInfo();
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0)
                continue;
            String key = part.substring(0, eq).trim().toUpperCase();
            String value = part.substring(eq + 1).trim();
            if (key.equals("FREQ")) {
                for (int i = 0; i < FREQ.length; i++)
                    if (FREQ[i].equalsIgnoreCase(value))
                        rule.setMode((short) i);
            }
            else if (key.equals("INTERVAL")) {
                rule.setPriority(Short.parseShort(value));
            }
            else if (key.equals("COUNT")) {
                rule.setTotal(Integer.parseInt(value));
            }
            else if (key.equals("UNTIL")) {
                rule.setTimestamp(parseUntil(value));
            }
            else if (key.equals("BYDAY")) {
                short mask = 0;
                for (String day : value.split(",")) {
                    String d = day.replaceAll("[-+0-9]", "");
                    String week = day.substring(0, day.length() - d.length());
                    if (week.length() > 0)
                        rule.setState(Short.parseShort(week.replace("+", "")));
                    for (int i = 0; i < DAYS.length; i++)
                        if (DAYS[i].equalsIgnoreCase(d))
                            mask |= 1 << i;
                }
                rule.setLevel(mask);
            }
            else if (key.equals("BYMONTHDAY")) {
                rule.setIndex(Integer.valueOf(value.split(",")[0]));
            }
            else if (key.equals("BYMONTH")) {
                rule.setCode(Short.parseShort(value.split(",")[0]));
            }
            else if (key.equals("BYSETPOS")) {
                rule.setState(Short.parseShort(value));
            }
        }
        return rule;
    }

    private static Date parseUntil(String value) {
        boolean timed = value.length() >= 15;
        GregorianCalendar at = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        at.clear();
        at.set(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(4, 6)) - 1,
                Integer.parseInt(value.substring(6, 8)), timed ? Integer.parseInt(value.substring(9, 11)) : 0,
                timed ? Integer.parseInt(value.substring(11, 13)) : 0, timed ? Integer.parseInt(value.substring(13, 15)) : 0);
        return at.getTime();
    }

    public static String toRecurrenceRuleString(SyncSettingsInfo rule) {
        StringBuilder sb = new StringBuilder("FREQ=").append(FREQ[Math.max(0, Math.min(3, rule.getMode()))]);
        if (rule.hasPriority() && rule.getPriority() > 1)
            sb.append(";INTERVAL=").append(rule.getPriority());
        if (rule.hasTotal() && rule.getTotal() > 0)
            sb.append(";COUNT=").append(rule.getTotal());
        if (rule.hasTimestamp())
            sb.append(";UNTIL=").append(CalendarFormat.formatMillis(rule.getTimestamp().getTime()));
        if (rule.hasLevel() && rule.getLevel() != 0) {
            StringBuilder days = new StringBuilder();
            for (int i = 0; i < DAYS.length; i++)
                if ((rule.getLevel() & (1 << i)) != 0)
                    days.append(days.length() > 0 ? "," : "").append(rule.hasState() ? String.valueOf(rule.getState()) : "")
                            .append(DAYS[i]);
            sb.append(";BYDAY=").append(days);
        }
        if (rule.containsKey(com.pelvitec.codes.ResultCodes.Z7_KEY_SYNC_SETTINGS_INDEX))
            sb.append(";BYMONTHDAY=").append(rule.getIndex());
        if (rule.getCode() != 0)
            sb.append(";BYMONTH=").append(rule.getCode());
        return sb.toString();
    }

    // ---- SyncService: folders (one calendar per account)

    @Override
    public ResultCode sendRequestWithFiles(SyncRequest parent, ValueItem folder, SyncRequest[] outFolderIds,
            SyncTransport[] outTransports) {
        outFolderIds[0] = new FolderIdentifier((int) calendarId(), 0);
        return ResultCode.OK;
    }

    @Override
    public ResultCode sendRequestWithTypes(SyncRequest folderId, ValueItem[] outValues) {
        ValueItem folder = new ValueItem(2);
        folder.setValue(dataStoreInfo.getAccount().getNativeAccount().name);
        outValues[0] = folder;
        return ResultCode.OK;
    }

    // ---- SyncService: events

    @Override
    public ResultCode sendWithItemsAndFiles(SyncRequest folderId, SyncItemData data, SyncMessage[] outIds,
            SyncTransport[] outTransports) {
        long id = insertEntry(new CalendarEntry(data));
        if (id == -1) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, LOG_TAG, "Cannot insert event, returning Z7_E_FAIL");
            }
            return ResultCode.FAILED;
        }
        outIds[0] = new SyncItemIdentifier(dispatcher.getDbHelper(), (int) id, -1, (short) 257);
        outTransports[0] = new J2MECalendarId((int) id);
        return ResultCode.CREATED;
    }

    @Override
    public ResultCode sendFullMessage(SyncRequest folderId, SyncMessage itemId, SyncItemData data,
            SyncRequest newFolderId, SyncMessage[] outIds, SyncTransport[] outTransports) {
        outIds[0] = itemId;
        int id = ((SyncItemIdentifier) itemId).getIntId2();
        if (!updateEntry(id, new CalendarEntry(data))) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, LOG_TAG, "Event " + id + " to update is gone");
            }
            return ResultCode.NOT_FOUND;
        }
        outTransports[0] = new J2MECalendarId(id);
        return ResultCode.OK;
    }

    @Override
    public ResultCode sendMessage(SyncRequest folderId, SyncMessage itemId) {
        int id = ((SyncItemIdentifier) itemId).getIntId2();
        contentResolver.delete(asSyncAdapter(ContentUris.withAppendedId(EventContract.eventsUri, id),
                dataStoreInfo.getAccount().getNativeAccount()), null, null);
        return ResultCode.OK;
    }

    @Override
    public ResultCode sendMessageBatch(SyncRequest folderId, SyncMessage itemId, SyncItemData[] outItems) {
        outItems[0] = loadEntry(((SyncItemIdentifier) itemId).getIntId2());
        return outItems[0] != null ? ResultCode.OK : ResultCode.NOT_FOUND;
    }

    /**
     * Removes every event of the account's calendar.
     */
    @Override
    ResultCode flushStore() {
        contentResolver.delete(asSyncAdapter(EventContract.eventsUri, dataStoreInfo.getAccount().getNativeAccount()),
                Events.CALENDAR_ID + "=?", new String[] { String.valueOf(calendarId()) });
        return ResultCode.OK;
    }
}
