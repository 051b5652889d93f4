package com.pelvitec.Z7.logging;

/**
 * The service event that the all-chats screen follows, with the value of the CallbackType2 event
 * of the same name.
 */
public enum CallbackEvent implements ValueSource {
  Z7_CALLBACK_CONNECT_STATE_CHANGED(CallbackType2.Z7_CALLBACK_CONNECT_STATE_CHANGED.getValue());

  private final int value;

  CallbackEvent(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /** The event with this value, or null for a value that is not one of these events. */
  public static CallbackEvent fromId(int id) {
    CallbackEvent[] all = values();
    for (int i = 0; i < all.length; i++) {
      if (all[i].value == id) {
        return all[i];
      }
    }
    return null;
  }
}
