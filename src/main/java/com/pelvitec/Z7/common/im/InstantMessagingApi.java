/*
 * Binder interface for an instant messaging service. InstantMessagingApiStub is the receiving side
 * and InstantMessagingApiProxy the calling side, so every method can throw RemoteException when
 * the call crosses processes. Changing a signature means changing the proxy's writes and the
 * stub's reads to match, and a new method needs its own transaction code.
 */
package com.pelvitec.Z7.common.im;

import android.os.IInterface;
import android.os.RemoteException;

public interface InstantMessagingApi extends IInterface {
	int getState(int accountId) throws RemoteException;

	void closeChat(int chatId) throws RemoteException;

	/**
	 * May return null; the proxy and stub send a marker int ahead of the object to carry that
	 * case.
	 */
	Z7ImPresence getPresence(int accountId) throws RemoteException;

	int getUnreadCount(int chatId) throws RemoteException;

	void updateContact(int accountId, String replyId, String screenName)
			throws RemoteException;

	void setPresenceType(int accountId, int presenceType)
			throws RemoteException;

	void addContact(int accountId, String replyId, String screenName)
			throws RemoteException;

	int sendMessage(int accountId, int chatId, String text,
                    boolean deliveryReport) throws RemoteException;

	void joinChat(int accountId, boolean enter, boolean rejoin,
                  String nickname, boolean closeOthers) throws RemoteException;

	void setStatusMessage(int accountId, String message) throws RemoteException;

	void setBusy(boolean busy) throws RemoteException;

	void setMuted(int accountId, String replyId, boolean mute)
			throws RemoteException;

	void setNotify(int chatId, String replyId, boolean notify)
			throws RemoteException;

	boolean isBlocked(int chatId, String replyId) throws RemoteException;

	void sendFile(int accountId, String replyId, byte[] body)
			throws RemoteException;
}
