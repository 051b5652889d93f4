/*
 * Holds one meeting attendee's email, name, type, status and relationship in the inherited
 * property store, each under its own lowercase key; each getter reads back whatever the matching
 * setter last stored.
 */
package com.pelvitec.calendar;

import com.pelvitec.eas.model.PropertyItem;

public class Attendee extends PropertyItem
{
	public Attendee()
	{
	}

	public String getEmail()
	{
		return getStringProperty("email");
	}

	public void setEmail(String email)
	{
        setProperty("email", email);
	}
	
	public String getName()
	{
		return getStringProperty("name");
	}

	public void setName(String name)
	{
        setProperty("name", name);
	}

	public Integer getType()
	{
		return getIntegerProperty("type");
	}

	public void setType(Integer type)
	{
        setProperty("type", type);
	}

	public Relationship getRelationship()
	{
		// The cast throws ClassCastException if something other than a Relationship was stored
		// under this key.
		return (Relationship)getProperty("relationship");
	}

	public void setRelationship(Relationship relationship)
	{
        setProperty("relationship", relationship);
	}
	
	public void setStatus(Integer status)
	{
        setProperty("status", status);
	}
	
	public Integer getStatus()
	{
		return getIntegerProperty("status");
	}
}
