/*
 * STAND-IN: the HTTP side of the relay stand-in (stubs/relay), on 127.0.0.1: the phone-number
 * validation the client asks for over HTTP (/msisdn/validate, the client's address appended, the
 * number in header "msisdn"), the service discovery lookup (/gsd), which names this stand-in as
 * the relay, /ping?descriptor=D&key=K&text=T, which pushes a message to the client that registered
 * D and K for ping, and a plain page for every other address the app opens (terms, privacy, help,
 * the subscription pages, which never grant anything). Not part of the app.
 */
package com.pelvitec.stub.relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class RelayHttp
{
  private final HttpServer server;

  RelayHttp(final RelayStandIn relay, int port) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/msisdn/validate", exchange -> {
      // The operator's network names the caller in header "msisdn"; here the client's own header
      // stands in for it. The number comes first: the client takes the first digits it finds.
      String msisdn = exchange.getRequestHeaders().getFirst("msisdn");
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
    server.createContext("/", exchange -> reply(exchange, "<html><body><p>Relay stand-in page "
        + exchange.getRequestURI().getPath() + ": nothing to offer here.</p></body></html>"));
    server.start();
  }

  int getPort()
  {
    return server.getAddress().getPort();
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
