package com.pelvitec.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.util.ErrorCode;

import org.junit.Test;

public class ResultCodeTest {

  @Test
  public void successesAndErrorsAreToldApart() {
    for (ResultCode ok : new ResultCode[] { ResultCode.SUCCESS, ResultCode.OK, ResultCode.NONE, ResultCode.PENDING, ResultCode.CONTINUE }) {
      assertTrue(ok + " succeeds", ResultCode.isSuccess(ok) && ResultCode.isOk(ok) && ResultCode.isContinue(ok));
      assertFalse(ok + " is no error", ResultCode.isError(ok) || ResultCode.isFailure(ok) || ResultCode.isFinal(ok));
    }
    for (ResultCode bad : new ResultCode[] { ResultCode.FAILED, ResultCode.NOT_FOUND, ResultCode.TIMEOUT, ResultCode.UNCHANGED, ResultCode.FLAG_1 }) {
      assertTrue(bad + " is an error", ResultCode.isError(bad) && ResultCode.isFailure(bad) && ResultCode.failed(bad));
      assertFalse(bad + " does not succeed", ResultCode.isSuccess(bad) || ResultCode.succeeded(bad));
    }
    assertFalse(ResultCode.isSuccess(null) || ResultCode.isError(null));
    // A code handed to the UI as an int means the same when it comes back.
    ResultCode back = new ResultCode(ResultCode.TIMEOUT.getCode());
    assertEquals(ResultCode.TIMEOUT, back);
    assertTrue(ResultCode.isError(back));
  }

  @Test
  public void nackCarriesItsReason() {
    ResultCode nack = ResultCode.fromByte((byte) 28);
    assertTrue(ResultCode.isNack(nack) && ResultCode.isTransportError(nack) && ResultCode.isError(nack));
    assertEquals(28, ResultCode.getTransportCode(nack));
    // The server's "unsupported command" answer that turns on the fallback configuration.
    assertEquals(0x1C, ResultCode.getErrorCode(nack));
    assertEquals(ResultCode.NACK.getCode(), nack.getCode() & ResultCode.NACK.getCode());
    assertEquals(255, ResultCode.getTransportCode(ResultCode.fromByte((byte) -1)));
    // Local errors are no NACK, and their numbers never pass for a NACK reason.
    assertFalse(ResultCode.isNack(ResultCode.READ_FAILED));
    assertTrue(ResultCode.getErrorCode(ResultCode.READ_FAILED) > 0xFF);
  }

  @Test
  public void onlyPassingErrorsAreRetried() {
    assertTrue(ResultCode.isRetryable(ResultCode.fromByte((byte) 20)));
    assertTrue(ResultCode.isTemporaryError(ResultCode.TIMEOUT));
    assertFalse(ResultCode.isRetryable(ResultCode.NOT_FOUND));
    assertFalse(ResultCode.isTemporaryError(ResultCode.SUCCESS));
    assertTrue(ResultCode.isError(ResultCode.DEFERRED) && ResultCode.isDeferred(ResultCode.DEFERRED));
    assertFalse(ResultCode.isDeferred(ResultCode.FAILED));
  }

  @Test
  public void errorKindsKeepTheirNumbers() {
    // The relay sends the kind as its number; reading it back gives the same kind.
    assertSame(ErrorCodes.AUTH_FAILED, ErrorCodes.fromCode(ErrorCodes.AUTH_FAILED.hashCode()));
    assertEquals(4711, ErrorCodes.fromCode(4711).hashCode());
    // The screens test the number that the service sends for an expired subscription.
    assertEquals(ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED.getCode(), ErrorCodes.SUBSCRIPTION_EXPIRED.hashCode());
    assertEquals(ErrorCode.Z7_ERR_NO_AVAILABLE_CONNECTORS.getCode(), ErrorCodes.NO_CONNECTORS.hashCode());
    Address error = new Address(ErrorCodes.DELIVERY_FAILED, ResultCode.fromByte((byte) 26));
    assertSame(ErrorCodes.DELIVERY_FAILED, error.getCode());
    assertTrue(ResultCode.isNack(error.getResult()));
  }
}
