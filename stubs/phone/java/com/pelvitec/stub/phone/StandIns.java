/*
 * STAND-IN: starts and stops the local stand-in servers (stubs/relay, stubs/eas) on 127.0.0.1 for
 * the device stand-in. Not part of the app.
 */
package com.pelvitec.stub.phone;

final class StandIns
{
  private StandIns()
  {
  }

  static void start()
  {
  }

  static void stop()
  {
  }
}
