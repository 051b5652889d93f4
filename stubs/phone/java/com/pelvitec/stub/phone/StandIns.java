/*
 * STAND-IN: starts and stops the local stand-in servers (stubs/relay, stubs/eas) on 127.0.0.1 for
 * the device stand-in. Not part of the app. The app's settings point at these ports.
 */
package com.pelvitec.stub.phone;

import com.pelvitec.stub.eas.EasServer;
import com.pelvitec.stub.relay.RelayStandIn;
import java.io.File;
import java.io.IOException;

final class StandIns
{
  private static RelayStandIn relay;
  private static EasServer eas;

  private StandIns()
  {
  }

  static void start() throws IOException
  {
    relay = RelayStandIn.start(7777, 7778, new File("stubs/relay/data"));
    eas = new EasServer(new File("stubs/eas/data"));
    eas.start(EasServer.PORT);
    System.out.println("stand-ins: relay 127.0.0.1:7777 (http 7778), ActiveSync http://127.0.0.1:" + EasServer.PORT);
  }

  static void stop() throws IOException
  {
    relay.close();
    eas.stop();
  }
}
