/*
 * Keeps users and tokens only in memory and points every listed server at one loopback port, where
 * each TCP link is counted and read until the client closes it, but nothing is ever written back,
 * so no VPN handshake takes place as it would with a real VPN server.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the VPN provider's API server, which can't be had here. It answers the app's
 * commands under any base path ("/api/v2/register", "/stat/disable-dns-filter"...) in the
 * {"response": {...}} form, from what it holds: the users registered by device id, their tokens,
 * and the countries and servers of stubs/apiserver/servers.json. Every server points at one port
 * of this stand-in where the VPN engine's TCP links are accepted and held open.
 */
public class ApiServer {
  private static final int EXPIRE_SECONDS = 3600;

  private static class User {
    final String name;
    final String password;
    final String permanentToken;
    JSONObject startedServer;

    User(String name, String password, String permanentToken) {
      this.name = name;
      this.password = password;
      this.permanentToken = permanentToken;
    }
  }

  private final SecureRandom random = new SecureRandom();
  private final Map<String, User> usersByDevice = new HashMap<>();
  private final Map<String, User> usersByPermanentToken = new HashMap<>();
  private final Map<String, User> usersByToken = new HashMap<>();
  private final Map<String, Long> tokenDeaths = new HashMap<>();
  private final JSONArray countries;
  private final HttpServer http;
  private final ServerSocket engine;
  private final AtomicInteger links = new AtomicInteger();
  /** Each command that was answered, with its parameters. */
  public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

  public ApiServer() throws IOException, JSONException {
    engine = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
    countries = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/apiserver/servers.json")),
        StandardCharsets.UTF_8));
    for (int i = 0; i < countries.length(); i++) {
      JSONArray servers = countries.getJSONObject(i).getJSONArray("servers");
      for (int j = 0; j < servers.length(); j++) {
        servers.getJSONObject(j).put("ip", engine.getInetAddress().getHostAddress())
            .put("port", String.valueOf(engine.getLocalPort()))
            .put("country", countries.getJSONObject(i).getString("code"));
      }
    }
    http = HttpServer.create(new InetSocketAddress(engine.getInetAddress(), 0), 0);
    http.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        answer(exchange);
      }
    });
  }

  public void start() {
    http.start();
    Thread acceptor = new Thread(new Runnable() {
      @Override
      public void run() {
        acceptLinks();
      }
    });
    acceptor.setDaemon(true);
    acceptor.start();
  }

  public void stop() {
    http.stop(0);
    try {
      engine.close();
    } catch (IOException ignored) {
    }
  }

  /** The base address, such as http://127.0.0.1:40000. */
  public String base() {
    return "http://" + engine.getInetAddress().getHostAddress() + ":" + http.getAddress().getPort();
  }

  private void acceptLinks() {
    while (!engine.isClosed()) {
      try {
        final Socket socket = engine.accept();
        links.incrementAndGet();
        Thread holder = new Thread(new Runnable() {
          @Override
          public void run() {
            try (InputStream in = socket.getInputStream()) {
              while (in.read() >= 0) {
                // held open until the client closes it
              }
            } catch (IOException ignored) {
            }
            links.decrementAndGet();
          }
        });
        holder.setDaemon(true);
        holder.start();
      } catch (IOException ignored) {
      }
    }
  }

  private String randomText(int bytes) {
    byte[] data = new byte[bytes];
    random.nextBytes(data);
    return Base64.getEncoder().encodeToString(data);
  }

  private static Map<String, String> parseForm(String text) throws IOException {
    Map<String, String> params = new HashMap<>();
    if (text != null && !text.isEmpty()) {
      for (String pair : text.split("&")) {
        int eq = pair.indexOf('=');
        String key = eq < 0 ? pair : pair.substring(0, eq);
        String value = eq < 0 ? "" : pair.substring(eq + 1);
        params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
      }
    }
    return params;
  }

  private JSONObject findServer(String id) throws JSONException {
    for (int i = 0; i < countries.length(); i++) {
      JSONArray servers = countries.getJSONObject(i).getJSONArray("servers");
      for (int j = 0; j < servers.length(); j++) {
        if (servers.getJSONObject(j).getString("id").equals(id)) {
          return servers.getJSONObject(j);
        }
      }
    }
    return null;
  }

  private JSONObject issueToken(User user) throws JSONException {
    String token = randomText(24);
    usersByToken.put(token, user);
    tokenDeaths.put(token, System.currentTimeMillis() + EXPIRE_SECONDS * 1000L);
    return new JSONObject().put("token", token).put("expire", EXPIRE_SECONDS);
  }

  private synchronized void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String command = path.substring(path.lastIndexOf('/') + 1);
    Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
    try (InputStream in = exchange.getRequestBody()) {
      params.putAll(parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    }
    calls.add(command + " " + params);

    int code = 200;
    JSONObject response = new JSONObject();
    try {
      User user = usersByToken.get(params.get("token"));
      Long death = tokenDeaths.get(params.get("token"));
      JSONObject server = findServer(params.get("serverId"));
      switch (command) {
        case "register":
          user = usersByDevice.get(params.get("deviceId"));
          if (user == null) {
            user = new User("user" + (usersByDevice.size() + 1), randomText(9), randomText(24));
            usersByDevice.put(params.get("deviceId"), user);
            usersByPermanentToken.put(user.permanentToken, user);
          }
          response = issueToken(user).put("permanentToken", user.permanentToken)
              .put("username", user.name).put("isAutoGenerated", true);
          break;
        case "token-renew":
          user = usersByPermanentToken.get(params.get("permanentToken"));
          if (user == null) {
            code = 533;
          } else {
            response = issueToken(user);
          }
          break;
        case "connection-error":
        case "disable-dns-filter":
          System.out.println("[api server] " + command + " " + params);
          break;
        default:
          if (user == null || death < System.currentTimeMillis()) {
            code = 528;
          } else if (command.equals("connections-free")) {
            response.put("connectionUsername", user.name).put("connectionPassword", user.password)
                .put("countriesAvailable", countries);
          } else if (command.equals("openvpn-cert")) {
            // The certificate is random Base64 text between PEM markers, so it cannot be parsed as
            // an X.509 certificate, unlike one a real certificate authority issues.
            String cert = "-----BEGIN CERTIFICATE-----\nCN=" + user.name + "\n" + randomText(48)
                + "\n-----END CERTIFICATE-----\n";
            response.put("cert", Base64.getEncoder().encodeToString(cert.getBytes(StandardCharsets.UTF_8)));
          } else if (command.equals("ip")) {
            boolean linked = links.get() > 0 && user.startedServer != null;
            response.put("countryCode", linked ? user.startedServer.getString("country") : "ZZ")
                .put("city", linked ? user.startedServer.getString("name") : "")
                .put("isVpn", linked)
                .put("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
          } else if (server == null) {
            code = 540;
          } else if (command.equals("preshared-config")) {
            int n = 2 + (2 * usersByToken.size()) % 250;
            response.put("key", randomText(32)).put("ifconfig", "10.8.0." + n + " 10.8.0." + (n + 1))
                .put("remote", server.getString("ip")).put("port", server.getString("port"));
            user.startedServer = server;
          } else if (command.equals("connection-start")) {
            if (server.optBoolean("ad")) {
              code = 531;
            } else {
              user.startedServer = server;
            }
          } else {
            code = 404;
          }
      }
    } catch (JSONException e) {
      code = 500;
    }

    byte[] body = ("{\"response\": " + response + "}").getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
