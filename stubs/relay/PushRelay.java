// Stand-in for the push relay that NotifActionReceiver.WORKER names, an address that can't be had
// here: an HTTP server on 127.0.0.1 that takes POST of {token, peer, action, text}, answers 204 when
// token, peer and a known action (reply with its text, read, mute) are there and 400 otherwise, and
// keeps each message that it took. Point NotifActionReceiver.WORKER at url().
package relay;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushRelay {
  public final List<JSONObject> taken = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  public PushRelay(int port) throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/act", ex -> {
      int code = 400;
      try {
        JSONObject b = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String act = b.optString("action");
        if ("POST".equals(ex.getRequestMethod()) && !b.optString("token").isEmpty() && !b.optString("peer").isEmpty()
            && (act.equals("read") || act.equals("mute") || act.equals("reply") && !b.optString("text").isEmpty())) {
          taken.add(b);
          code = 204;
        }
      } catch (Exception ignored) {}
      ex.sendResponseHeaders(code, -1);
      ex.close();
    });
    server.start();
  }

  public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/act"; }

  public void stop() { server.stop(0); }

  /** java -cp target/classes:ANDROID_ALL_JAR relay.PushRelay [port] */
  public static void main(String[] args) throws Exception {
    System.out.println(new PushRelay(args.length > 0 ? Integer.parseInt(args[0]) : 8787).url());
  }
}
