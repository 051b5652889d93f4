/*
 * Maps calendar attendees to and from the SyncRangeInfo records that carry them in the sync layer,
 * reusing generic fields: name stays name, the email address goes to type, the attendee role to
 * offset and the response status to limit. The status-to-limit table and the limit-to-status table
 * below reverse each other for the four values they share.
 */
package com.pelvitec.Z7.service.eas.convert;

import com.pelvitec.calendar.Attendee;
import com.pelvitec.calendar.Relationship;
import com.pelvitec.sync2.SyncRangeInfo;

public class AttendeeConverter {
  public static void convertAttendeeToContact(Attendee src, SyncRangeInfo dst) {
    dst.setName(src.getName());
    dst.setType(src.getEmail());
    // Relationship to type
    if (src.getRelationship() == Relationship.RELATIONSHIP_ORGANIZER) {
      dst.setOffset(Integer.valueOf(0));
    } else {
      // Type corresponds directly
      Integer type = src.getType();
      // Only types 1, 2 and 3 are copied; a null or any other type leaves the destination offset
      // as it was.
      if (type != null) {
        switch (type) {
        case 1:
          dst.setOffset(Integer.valueOf(1));
          break;
        case 2:
          dst.setOffset(Integer.valueOf(2));
          break;
        case 3:
          dst.setOffset(Integer.valueOf(3));
          break;
        }
      }
    }
    // Status to limit
    Integer status = src.getStatus();
    // Unlisted or null statuses leave limit untouched; status 5 becomes limit 0, which the
    // incoming table has no case for.
    if (status != null) {
      switch (status) {
      case 3:
        dst.setLimit(Integer.valueOf(1));
        break;
      case 2:
        dst.setLimit(Integer.valueOf(3));
        break;
      case 0:
        dst.setLimit(Integer.valueOf(4));
        break;
      case 4:
        dst.setLimit(Integer.valueOf(2));
        break;
      case 5:
        dst.setLimit(Integer.valueOf(0));
      }
    }
  }

  public static void convertContactToAttendee(SyncRangeInfo src, Attendee dst) {
    dst.setName(src.getName());
    dst.setEmail(src.getType());
    // Only values 1 and 2 set the attendee type; anything else leaves it unset.
    switch (src.getLength()) { 
    case 1:
      dst.setType(Integer.valueOf(1));
      break;
    case 2:
      dst.setType(Integer.valueOf(2));
      break;
    }
    // Limit to status
    switch (src.getLimit()) {
    // Reverses the outgoing table, e.g. limit 1 gives status 3; limit 0 or any unlisted value sets
    // no status.
    case 1:
      dst.setStatus(Integer.valueOf(3));
      break;
    case 3:
      dst.setStatus(Integer.valueOf(2));
      break;
    case 4:
      dst.setStatus(Integer.valueOf(0));
      break;
    case 2:
      dst.setStatus(Integer.valueOf(4));
      break;
    }
  }
}
