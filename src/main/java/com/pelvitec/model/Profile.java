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
		put(ResultCodes.VERIFIED, new Boolean(verified));
	}
	
	public int getLevel() {
		return getInt(ResultCodes.LEVEL, -1);
	}
	
	public void setLevel(int level) {
		put(ResultCodes.LEVEL, new Integer(level));
	}

	// A feed item is a Profile too (FeedDataStore files it under its channel with setLevel and
	// dates it by getBirthday); these are the names the feed store uses for the same fields.

	public String getTitle() {
		return getNickname();
	}
	
	public void setTitle(String title) {
		setNickname(title);
	}

	public String getLink() {
		return getEmail();
	}
	
	public void setLink(String link) {
		setEmail(link);
	}

	public String getDescription() {
		return getPhone();
	}
	
	public void setDescription(String description) {
		setPhone(description);
	}

	public String getImageUrl() {
		return getNote();
	}
	
	public void setImageUrl(String imageUrl) {
		setNote(imageUrl);
	}

	public List getCategories() {
		return getTags();
	}
	
	public void setCategories(List categories) {
		setTags(categories);
	}

	public Date getPubDate() {
		return getBirthday();
	}
	
	public void setPubDate(Date pubDate) {
		setBirthday(pubDate);
	}

	public int getChannelId() {
		return getLevel();
	}
	
	public void setChannelId(int channelId) {
		setLevel(channelId);
	}

	public void setUnread(boolean unread) {
		setVerified(unread);
	}
	
}
