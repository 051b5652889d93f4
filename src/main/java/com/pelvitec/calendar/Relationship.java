/*
 * Role values that Attendee stores under its "relationship" key.
 */
package com.pelvitec.calendar;

// 0 = None, 1 = Attendee, 2 = Organizer
public enum Relationship
{
	RELATIONSHIP_NONE,
	RELATIONSHIP_ATTENDEE,
	RELATIONSHIP_ORGANIZER
}
