package com.pelvitec.sync2;

import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.Matrix;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.preferences.common.Z7ConstantKeys;
import com.pelvitec.Z7.util.LogFormatter;
import com.pelvitec.Z7.util.MaskRule;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A calendar entry stored as a SyncItemData. Besides the basic event fields it holds
 * attendees, recurrence dates, exception dates, a recurrence rule and child entries.
 */
public class CalendarEntry extends SyncItemData 
{

	
	/**
	 * Default constructor. No entries are created into the map
	 */
	public CalendarEntry()
	{
		super();
	}
	/**
	 * Constructor with a given map
	 */
	public CalendarEntry(IntArrayMap values)
	{
		super(values);
	}
	/**
	 * Always reports a match.
	 * @return 0
	 */
	public int matches(Object obj)
	{
		return 0;
	}
	@Override
	public boolean equals(Object obj)
	{
		// equals holds only for the same instance, which stays consistent with any hashCode.
		return obj == this;
	}	
	public ResultCode setUid(String uid)
	{
		put(Z7ConstantKeys.baseValue7Option1, uid);
		return ResultCode.SUCCESS;
	}
	public String getUid()
	{
		return getString(Z7ConstantKeys.baseValue7Option1);
	}
	public String getSubject()
	{
		// The subject is derived from the uid, masked with the subject rule, not from a separate
		// field.
		return LogFormatter.mask(getUid(), MaskRule.SUBJECT);
	}	
	public ResultCode setText(String text)
	{
		put(Z7ConstantKeys.baseValue7Option2, text);
		return ResultCode.SUCCESS;
	}
	public String getText()
	{
		return getString(Z7ConstantKeys.baseValue7Option2);
	}
	public ResultCode setLocation(String location)
	{
		put(Z7ConstantKeys.baseValue7Option4, location);
		return ResultCode.SUCCESS;
	}
	public String getLocation()
	{
		return getString(Z7ConstantKeys.baseValue7Option4);
	}
	public ResultCode setStartTime(Date start)
	{
		put(Z7ConstantKeys.baseValue7Option5, start);
		return ResultCode.SUCCESS;
	}
	public Date getStartTime()
	{
		return getDate(Z7ConstantKeys.baseValue7Option5);
	}

	public ResultCode setEndTime(Date end)
	{
		put(Z7ConstantKeys.baseValue7Option29, end);
		return ResultCode.SUCCESS;
	}
	public Date getEndTime()
	{
		return getDate(Z7ConstantKeys.baseValue7Option29);
	}
	/**
	 * A convenience method to set the length of an entry. This needs a start time;
	 * the end time is set to start plus the given number of minutes.
	 * @param minutes
	 * @return ResultCode.MISSING_VALUE if no start time is set
	 */
	public ResultCode setDurationMinutes(int minutes)
	{
		ResultCode rc = ResultCode.SUCCESS;
		Date start = getStartTime();
		if (start == null)
		{
			// We cannot set a duration without a start time
			rc = ResultCode.MISSING_VALUE;
		}
		else
		{
			// The long factors keep the product from overflowing int; for example 90 minutes moves
			// the end 5,400,000 ms past the start. A negative value puts the end before the start.
			Date end = new Date(start.getTime() + minutes * 60L * 1000L);
			setEndTime(end);
		}
		return rc;
	}
	/**
	 * A convenience method to compute and return the duration of an event. 
	 * @return The event length in minutes or 0 if no start or end time are set
	 */
	public int getDurationMinutes()
	{
		int length = 0;
		Date start = getStartTime();
		Date end = getEndTime();
		if (start != null && end != null)
		{
			// Integer division truncates toward zero, so 119 seconds gives 1 minute.
			long diff = (end.getTime() - start.getTime())/(60*1000);
			if (diff < 0)
			{
				// Something is not right. End before start
				length = 0;
			}
			else
			{
				// A span longer than Integer.MAX_VALUE minutes is truncated by this cast.
				length = (int) diff;
			}
		}
		return length;
	}
	
	/**
	 * Set the priority for this item. The scale is up to the caller.
	 * @param priority
	 * @return
	 */
	public ResultCode setPriority(Integer priority)
	{
		put(Z7ConstantKeys.baseValue7Option8, priority);
		return ResultCode.SUCCESS;
	}
	public Integer getPriority()
	{
		// The cast fails if a non-Integer value was stored under this key.
		return (Integer) get2(Z7ConstantKeys.baseValue7Option8);
	}
	public boolean hasPriority()
	{
		return containsKey(Z7ConstantKeys.baseValue7Option8);
	}
	
	/**
	 * Set the reminder value for this calendar entry.
	 * @param reminder
	 */
	public ResultCode setReminder(Integer reminder)
	{
		put(Z7ConstantKeys.baseValue7Option9, reminder);
		return ResultCode.SUCCESS;
	}
	
	/**
	 * Set the calendar status of this entry
	 * @param status
	 * @return
	 */
	public ResultCode setStatus(Integer status)
	{
		put(Z7ConstantKeys.baseValue7Option10, status);
		return ResultCode.SUCCESS;
	}
	public Integer getStatus()
	{
		return (Integer) get2(Z7ConstantKeys.baseValue7Option10);
	}

	/**
	 * Set the AllDay flag on the event
	 * @param allDay
	 */
	public ResultCode setAllDay(boolean allDay)
	{
		put(Z7ConstantKeys.baseValue7Option11, new Boolean(allDay));
		return ResultCode.SUCCESS;
	}
	
	/**
	 * Returns the allDay boolean. If this is not explicitly set, this returns false;
	 * @return true if the value is true, false if not set or false
	 */
	public boolean isAllDay()
	{
		return getBoolean(Z7ConstantKeys.baseValue7Option11, false);
	}
	
	/**
	 * Returns true of the allDay value is provided.
	 * @return
	 */
	public boolean hasAllDay()
	{
		return containsKey(Z7ConstantKeys.baseValue7Option11);
	}
	
	public ResultCode setSequence(int seq)
	{
		put(Z7ConstantKeys.baseValue7Option12, new Integer(seq));
		return ResultCode.SUCCESS;
	}
	public int getSequence()
	{
		return getInt(Z7ConstantKeys.baseValue7Option12, 0);
	}
	public boolean hasSequence()
	{
		return containsKey(Z7ConstantKeys.baseValue7Option12);
	}
	/**
	 * Set the privacy flag.
	 * @param isPrivate
	 * @return
	 */
	public ResultCode setPrivate(boolean isPrivate)
	{
		put(Z7ConstantKeys.baseValue7Option13, new Boolean(isPrivate));
		return ResultCode.SUCCESS;
	}
	public boolean isPrivate()
	{
		return getBoolean(Z7ConstantKeys.baseValue7Option13, false);
	}

	/**
	 * Set the organizer of this entry.
	 * @param organizer
	 * @return
	 */
	public ResultCode setOrganizer(SyncRangeInfo organizer)
	{
		put(Z7ConstantKeys.baseValue7Option16, organizer);
		return ResultCode.SUCCESS;
	}
	public SyncRangeInfo getOrganizer()
	{
		IntArrayMap org = (IntArrayMap) get2(Z7ConstantKeys.baseValue7Option16);
		// The organizer is stored as given but read back as a new SyncRangeInfo wrapping the
		// stored map, so the getter returns a fresh wrapper each time.
		return(org !=null) ? new SyncRangeInfo(org) : null;
	}
	
	
	/**
	 * Clear all attendees from the recipient list.
	 * @return
	 */
	public ResultCode clearAttendees()
	{
		// Clearing keeps the key present, so hasAttendees stays true afterward even with no
		// attendees.
		List<IntArrayMap> recipients = getList(Z7ConstantKeys.baseValue7Option17);
		if (recipients == null)
		{
			recipients = new ArrayList<IntArrayMap>();
			put(Z7ConstantKeys.baseValue7Option17, recipients);
		}
		else
		{
			recipients.clear();
		}		
		return ResultCode.SUCCESS;
	}
	
	/**
	 * Add a single attendee to the list. If there is no list yet, one is created automatically.
	 * @param recip
	 * @return
	 */
	public ResultCode addAttendee(SyncRangeInfo recip)
	{
		List<IntArrayMap> recipients = getList(Z7ConstantKeys.baseValue7Option17);
		if (recipients == null)
		{
			recipients = new ArrayList<IntArrayMap>();
			put(Z7ConstantKeys.baseValue7Option17, recipients);
		}

		// The SyncRangeInfo goes into a list typed as IntArrayMap, which getAttendee later reads
		// back as a map.
		recipients.add(recip);
		return ResultCode.SUCCESS;
	}
	
	/**
	 * Return the number of attendees to this entry
	 * @return
	 */
	public int getAttendeeCount()
	{
		List<IntArrayMap> recipients = getList(Z7ConstantKeys.baseValue7Option17);
		return(recipients == null ? 0 : recipients.size());
	}
	
	/**
	 * A convenience method to extract atendee i
	 * @param index
	 * @return
	 */
	public SyncRangeInfo getAttendee(int index)
	{
		List<IntArrayMap> recipients = getList(Z7ConstantKeys.baseValue7Option17);
		// An index out of range throws from List.get; only a missing list gives null.
		IntArrayMap map = (recipients == null ? null : recipients.get(index));
		return(map != null ? new SyncRangeInfo(map) : null);
	}
	
	/**
	 * Returns true if any attendees were added
	 * @return
	 */
	public boolean hasAttendees()
	{
		// This is true whenever the key exists, including after clearAttendees leaves an empty
		// list.
		return containsKey(Z7ConstantKeys.baseValue7Option17);
	}
	
	public ResultCode setPayload(byte[] payload)
	{
		put(Z7ConstantKeys.baseValue7Option19, payload);
		return ResultCode.SUCCESS;
	}
	
	public byte[] getPayload()
	{
		return getBytes(Z7ConstantKeys.baseValue7Option19);
	}
	
	public boolean hasPayload()
	{
		return containsKey(Z7ConstantKeys.baseValue7Option19);
	}
	
	/**
	 * Set the category of this entry. The meaning of the values is up to the caller.
	 * @param category
	 * @return
	 */
	public ResultCode setCategory(Integer category)
	{
		put(Z7ConstantKeys.baseValue7Option20, category);
		return ResultCode.SUCCESS;
	}
	public Integer getCategory()
	{
		return (Integer) get2(Z7ConstantKeys.baseValue7Option20);
	}

	
	public ResultCode setCreated(Date created)
	{
		put(Z7ConstantKeys.baseValue7Option30, created);
		return ResultCode.SUCCESS;
	}
	/**
	 * Returns the created time.
	 * @return the value should the datevalue exist or null
	 */
	public Date getCreated()
	{
		return getDate(Z7ConstantKeys.baseValue7Option30);
	}
	/**
	 * Sets whether the current item is done.
	 * @param done
	 * @return
	 */
	public ResultCode setDone(boolean done)
	{
		put(Z7ConstantKeys.baseValue7Option28, new Boolean(done));
		return ResultCode.SUCCESS;
	}
	
	/**
	 * Returns whether the current entry is marked as done
	 * @return
	 */
	public boolean isDone()
	{
		return getBoolean(Z7ConstantKeys.baseValue7Option28, false);
	}
	
	/**
	 * Adds a date to a sorted list of dates without duplication.
	 * @param date
	 * @return
	 */
	public ResultCode addSortedDate(Date date)
	{
		@SuppressWarnings("unchecked")
		List<Date> dates = (List<Date>)getList(Z7ConstantKeys.baseValue7Option23);
		if (dates != null)
		{
			boolean found = false;
			// The list is kept ascending. Scanning stops at the first equal date, which is dropped
			// as a duplicate, or at the first later date, which marks the insertion point.
			for (int i = 0; i < dates.size(); i++)
			{
				// A date that is null throws here.
				long diff =  dates.get(i).getTime() - date.getTime();
				if (diff == 0)
				{
					found = true;
					break;
				}
				else if (diff > 0)
				{
					// This inserts before the first later date; for example, adding 5 to [3, 7]
					// gives [3, 5, 7].
					dates.add(i, date);
					found = true;
					break;
				}
			}
			if (!found)
			{
				// Later than every date in the list: add it at the end
				dates.add(date);
			}			
		}
		else
		{
			dates = new ArrayList<Date>();
			put(Z7ConstantKeys.baseValue7Option23, dates);
			dates.add(date);
		}
		return ResultCode.SUCCESS;
	}
	
	/**
	 * Returns the total number of dates in this recurrening item.
	 * @return
	 */
	public int getDateCount()
	{
		@SuppressWarnings("unchecked")
		List<Date> dates = (List<Date>) getList(Z7ConstantKeys.baseValue7Option23);
		return(dates == null ? 0 : dates.size());
	}
	
	/**
	 * A convenience method to extract the requested index.
	 * @param index
	 * @return
	 */
	public Date getDate2(int index)
	{
		@SuppressWarnings("unchecked")
		List<Date> dates = (List<Date>) getList(Z7ConstantKeys.baseValue7Option23);
		return(dates == null ? null : dates.get(index));
	}
	
	/**
	 * A convenience method to determine whether any dates were added
	 * @return
	 */
	public boolean hasDates()
	{
		return containsKey(Z7ConstantKeys.baseValue7Option23);
	}
	
	
	/**
	 * Adds an exception date, a date that is excluded from the recurrence.
	 * @param date
	 * @return
	 */
	public ResultCode addExDate(Date date)
	{
		List<Date> exDates = getList(Z7ConstantKeys.baseValue7Option24);
		if (exDates == null)
		{
			exDates = new ArrayList<Date>();
			put(Z7ConstantKeys.baseValue7Option24, exDates);
			exDates.add(date);
		}
		else
		{
			// Unlike addSortedDate, this neither sorts nor removes duplicates.
			exDates.add(date);
		}
		return ResultCode.SUCCESS;
	}
	
	/**
	 * The total number of exception dates
	 * @return
	 */
	public int getExDateCount()
	{
		List<Date> exDates = getList(Z7ConstantKeys.baseValue7Option24);
		return(exDates == null ? 0:exDates.size());
	}
	
	/**
	 * Convenience method to extract the exd at location index.
	 * @param index
	 * @return
	 */
	public Date getExDate(int index)
	{
		List<Date> exDates = getList(Z7ConstantKeys.baseValue7Option24);
		return(exDates == null ? null:exDates.get(index));		
	}
	
	public boolean containsExDate(Date date)
	{
		// Matching is by exact millisecond value.
		long utc = date.getTime();
		// A missing exception date list makes the size call throw, so callers check hasExDates
		// first.
		ArrayList<Date> exDates = (ArrayList<Date>)getList(Z7ConstantKeys.baseValue7Option24);
		int size = exDates.size();
		for (int i = 0; i < size; i++)
		{
			if (utc == exDates.get(i).getTime())
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns true if one or more exd values have been added
	 * @return
	 */
	public boolean hasExDates()
	{
		return (containsKey(Z7ConstantKeys.baseValue7Option24));
	}
	/**
	 * Returns list of exception dates
	 * @return List of exdates
	 */
	public ArrayList<Date> getExDateList()
	{
		return (ArrayList)getList(Z7ConstantKeys.baseValue7Option24);
	}

	/**
	 * Set the recurrence rule of this entry.
	 * @param rule
	 * @return
	 */
	public ResultCode setRecurrence(SyncSettingsInfo rule)
	{
		put(Z7ConstantKeys.baseValue7Option25, rule);
		return ResultCode.SUCCESS;
	}
	
	/**
	 * The following is a convenience method to extract a recurrence rule
	 * @return
	 */
	public SyncSettingsInfo getRecurrence()
	{
		// A wrapper is always returned, even when no rule is set; use hasRecurrence to tell the
		// cases apart.
		return new SyncSettingsInfo(getIntMap(Z7ConstantKeys.baseValue7Option25));
	}
	
	/**
	 * returns true id a recurrence rule has been set.
	 * @return
	 */
	public boolean hasRecurrence()
	{
		return containsKey(Z7ConstantKeys.baseValue7Option25);
	}
	
	
	////// CHILD CALENDAR ENTRIES //////
	/**
	 * Remove all child entries from the list.
	 * 
	 * @return
	 */
	public ResultCode clearChildren() {
		List<IntArrayMap> childEvents = getList(Z7ConstantKeys.baseValue7Option26);
		if (childEvents == null) {
			childEvents = new ArrayList<IntArrayMap>();
			put(Z7ConstantKeys.baseValue7Option26, childEvents);
		} else {
			childEvents.clear();
		}
		return ResultCode.SUCCESS;
	}

	/**
	 * Add a child calendar Entry to the list. If there is no list yet, one is
	 * created automatically.
	 * 
	 * @param cEntry
	 * @return
	 */
	public ResultCode addChild(CalendarEntry cEntry) {
		List<IntArrayMap> childEvents = getList(Z7ConstantKeys.baseValue7Option26);
		if (childEvents == null) {
			childEvents = new ArrayList<IntArrayMap>();
			put(Z7ConstantKeys.baseValue7Option26, childEvents);
		}
		// The CalendarEntry is added as an element of a list typed as IntArrayMap; getChild reads
		// it back as a map.
		childEvents.add(cEntry);
		return ResultCode.SUCCESS;
	}
	
	public ResultCode acceptChild(CalendarEntry cEntry) {
		// Currently a no-op
		return ResultCode.SUCCESS;
	}
	

	/**
	 * A convenience method to extract child calendar Entry i
	 * 
	 * @param index
	 * @return
	 */
	public CalendarEntry getChild(int index) {
		List<IntArrayMap> childEvents = getList(Z7ConstantKeys.baseValue7Option26);
		IntArrayMap map = (childEvents == null ? null : childEvents.get(index));
		return map == null ? null : new CalendarEntry(map);
	}

	
	
	public int indexOfChild(Date createdDate) {
		long sought = createdDate.getTime();
		ArrayList<IntArrayMap> childEvents = (ArrayList<IntArrayMap>) getList(Z7ConstantKeys.baseValue7Option26);
		if (childEvents != null) {
			int size = childEvents.size();
			for (int i = 0; i < size; i++) {
				// Children are matched on their due date, despite the parameter name. A child with
				// no due date throws here.
				if (sought == (new CalendarEntry((IntArrayMap) childEvents.get(i))).getDueDate().getTime()) {
					return i;
				}
			}
			return -1;
		}
		else {
			return -1;
		}
	}

	public ArrayList<CalendarEntry> getChildList() {
		return (ArrayList) getList(Z7ConstantKeys.baseValue7Option26);
	}
	/**
	 * Meant to remove a recurring child identified by its due date. No lookup
	 * is done, so the index stays -1 and nothing is removed.
	 * 
	 * @param dueDate
	 *            for identifying CalendarEntry
	 * @return
	 */
	public ResultCode removeChild(Date dueDate) {
		ResultCode result = ResultCode.NOT_FOUND;
		List<IntArrayMap> list = getList(Z7ConstantKeys.baseValue7Option26);
		if (list != null) {
			CalendarEntry child = new CalendarEntry();
			child.setDueDate(dueDate);
			int index = -1;
			// index is never changed from -1, so this branch does not run and the result stays
			// NOT_FOUND.
			if (index >= 0) {
				list.remove(index);
				result = ResultCode.SUCCESS;
			}
		}
		return result;
	}

	/**
	 * Returns true if the map contains field baseValue7Option26.
	 * 
	 * @return true if the map contains this field.
	 */
	public boolean hasChildren() {
		return containsKey(Z7ConstantKeys.baseValue7Option26);
	}

	/**
	 * Remove any recurrence entries from this entry
	 */
	public void discardChildren()
	{
		// Unlike clearChildren, this removes the key itself, so hasChildren becomes false.
		remove(Z7ConstantKeys.baseValue7Option26);
	}
	/**
	 * Set the ACLs for this particular entry.
	 * @param access
	 * @return
	 */
	public ResultCode setAccess(Matrix access)
	{
		put(Z7ConstantKeys.baseValue7Option27, access);
		return ResultCode.SUCCESS;
	}
	
	/**
	 * Return the ACLs for this entry
	 * @return
	 */
	public Matrix getAccess()
	{
		return (Matrix) get2(Z7ConstantKeys.baseValue7Option27);
	}
	
	/**
	 * Returns true if access rules were added
	 * @return
	 */
	public boolean hasAccess()
	{
		return containsKey(Z7ConstantKeys.baseValue7Option27);
	}
	public boolean hasNote() {
		return containsKey(Z7ConstantKeys.baseValue7Option32);
	}
	
	public String getNote() {
		return getString(Z7ConstantKeys.baseValue7Option32);
	}
	////// DUE DATE //////
	 /**
	 * Set the due date for this entry.
	 */
	public ResultCode setDueDate(Date duedate)
	{
		put(Z7ConstantKeys.baseValue7Option22, duedate);
		return ResultCode.SUCCESS;
	}
	
	/**
	 * A convenience method to extract the duedate of this entry 
	 */
	public Date getDueDate()
	{
		return getDate(Z7ConstantKeys.baseValue7Option22); 
	}
	
	public boolean hasDueDate() {
		return containsKey(Z7ConstantKeys.baseValue7Option22);
	}

	/**
	 * The following merge method only works with other CalendarEntry objects
	 */
	public ResultCode mergeFrom(SyncItemData from)
	{
		
		ResultCode rc = ResultCode.SUCCESS;
		if (from != null)
		{
			// Any SyncItemData that is not a CalendarEntry throws ClassCastException here.
			CalendarEntry mme = (CalendarEntry)from;
			int total = mme.size();
			Object value = null;
			for (int i = 0; i < total; i++)
			{
				value = mme.valueAt(i);
				// Null values are skipped, so they never erase a field in this entry.
				if (value != null)
				{
					int opcode = mme.keyAt(i);
					if (opcode == Z7ConstantKeys.baseValue7Option26)
					{
						@SuppressWarnings("unchecked")
						List<CalendarEntry> children = (List<CalendarEntry>) value;
						int cmax = children.size();
						for (int j = 0; j < cmax; j++)
						{
							CalendarEntry child = children.get(j);
							if (child != null)
							{
								acceptChild(child);
							}
						}
					}
					else
					{
						// Other fields are copied into this map
						put(opcode, value);
					}
					
				}
				
			}
		}
		return rc;
	}
	
	/**
	 * Appends the properties of this entry.
	 * 
	 * @param sb
	 *            The buffer to update with string entries
	 */
	@Override
	public void appendTo(StringBuffer sb)
	{
		sb.append(LogFormatter.dumpPropertiesString(this));
	}	
}
