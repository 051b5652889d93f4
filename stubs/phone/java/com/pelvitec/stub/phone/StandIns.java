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

  private static com.pelvitec.stub.eas.EasServer eas;

  static void start()
  {
    try
    {
      eas = new com.pelvitec.stub.eas.EasServer(new java.io.File("stubs/eas/data"));
      eas.start(com.pelvitec.stub.eas.EasServer.PORT);
    }
    catch (java.io.IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  static void stop()
  {
    if (eas != null)
    {
      eas.stop();
    }
  }
}
