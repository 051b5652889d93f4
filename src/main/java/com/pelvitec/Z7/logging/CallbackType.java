package com.pelvitec.Z7.logging;

/**
 * Events of the IM service, and the account events that IM screens and the relay client post
 * under this type; the latter carry the values of the CallbackType2 events of the same name.
 */
public enum CallbackType implements ValueSource, RequestCode {
  IM_CALLBACK_INCOMING_MESSAGE(150),
  IM_CALLBACK_SEND_MESSAGE_ERROR(151),
  IM_CALLBACK_ROSTER_UPDATED(152),
  IM_CALLBACK_CONTACT_ADDED(153),
  IM_CALLBACK_CONTACT_CHANGED(154),
  IM_CALLBACK_CONTACT_REMOVED(155),
  IM_CALLBACK_CONTACT_PRESENCE_UPDATED(156),
  IM_CALLBACK_CONTACT_JOINED(157),
  IM_CALLBACK_CONTACT_LEFT(158),
  Z7_CALLBACK_CONNECT_STATE_CHANGED(CallbackType2.Z7_CALLBACK_CONNECT_STATE_CHANGED.getValue()),
  Z7_CALLBACK_LOGIN_RESULT(CallbackType2.Z7_CALLBACK_LOGIN_RESULT.getValue()),
  Z7_CALLBACK_RELOGIN_REQUIRED(CallbackType2.Z7_CALLBACK_RELOGIN_REQUIRED.getValue()),
  Z7_CALLBACK_IGNORE_CERT_REQUIRED(CallbackType2.Z7_CALLBACK_IGNORE_CERT_REQUIRED.getValue()),
  Z7_CALLBACK_PROVISIONING_FAILED(CallbackType2.Z7_CALLBACK_PROVISIONING_FAILED.getValue()),
  Z7_CALLBACK_PROVISIONING_VALIDATION_REQUIRED(
      CallbackType2.Z7_CALLBACK_PROVISIONING_VALIDATION_REQUIRED.getValue()),
  Z7_CALLBACK_LOG_LEVEL_CHANGED(CallbackType2.Z7_CALLBACK_LOG_LEVEL_CHANGED.getValue());

  private final int value;

  CallbackType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public int getCode() {
    return value;
  }

  /** The event with this value, or null for a value that is not one of these events. */
  public static CallbackType fromId(int id) {
    CallbackType[] all = values();
    for (int i = 0; i < all.length; i++) {
      if (all[i].value == id) {
        return all[i];
      }
    }
    return null;
  }
}
