/*
 * Gives typed access to an int-keyed ValueItem map that holds a calendar appointment, with each
 * getter and setter reading or writing one ResultCodes key. Both constructors defer to ValueItem,
 * one starting empty and one from an existing IntArrayMap, and every accessor then works on that
 * same backing map. A second set of accessors under FEED_ keys lets the same record type carry a
 * feed channel's fields as well.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.sync2.ValueItem;

import java.util.Date;
import java.util.List;

public class EventRecord extends ValueItem {
    
    public EventRecord() {
        super();
    }
    
    /**
     * Starts from the given map's entries, so a record held as an IntArrayMap can be read through
     * these accessors without re-keying.
     */
    public EventRecord(IntArrayMap map) {
        super(map);
    }
    
    public String getName() {
        return getString(ResultCodes.APPT_NAME);        
     }    
    
     public void setName(String name) {
         put(ResultCodes.APPT_NAME, name);
     }
     
     public String getLocation() {
         return getString(ResultCodes.APPT_LOCATION);        
     }    
    
     public void setLocation(String value) {
         put(ResultCodes.APPT_LOCATION, value);
     }
     
     public String getDescription() {
         return getString(ResultCodes.APPT_DESCRIPTION);        
     }    
    
     public void setDescription(String value) {
         put(ResultCodes.APPT_DESCRIPTION, value);
     }
     
     /**
      * Start and end live under separate keys and are set independently; nothing in this class
      * keeps the end at or after the start.
      */
     public Date getStartTime() {
         return getDate(ResultCodes.APPT_START);        
     }    
    
     public void setStartTime(Date value) {
         put(ResultCodes.APPT_START, value);
     }
     
     public List getAttendees() {
         return getList(ResultCodes.APPT_ATTENDEES);        
     }    
    
     public void setAttendees(List value) {
         put(ResultCodes.APPT_ATTENDEES, value);
     }
     
     public String getOrganizer() {
         return getString(ResultCodes.APPT_ORGANIZER);        
     }    
    
     public void setOrganizer(String value) {
         put(ResultCodes.APPT_ORGANIZER, value);
     }
     
     public Date getEndTime() {
         return getDate(ResultCodes.APPT_END);        
     }    
    
     public void setEndTime(Date value) {
         put(ResultCodes.APPT_END, value);
     }
     
     public String getUid() {
         return getString(ResultCodes.APPT_UID);        
     }    
    
     public void setUid(String value) {
         put(ResultCodes.APPT_UID, value);
     }
     
     
     public String getNotes() {
         return getString(ResultCodes.APPT_NOTES);        
     }    
    
     public void setNotes(String value) {
         put(ResultCodes.APPT_NOTES, value);
     }
     
     /**
      * Passes -1 as the fallback to getInt, so an unset status reads as -1, which cannot be told
      * apart from a stored status of -1.
      */
     public int getStatus() {
         return getInt(ResultCodes.APPT_STATUS, -1);        
     }    
    
     /**
      * Boxes the int before put, so the map holds an Integer under the status key for getInt to
      * read back.
      */
     public void setStatus(int value) {
         put(ResultCodes.APPT_STATUS, Integer.valueOf(value));
     }     
     
     public Date getReminderTime() {
         return getDate(ResultCodes.APPT_REMINDER);        
     }    
    
     public void setReminderTime(Date value) {
         put(ResultCodes.APPT_REMINDER, value);
     }
     
     /**
      * Defaults to false when the key is absent, so a record with no all-day value reads as a
      * timed event.
      */
     public boolean isAllDay() {
         return getBoolean(ResultCodes.APPT_ALL_DAY, false);        
     }    
    
     public void setAllDay(boolean value) {
         // Boxes the flag under the same key that isAllDay reads, so the two stay in step.
         put(ResultCodes.APPT_ALL_DAY, Boolean.valueOf(value));
     }

     // A feed channel is an EventRecord too (FeedDataStore saves the server's folder record as
     // one, named by its title and dated by its pubDate); its other fields have keys of their own.

     public String getLink() {
         // The site link and the feed's own link use two different keys, FEED_SITE_LINK and
         // FEED_LINK, so setting one leaves the other unchanged.
         return getString(ResultCodes.FEED_SITE_LINK);
     }

     public void setLink(String value) {
         put(ResultCodes.FEED_SITE_LINK, value);
     }

     public String getFeedLink() {
         return getString(ResultCodes.FEED_LINK);
     }

     public void setFeedLink(String value) {
         put(ResultCodes.FEED_LINK, value);
     }

     public String getLanguage() {
         return getString(ResultCodes.FEED_LANGUAGE);
     }

     public void setLanguage(String value) {
         put(ResultCodes.FEED_LANGUAGE, value);
     }

     public String getCopyright() {
         return getString(ResultCodes.FEED_COPYRIGHT);
     }

     public void setCopyright(String value) {
         put(ResultCodes.FEED_COPYRIGHT, value);
     }

     public String getImageUrl() {
         return getString(ResultCodes.FEED_IMAGE_URL);
     }

     public void setImageUrl(String value) {
         put(ResultCodes.FEED_IMAGE_URL, value);
     }

     /**
      * An absent flag reads as false, the same fallback isAllDay uses.
      */
     public boolean isNew() {
         return getBoolean(ResultCodes.FEED_IS_NEW, false);
     }

     public void setNew(boolean value) {
         put(ResultCodes.FEED_IS_NEW, Boolean.valueOf(value));
     }

     /**
      * Falls back to 0, not the -1 that getStatus uses, so an unset ttl cannot be told apart from
      * a stored ttl of 0.
      */
     public int getTtl() {
         return getInt(ResultCodes.FEED_TTL, 0);
     }

     public void setTtl(int value) {
         put(ResultCodes.FEED_TTL, Integer.valueOf(value));
     }

     public List getCategories() {
         return getList(ResultCodes.FEED_CATEGORIES);
     }

     public void setCategories(List value) {
         put(ResultCodes.FEED_CATEGORIES, value);
     }

     public Date getSubDate() {
         return getDate(ResultCodes.FEED_SUB_DATE);
     }

     public void setSubDate(Date value) {
         put(ResultCodes.FEED_SUB_DATE, value);
     }

     public Date getLastBuildDate() {
         return getDate(ResultCodes.FEED_LAST_BUILD_DATE);
     }

     public void setLastBuildDate(Date value) {
         put(ResultCodes.FEED_LAST_BUILD_DATE, value);
     }
}
