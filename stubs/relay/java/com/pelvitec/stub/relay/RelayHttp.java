/*
 * STAND-IN: the relay stand-in's HTTP side on 127.0.0.1: number validation (/msisdn/validate),
 * service discovery (/gsd, naming this relay), /ping?descriptor=D&key=K&text=T, /untrusted?account=A, and a plain page
 * for any other address (subscription pages grant nothing). Not part of the app.
 */
package com.pelvitec.stub.relay;

import com.pelvitec.provisioning.TransportAddress;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class RelayHttp
{
  private final HttpServer server;

  RelayHttp(final RelayStandIn relay, int port) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/msisdn/validate", exchange -> {
      // The network names the caller in header "msisdn"; lacking it, the stand-in plays the network:
      // the token after "address=" is Base64 of a byte and the client's 8-byte relay address XOR-ed
      // with it, the number the one it registered. Number first: the client takes the first digits.
      String msisdn = exchange.getRequestHeaders().getFirst("msisdn");
      if (msisdn == null)
      {
        msisdn = number(relay, exchange.getRequestURI().getRawQuery());
      }
      String digits = msisdn == null ? "" : msisdn.replaceAll("[^0-9]", "");
      reply(exchange, digits.length() == 0 ? "ErrorCode:2099\nFailure" : digits + "\nErrorCode:0\n");
    });
    server.createContext("/gsd", exchange -> reply(exchange,
        "<gsd><gsd-response><relayHost>127.0.0.1</relayHost><relayPort>" + relay.getPort()
            + "</relayPort></gsd-response></gsd>"));
    server.createContext("/ping", exchange -> {
      Map<String, String> q = new HashMap<String, String>();
      String query = exchange.getRequestURI().getRawQuery();
      for (String pair : query == null ? new String[0] : query.split("&"))
      {
        int eq = pair.indexOf('=');
        if (eq > 0)
        {
          q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
      }
      boolean pushed = relay.ping(q.get("descriptor"), q.get("key"), q.get("text"));
      reply(exchange, pushed ? "pushed" : "not registered");
    });
    server.createContext("/untrusted", exchange -> reply(exchange, relay.untrustCertificate(
        URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()).replace("account=", ""), "UTF-8")) ? "reported" : "not logged in"));
    server.createContext("/", exchange -> reply(exchange, "<html><body><p>Relay stand-in page "
        + exchange.getRequestURI().getPath() + ": nothing to offer here.</p></body></html>"));
    server.start();
  }

  int getPort()
  {
    return server.getAddress().getPort();
  }

  private static String number(RelayStandIn relay, String query) throws IOException
  {
    int at = query == null ? -1 : query.indexOf("address=");
    byte[] token;
    try
    {
      token = at < 0 ? new byte[0] : Base64.getDecoder().decode(URLDecoder.decode(query.substring(at + 8), "UTF-8"));
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
    if (token.length != 9)
    {
      return null;
    }
    byte[] address = new byte[8];
    for (int i = 0; i < 8; i++)
    {
      address[i] = (byte) (token[i + 1] ^ token[0]);
    }
    return relay.number(new TransportAddress(address, 0));
  }

  void stop()
  {
    server.stop(0);
  }

  private static void reply(HttpExchange exchange, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }
}
