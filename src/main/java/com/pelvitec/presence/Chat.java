/*
 * Typed view over an IntArrayMap for one chat message: alias, subject, time stamp, sequence, body
 * and footer, each under its own ResultCodes key. getSequence returns 0 when absent. hasStamp and
 * hasSubject test whether the key exists rather than checking the value.
 */
package com.pelvitec.presence;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;

import java.util.Date;

public class Chat extends IntArrayMap {
	
	public Chat() {
		
	}

	public Chat(IntArrayMap z) {
		super(z);
	}

	public String getAlias() {
		return getString(ResultCodes.ALIAS);
	}
	
	public String getSubject() {
		return getString(ResultCodes.SUBJECT);
	}
	
	public boolean hasSubject() {
		return containsKey(ResultCodes.SUBJECT);
	}

	public Date getStamp() {
		// Cast from get2, so a non-Date value under DATE fails with a ClassCastException.
		return (Date) get2(ResultCodes.DATE);
	}

	public void setStamp(Date stamp) {
		put(ResultCodes.DATE, stamp);
	}

	public boolean hasStamp() {
		return containsKey(ResultCodes.DATE);
	}

	public int getSequence() {
		return getInt(ResultCodes.SEQUENCE, 0);
	}

	public void setSequence(int sequence) {
		put(ResultCodes.SEQUENCE, new Integer(sequence));
	}
	
	public String getBody() {
		return getString(ResultCodes.BODY);
	}
	
	public void setBody(String body) {
		put(ResultCodes.BODY, body);
	}
	
	public String getFooter() {
		return getString(ResultCodes.FOOTER);
	}
	
	public boolean hasFooter() {
		return containsKey(ResultCodes.FOOTER);
	}

}
