package privelix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;

/*
 * Stand-in for the optimizer library's remote solve server (not the real library): an HTTP server
 * on 127.0.0.1 that takes a task's problem, solves it with the stand-in Solver and sends the results
 * back. Given a key, it refuses requests that do not carry it (HTTP 401).
 * Run: java privelix.OptServer PORT [KEY]
 */
public class OptServer {
  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
    System.out.println("Solve server at http://127.0.0.1:" + server.getAddress().getPort());
  }

  /** Starts a server on port (0: a free one) of 127.0.0.1; with key null it accepts every request. */
  public static HttpServer start(int port, final String key) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        if (key != null && !key.equals(exchange.getRequestHeaders().getFirst("Key"))) {
          exchange.sendResponseHeaders(401, -1);
          exchange.close();
          return;
        }
        Task task = new Task();
        task.s = (Task.Store) Task.read(exchange.getRequestBody());
        task.solve();
        exchange.sendResponseHeaders(200, 0);
        Task.send(exchange.getResponseBody(), task.result);
        exchange.close();
      }
    });
    server.start();
    return server;
  }
}
