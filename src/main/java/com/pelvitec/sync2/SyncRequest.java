package com.pelvitec.sync2;

/**
 * General class for sending requests.
 */
public abstract class SyncRequest extends SyncMessage
{
  /**
   * Get the message type.
   *
   * @return The message type of a request.
   */
  @Override
  public short getMessageType() {
    // Every request reports message type 1, whatever the subclass.
    return 1;
  }

  /**
   * Is this request ready (complete)?
   *
   * @return Returns true if the request is ready to be sent.
   */
  public abstract boolean isReady();
}
