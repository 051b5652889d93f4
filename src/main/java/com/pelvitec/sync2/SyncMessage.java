package com.pelvitec.sync2;

import com.pelvitec.collection.ResultCode;
import java.io.InputStream;

/**
 * Abstract base for all message types.  Messages can be parsed from streams
 * and compared with other messages.
 */
public abstract class SyncMessage
{
// Methods

  /**
   * Determines whether this message matches another message.
   *
   * @param msg Message to match against
   * @return Whether this message matches to another.
   */
  public abstract boolean matches( SyncMessage msg );

  /**
   * Get the message type.
   *
   * @return The message type.
   */
  public abstract short getMessageType();


  /**
   * Gets a text descriptor of this message.
   */
  public abstract String getDescription();

  /**
   * Parse a message from a data input stream.
   *
   * @param stream Input stream to use for reading data from
   * @return The outcome of the parse operation
   */
  public abstract ResultCode parse( InputStream stream );
}
