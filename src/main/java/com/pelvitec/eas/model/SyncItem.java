/*
 * A plain holder for one synced message's metadata and an optional content stream. Its fields are
 * public, so setters and direct assignment reach the same state. uid, folder, flags and timestamp
 * have no setter, and toString prints every field except the stream.
 */
package com.pelvitec.eas.model;

import java.io.InputStream;
import java.util.UUID;

public class SyncItem
{
	public int flags;
	public String folder;
	public String uid;
	public String subject;
	public String date;
	public String sender;
	public String title;
	public long size;
	public long timestamp;

	private InputStream stream;

	public InputStream getStream()
	{
		return stream;
	}

	public void setStream(InputStream stream)
	{
		this.stream = stream;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public void setSize(long size)
	{
		this.size = size;
	}
	
	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public void setSender(String sender)
	{
		this.sender = sender;
	}
	
	public void setDate(String date)
	{
		this.date = date;
	}
	@Override
	public String toString()
	{
		return "[" + subject + ", " + date + ", " + size + ", " + uid + ", " + folder + ", " + timestamp + ", " + sender + ", " + title + ", " + flags + ", ]";
	}

	/**
	 * Replaces any existing uid with a new random UUID string, so each call gives a different id.
	 */
	public void generateUid()
	{
		uid = UUID.randomUUID().toString();
	}
}
