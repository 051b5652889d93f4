package com.pelvitec.util.text;

import com.pelvitec.calendar.Attendee;
import com.pelvitec.calendar.CalendarEvent;
import com.pelvitec.calendar.Relationship;
import com.pelvitec.wbxml.WbxmlWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Converts ActiveSync calendar values: compact UTC times, the base-64 time zone structure, the
 * recurrence fields and RRULE text, the meeting UID, and an iCalendar body for meeting mails.
 */
public class CalendarFormat {

    private static final int TZ_SIZE = 172;

    /**
     * "yyyyMMddTHHmmssZ" in UTC, e.g. 20240102T030405Z.
     */
    public static String formatMillis(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /**
     * Moves a UTC instant so that it reads, in UTC, as the same wall clock time in tz.
     */
    public static long toTimeZone(long millis, TimeZone tz) {
        return millis + tz.getOffset(millis);
    }

    // ---- time zone structure: bias, standard name and date, bias, daylight name and date, bias

    public static TimeZone parseTimeZone(String base64) {
        byte[] data = Base64.decode(base64, 0);
        if (data.length < TZ_SIZE) {
            return TimeZone.getDefault();
        }
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int bias = b.getInt(0);
        String name = readName(b, 4);
        int standardBias = b.getInt(84);
        int daylightBias = b.getInt(168);
        int raw = -(bias + standardBias) * 60000;
        String id = name.length() > 0 ? name : "GMT";
        int stdMonth = b.getShort(70);
        int dstMonth = b.getShort(154);
        if (stdMonth == 0 || dstMonth == 0) {
            return new SimpleTimeZone(raw, id);
        }
        return new SimpleTimeZone(raw, id,
                dstMonth - 1, week(b.getShort(158)), b.getShort(156) + 1, time(b, 160),
                stdMonth - 1, week(b.getShort(74)), b.getShort(72) + 1, time(b, 76),
                (standardBias - daylightBias) * 60000);
    }

    public static TimeZone decodeTimeZone(String base64) {
        return parseTimeZone(base64);
    }

    public static String formatTimeZone(TimeZone tz) {
        ByteBuffer b = ByteBuffer.allocate(TZ_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, -tz.getRawOffset() / 60000);
        writeName(b, 4, tz.getDisplayName(false, TimeZone.LONG));
        writeName(b, 88, tz.getDisplayName(true, TimeZone.LONG));
        if (tz.useDaylightTime()) {
            int year = new GregorianCalendar(tz).get(Calendar.YEAR);
            long dstStart = findTransition(tz, year, true);
            long dstEnd = findTransition(tz, year, false);
            if (dstStart > 0 && dstEnd > 0) {
                // the standard date is read in daylight time and the daylight date in standard time
                writeRule(b, 68, dstEnd, tz.getRawOffset() + tz.getDSTSavings());
                writeRule(b, 152, dstStart, tz.getRawOffset());
                b.putInt(168, -tz.getDSTSavings() / 60000);
            }
        }
        return Base64.encodeToString(b.array(), 2);
    }

    private static int week(int w) {
        return w == 5 ? -1 : w;
    }

    private static int time(ByteBuffer b, int at) {
        return (b.getShort(at) * 60 + b.getShort(at + 2)) * 60000;
    }

    private static String readName(ByteBuffer b, int at) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            char c = b.getChar(at + 2 * i);
            if (c == 0) {
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static void writeName(ByteBuffer b, int at, String name) {
        for (int i = 0; i < name.length() && i < 31; i++) {
            b.putChar(at + 2 * i, name.charAt(i));
        }
    }

    /**
     * The first instant of the given year where daylight time begins (or ends), to the minute.
     */
    public static long findTransition(TimeZone tz, int year, boolean toDaylight) {
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, Calendar.JANUARY, 1);
        long t = c.getTimeInMillis();
        long end = t + 366L * 86400000L;
        long hour = 3600000L;
        while (t < end) {
            boolean before = tz.inDaylightTime(new Date(t));
            boolean after = tz.inDaylightTime(new Date(t + hour));
            if (before != after && after == toDaylight) {
                long lo = t;
                long hi = t + hour;
                while (hi - lo > 60000) {
                    long mid = (lo + hi) / 2;
                    if (tz.inDaylightTime(new Date(mid)) == toDaylight) {
                        hi = mid;
                    } else {
                        lo = mid;
                    }
                }
                return hi;
            }
            t += hour;
        }
        return -1;
    }

    private static void writeRule(ByteBuffer b, int at, long instant, int offset) {
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(instant + offset);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int week = (day - 1) / 7 + 1;
        if (day + 7 > c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            week = 5;
        }
        b.putShort(at + 2, (short) (c.get(Calendar.MONTH) + 1));
        b.putShort(at + 4, (short) (c.get(Calendar.DAY_OF_WEEK) - 1));
        b.putShort(at + 6, (short) week);
        b.putShort(at + 8, (short) c.get(Calendar.HOUR_OF_DAY));
        b.putShort(at + 10, (short) c.get(Calendar.MINUTE));
    }

    // ---- recurrence

    /**
     * Builds an RRULE from the recurrence fields, absent ones being -1 (until null); an unknown
     * type gives null. Type 0 daily, 1 weekly, 2 monthly by day, 3 monthly by weekday, 5 yearly
     * by day, 6 yearly by weekday.
     */
    public static String formatRecurrence(int type, int occurrences, int interval, int dayOfWeek,
            int dayOfMonth, int weekOfMonth, int monthOfYear, String until) {
        String freq;
        switch (type) {
            case 0: freq = "DAILY"; break;
            case 1: freq = "WEEKLY"; break;
            case 2:
            case 3: freq = "MONTHLY"; break;
            case 5:
            case 6: freq = "YEARLY"; break;
            default: return null;
        }
        StringBuilder sb = new StringBuilder("FREQ=").append(freq);
        if (interval > 1) {
            sb.append(";INTERVAL=").append(interval);
        }
        if (occurrences > 0) {
            sb.append(";COUNT=").append(occurrences);
        }
        if (until != null) {
            sb.append(";UNTIL=").append(until);
        }
        if (dayOfWeek > 0) {
            sb.append(";BYDAY=");
            String prefix = (type == 3 || type == 6) && weekOfMonth > 0
                    ? (weekOfMonth == 5 ? "-1" : String.valueOf(weekOfMonth)) : "";
            boolean first = true;
            for (int i = 0; i < 7; i++) {
                if ((dayOfWeek & (1 << i)) != 0) {
                    sb.append(first ? "" : ",").append(prefix).append(iCalProperty.DAY_NAMES[i]);
                    first = false;
                }
            }
        }
        if (dayOfMonth > 0) {
            sb.append(";BYMONTHDAY=").append(dayOfMonth);
        }
        if (monthOfYear > 0) {
            sb.append(";BYMONTH=").append(monthOfYear);
        }
        return sb.toString();
    }

    public static String encodeTimeZone(int type, int occurrences, int interval, int dayOfWeek,
            int dayOfMonth, int weekOfMonth, int monthOfYear, String until) {
        return formatRecurrence(type, occurrences, interval, dayOfWeek, dayOfMonth, weekOfMonth,
                monthOfYear, until);
    }

    /**
     * Writes the recurrence element for an RRULE; fields the rule leaves out come from start.
     */
    public static void writeRecurrence(String rrule, long start, WbxmlWriter writer) throws IOException {
        String freq = null;
        String byDay = null;
        int interval = -1, count = -1, monthDay = -1, month = -1;
        String until = null;
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = part.substring(0, eq);
            String value = part.substring(eq + 1);
            if (name.equals("FREQ")) freq = value;
            else if (name.equals("INTERVAL")) interval = Integer.parseInt(value);
            else if (name.equals("COUNT")) count = Integer.parseInt(value);
            else if (name.equals("UNTIL")) until = value;
            else if (name.equals("BYDAY")) byDay = value;
            else if (name.equals("BYMONTHDAY")) monthDay = Integer.parseInt(value);
            else if (name.equals("BYMONTH")) month = Integer.parseInt(value);
        }
        if (freq == null) {
            return;
        }
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(start);
        int days = 0;
        int week = -1;
        if (byDay != null) {
            for (String d : byDay.split(",")) {
                String name = d.substring(d.length() - 2);
                if (d.length() > 2) {
                    week = Integer.parseInt(d.substring(0, d.length() - 2));
                    week = week < 0 ? 5 : week;
                }
                for (int i = 0; i < 7; i++) {
                    if (iCalProperty.DAY_NAMES[i].equals(name)) {
                        days |= 1 << i;
                    }
                }
            }
        }
        int type;
        if (freq.equals("DAILY")) {
            type = 0;
        } else if (freq.equals("WEEKLY")) {
            type = 1;
            if (days == 0) {
                days = 1 << (c.get(Calendar.DAY_OF_WEEK) - 1);
            }
        } else if (freq.equals("MONTHLY")) {
            type = week > 0 ? 3 : 2;
            if (type == 2 && monthDay < 0) {
                monthDay = c.get(Calendar.DAY_OF_MONTH);
            }
        } else if (freq.equals("YEARLY")) {
            type = week > 0 ? 6 : 5;
            if (month < 0) {
                month = c.get(Calendar.MONTH) + 1;
            }
            if (type == 5 && monthDay < 0) {
                monthDay = c.get(Calendar.DAY_OF_MONTH);
            }
        } else {
            return;
        }
        writer.startTag(283);
        writer.writeTag(284, type);
        if (until != null) {
            writer.writeTag(285, until);
        }
        if (count > 0) {
            writer.writeTag(286, count);
        }
        if (interval > 0) {
            writer.writeTag(287, interval);
        }
        if (days != 0) {
            writer.writeTag(288, days);
        }
        if (monthDay > 0) {
            writer.writeTag(289, monthDay);
        }
        if (week > 0) {
            writer.writeTag(290, week);
        }
        if (month > 0) {
            writer.writeTag(291, month);
        }
        writer.endTag();
    }

    // ---- meeting mails

    /**
     * The UID inside a GlobalObjId: the text after its "vCal-Uid" marker, or else the id in hex.
     */
    public static String decodeUid(String globalObjId) {
        byte[] data = Base64.decode(globalObjId, 0);
        String marker = "vCal-Uid";
        if (data.length > 52 && new String(data, 40, 8, StandardCharsets.US_ASCII).equals(marker)) {
            int end = 52;
            while (end < data.length && data[end] != 0) {
                end++;
            }
            return new String(data, 52, end - 52, StandardCharsets.UTF_8);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * An iCalendar body for a meeting mail. Status 8 cancels the meeting, 16, 32 and 64 reply
     * accepted, tentative and declined, any other requests it.
     */
    public static String format(CalendarEvent event, String domain, int status) {
        String method;
        String partStat = null;
        switch (status) {
            case 8: method = "CANCEL"; break;
            case 16: method = "REPLY"; partStat = "ACCEPTED"; break;
            case 32: method = "REPLY"; partStat = "TENTATIVE"; break;
            case 64: method = "REPLY"; partStat = "DECLINED"; break;
            default: method = "REQUEST";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//").append(domain).append("//EN\r\n");
        sb.append("METHOD:").append(method).append("\r\nBEGIN:VEVENT\r\n");
        String uid = event.getUid();
        if (uid == null) {
            uid = System.currentTimeMillis() + "@" + domain;
        }
        line(sb, "UID", uid);
        line(sb, "DTSTAMP", formatMillis(event.getDtStamp() != null ? event.getDtStamp() : System.currentTimeMillis()));
        if (event.getStartTime() != null) {
            line(sb, "DTSTART", formatMillis(event.getStartTime()));
        }
        if (event.getEndTime() != null) {
            line(sb, "DTEND", formatMillis(event.getEndTime()));
        }
        if (event.getRecurrence() != null) {
            sb.append("RRULE:").append(event.getRecurrence()).append("\r\n");
        }
        line(sb, "SUMMARY", event.getSubject());
        line(sb, "LOCATION", event.getLocation());
        line(sb, "DESCRIPTION", event.getDescription());
        if (event.getOrganizerEmail() != null) {
            String name = event.getOrganizerName();
            sb.append("ORGANIZER").append(name != null ? ";CN=\"" + name.replaceAll("[\"\r\n]", "") + "\"" : "")
                    .append(":MAILTO:").append(event.getOrganizerEmail()).append("\r\n");
        }
        for (Attendee attendee : event.getAttendees()) {
            if (attendee.getRelationship() == Relationship.RELATIONSHIP_ORGANIZER || attendee.getEmail() == null) {
                continue;
            }
            sb.append("ATTENDEE");
            if (attendee.getName() != null) {
                sb.append(";CN=\"").append(attendee.getName().replaceAll("[\"\r\n]", "")).append('"');
            }
            if (partStat != null) {
                sb.append(";PARTSTAT=").append(partStat);
            }
            sb.append(":MAILTO:").append(attendee.getEmail()).append("\r\n");
        }
        sb.append("END:VEVENT\r\nEND:VCALENDAR\r\n");
        return sb.toString();
    }

    private static void line(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(name).append(':').append(value.replace("\\", "\\\\").replace(";", "\\;")
                    .replace(",", "\\,").replace("\n", "\\n").replace("\r", "")).append("\r\n");
        }
    }
}
