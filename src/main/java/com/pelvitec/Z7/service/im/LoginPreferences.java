/*
 * Holds IM login settings as IntArrayMap entries under ResultCodes keys: auto-login, save-password
 * and password, each with a getter, a setter and a has check.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.Z7.util.LogFormatter;

/**
 * Wrapper class for specific login properties used by IM service.
 */
class LoginPreferences extends IntArrayMap {
	public LoginPreferences() {
		super();
	}

	/**
	 * Starts with the entries of src, through the IntArrayMap copy constructor.
	 */
	public LoginPreferences(IntArrayMap src) {
		super(src);
	}

	/**
	 * Returns false when the key is unset; use hasAutoLogin to tell an unset value from a stored
	 * false.
	 */
	boolean getAutoLogin() {
		return getBoolean(ResultCodes.AUTO_LOGIN_KEY, false);
	}

	void setAutoLogin(boolean autoLogin) {
		put(ResultCodes.AUTO_LOGIN_KEY, autoLogin);
	}

	boolean hasAutoLogin() {
		return containsKey(ResultCodes.AUTO_LOGIN_KEY);
	}

	/**
	 * Returns false when the key is unset; hasSavePassword tells the two cases apart.
	 */
	boolean getSavePassword() {
		return getBoolean(ResultCodes.SAVE_PASSWORD_KEY, false);
	}

	void setSavePassword(boolean savePassword) {
		put(ResultCodes.SAVE_PASSWORD_KEY, savePassword);
	}

	boolean hasSavePassword() {
		return containsKey(ResultCodes.SAVE_PASSWORD_KEY);
	}

	String getPassword() {
		return getString(ResultCodes.PASSWORD_KEY);
	}

	void setPassword(String password) {
		put(ResultCodes.PASSWORD_KEY, password);
	}

	boolean hasPassword() {
		return containsKey(ResultCodes.PASSWORD_KEY);
	}

	/**
	 * Delegates formatting of the whole map to LogFormatter.dumpProperties.
	 */
	@Override
	public String toString() {
		return LogFormatter.dumpProperties(this);
	}
}
