package com.pelvitec.Z7.logging;

/**
 * Events that the service sends to its registered callbacks; the value is the what-code of the
 * message and the "event-id" of its bundle. The values stay clear of the what-codes that the
 * service handler uses for its own work (41 to 99, 400 to 503).
 */
public enum CallbackType2 implements ValueSource, RequestCode {
  Z7_CALLBACK_ENGINE_INITIALIZED(100),
  Z7_CALLBACK_CONNECT_STATE_CHANGED(101),
  Z7_CALLBACK_SERVICE_STATE_CHANGED(102),
  Z7_CALLBACK_LOGIN_RESULT(103),
  Z7_CALLBACK_RELOGIN_REQUIRED(104),
  Z7_CALLBACK_IGNORE_CERT_REQUIRED(105),
  Z7_CALLBACK_ACCOUNT_ADDED(106),
  Z7_CALLBACK_ACCOUNT_REMOVED(107),
  Z7_CALLBACK_ACCOUNT_STATUS_DETAILS_CHANGED(108),
  Z7_CALLBACK_ADD_ACCOUNT_EXTERNALLY(109),
  Z7_CALLBACK_PROVISIONING_CONNECTORS(110),
  Z7_CALLBACK_PROVISIONING_SUCCESS(111),
  Z7_CALLBACK_PROVISIONING_FAILED(112),
  Z7_CALLBACK_PROVISIONING_CERTIFICATE_REQUIRED(113),
  Z7_CALLBACK_PROVISIONING_VALIDATION_REQUIRED(114),
  Z7_CALLBACK_PROVISIONING_VALIDATION_COMPLETED(115),
  Z7_CALLBACK_UPGRADE_AVAILABLE(116),
  Z7_CALLBACK_LOG_LEVEL_CHANGED(117),
  Z7_CALLBACK_TASK_COMPLETED(118),
  Z7_CALLBACK_CONTENT_UPDATE_COMPLETED(119),
  Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE(120),
  Z7_CALLBACK_UPDATE_SYNC_ADAPTER_SETTINGS(121),
  Z7_CALLBACK_ATTACHMENT_DOWNLOAD_PROGRESS(122),
  Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FINISHED(123),
  Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FAILED(124),
  Z7_CALLBACK_ATTACHMENT_DOWNLOAD_CANCELLED(125),
  Z7_CALLBACK_SET_DEVICE_ADMIN(126),
  Z7_CALLBACK_ENTER_DEVICE_PASSWORD(127),
  Z7_NOTIFY_ACCOUNT_STATUS_CHANGED(128),
  Z7_NOTIFY_ENDPOINT_STATUS_CHANGED(129);

  private final int value;

  CallbackType2(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public int getCode() {
    return value;
  }

  public int getId() {
    return value;
  }

  /** The event with this value, or null for a value that is not one of these events. */
  public static CallbackType2 fromId(int id) {
    CallbackType2[] all = values();
    for (int i = 0; i < all.length; i++) {
      if (all[i].value == id) {
        return all[i];
      }
    }
    return null;
  }

  public static CallbackType2 fromCode(int code) {
    return fromId(code);
  }
}
