/*
 * Keeps an email's read, favorite and importance flags as properties. The is- methods return a
 * flag's value, while the get...Flag methods report only whether that flag was ever set.
 */
package com.pelvitec.eas.model;

public class EmailFlags extends PropertyItem {
	public EmailFlags() { }
	public EmailFlags(String tag) { super(tag); }

	public boolean isRead()
	{
		return getBoolProperty("emailReadFlag", false);
	}

	/**
	 * Returns true even when the stored read value is false, because it tests for presence, not
	 * value.
	 */
	public boolean getReadFlag()
	{
		return hasProperty("emailReadFlag");
	}

	public void setRead(Boolean read)
	{
		setProperty("emailReadFlag", read);
	}

	public boolean getFavoriteFlag()
	{
		return hasProperty("emailFavoriteFlag");
	}

	public boolean isFavorite()
	{
		return getBoolProperty("emailFavoriteFlag", false);
	}

	public void setFavorite(Boolean favorite)
	{
		setProperty("emailFavoriteFlag", favorite);
	}
	
	public int getImportance()
	{
		// Passes 1 as the fallback when no importance has been stored.
		return getIntProperty("emailImportanceFlag", 1);
	}
	
	public void setImportance(int importance)
	{
		setProperty("emailImportanceFlag", Integer.valueOf(importance));
	}
	
}
