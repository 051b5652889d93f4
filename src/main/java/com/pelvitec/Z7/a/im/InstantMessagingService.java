package com.pelvitec.Z7.a.im;

import com.pelvitec.Z7.logging.RosterAction;
import com.pelvitec.Z7.service2.ResultCallback;

/**
 * Asynchronous interface providing Instant Messaging related functionality.
 */
public interface InstantMessagingService {
    /**
     * Sets the user online or offline status.
     * 
     * @param online
     *            Online status boolean.
     */
    void setOnline(boolean online, ResultCallback callback);

    /**
     * Sends a message to the specified recipient.
     * 
     * @param recipient
     *            The recipient of the message.
     * @param action
     *            The roster action to send.
     */
    void sendMessage(String recipient, RosterAction action, ResultCallback callback);

    /**
     * Gets the user's current presence status.
     * 
     * @param callback
     *            Callback result
     */
    void getPresence(ResultCallback callback);

    /**
     * Publishes a status & statusMessage to use for presence.
     * 
     * @param presenceInfo
     *            Presence information
     * @param callback
     *            Callback result
     */
    void publishPresence(PresenceInfo presenceInfo, ResultCallback callback);

    /**
     * Sets whether or not a contact will be able see you as online.
     * 
     * @param name
     *            The contact name.
     * @param visible
     *            The visible flag.
     */
    void setContactVisible(String name, boolean visible);
}
