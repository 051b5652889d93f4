/*
 * Typed accessors over a SyncItemData map for profile fields, plus a second set for feed items
 * stored in the same map. Getters read through getString, getDate, getList and getInt. Setters
 * store values under the matching ResultCodes keys, so each getter and setter pair must use the
 * same key.
 */
package com.pelvitec.model;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.sync2.SyncItemData;

import java.util.Date;
import java.util.List;

public class Profile extends SyncItemData {
	
	public Profile() { }
	
	public Profile(IntArrayMap map) {
		super(map);
	}
	
	public String getNickname() {
		return getString(ResultCodes.NICKNAME);
	}
	
	public void setNickname(String nickname) {
		// Each setter overwrites any earlier value under its key.
		put(ResultCodes.NICKNAME, nickname);
	}
	
	public String getEmail() {
		return getString(ResultCodes.EMAIL);
	}
	
	public void setEmail(String email) {
		put(ResultCodes.EMAIL, email);
	}
	
	public String getPhone() {
		return getString(ResultCodes.PHONE);
	}
	
	public void setPhone(String phone) {
		put(ResultCodes.PHONE, phone);
	}
	
	public Date getBirthday() {
		return getDate(ResultCodes.BIRTHDAY);
	}
	
	public void setBirthday(Date birthday) {
		put(ResultCodes.BIRTHDAY, birthday);
	}
	
	public List getTags() {
		return getList(ResultCodes.TAGS);
	}
	
	public void setTags(List tags) {
		put(ResultCodes.TAGS, tags);
	}
	
	public String getNote() {
		return getString(ResultCodes.NOTE);
	}
	
	public void setNote(String note) {
		put(ResultCodes.NOTE, note);
	}
	
	public void setVerified(boolean verified) {
		// Stored as a boxed Boolean, and no getter for VERIFIED is defined in this class.
		put(ResultCodes.VERIFIED, new Boolean(verified));
	}
	
	public int getLevel() {
		// Returns -1 when no level is stored, so 0 counts as a real level.
		return getInt(ResultCodes.LEVEL, -1);
	}
	
	public void setLevel(int level) {
		put(ResultCodes.LEVEL, new Integer(level));
	}

	// Feed item fields; its channel, date and link are its level, birthday and email.

	public String getTitle() {
		return getString(ResultCodes.FEED_TITLE);
	}
	
	public void setTitle(String title) {
		put(ResultCodes.FEED_TITLE, title);
	}

	public String getDescription() {
		return getString(ResultCodes.FEED_DESCRIPTION);
	}
	
	public void setDescription(String description) {
		put(ResultCodes.FEED_DESCRIPTION, description);
	}

	public String getImageUrl() {
		return getString(ResultCodes.FEED_IMAGE_URL);
	}
	
	public void setImageUrl(String imageUrl) {
		put(ResultCodes.FEED_IMAGE_URL, imageUrl);
	}

	public List getCategories() {
		return getList(ResultCodes.FEED_CATEGORIES);
	}
	
	public void setCategories(List categories) {
		put(ResultCodes.FEED_CATEGORIES, categories);
	}

	public void setUnread(boolean unread) {
		// Stored as a Boolean object, and no matching getter is defined in this class.
		put(ResultCodes.FEED_IS_UNREAD, Boolean.valueOf(unread));
	}
	
}
