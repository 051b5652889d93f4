package com.pelvitec.Z7.util;

/**
 * Error numbers that the screens test for; each is the N of the err_N_title / err_N_text strings
 * and shares its number with the collection.ErrorCodes kind of the same meaning.
 */
public enum ErrorCode
{
  Z7_ERR_SEND_TIMEDOUT(106),
  Z7_ERR_NO_AVAILABLE_CONNECTORS(1000),
  Z7_ERR_NO_ISP_MATCH(1001),
  Z7_ERR_URL_INVALID(1002),
  Z7_ERR_API_USER_NOT_FOUND(2100),
  Z7_ERR_API_SUBSCRIPTION_NOT_FOUND(2101),
  Z7_ERR_API_MSISDN_AUTHENTICATION_FAILED(2102),
  Z7_ERR_SUBSCRIPTION_EXPIRED(3000),
  Z7_ERR_SERVICE_SUBSCRIPTION_REQUIRED(3001),
  Z7_ERR_SUBSCRIPTION_LIMIT_EXCEEDED(3002),
  Z7_ERR_SUBSCRIPTION_TRIALS_NOT_ACCEPTED(3003);

  private final int code;

  ErrorCode(int code)
  {
    this.code = code;
  }

  public int getCode()
  {
    return code;
  }
}
