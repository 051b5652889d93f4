/*
 * STAND-IN: starts and stops the local stand-in servers (stubs/relay, stubs/eas) on 127.0.0.1 for
 * the device stand-in. Not part of the app. The app's settings point at these ports.
 */
package com.pelvitec.stub.phone;

import com.pelvitec.Z7.logging.Prefs;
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

  /**
   * Starts both on their fixed ports, or for a test on free ones, with the app's settings pointed
   * at them; returns the ActiveSync URL that a user types at set-up.
   */
  static String start(boolean freePorts) throws IOException
  {
    relay = RelayStandIn.start(freePorts ? 0 : 7777, freePorts ? 0 : 7778, new File("stubs/relay/data"));
    eas = new EasServer(new File("stubs/eas/data"));
    int easPort = eas.start(freePorts ? 0 : EasServer.PORT);
    if (freePorts)
    {
      Prefs.getInstance().edit().putInt("relay_port", relay.getPort())
          .putString("validation_url", relay.getHttpUrl() + "/msisdn/validate?address=")
          .putString("gsd_address", relay.getHttpUrl() + "/gsd").commit();
    }
    System.out.println("stand-ins: relay 127.0.0.1:" + relay.getPort() + " (" + relay.getHttpUrl() + "), ActiveSync http://127.0.0.1:" + easPort);
    return "http://127.0.0.1:" + easPort;
  }

  static RelayStandIn relay()
  {
    return relay;
  }

  static EasServer eas()
  {
    return eas;
  }

  static void stop() throws IOException
  {
    relay.close();
    eas.stop();
  }
}
