// Launcher of the stand-ins for the service's outside servers (local runs only, not the real servers):
// MongoDB (mongo-java-server, memory backend) on 127.0.0.1:27017, and on 127.0.0.1:8089 the HTTP
// stand-ins for Keycloak (/keycloak), LHIA (/lhia), ThinkAgent/TSA (/tsa) and Botpress (/botpress).
package stubs;

import com.nimbusds.jose.util.JSONObjectUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class StubsLauncher {

  public static void main(String[] args) throws Exception {
    MongoServer mongo = new MongoServer(new MemoryBackend() {
      // Actuator's health check asks 'hello', the newer name of 'isMaster'
      @Override
      public Document handleCommand(Channel channel, String database, String command, Document query) {
        return super.handleCommand(channel, database, "hello".equals(command) ? "isMaster" : command, query);
      }
    }.version(ServerVersion.MONGO_5_0)); // the driver of Spring Boot 3.5 refuses wire versions before MongoDB 4.2
    mongo.bind("127.0.0.1", 27017);
    System.out.println("MongoDB stand-in on 127.0.0.1:27017");

    KeycloakStub keycloak = new KeycloakStub();
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
    http.createContext("/keycloak", keycloak);
    http.createContext("/lhia", new LhiaStub(keycloak));
    http.createContext("/tsa", new TsaStub());
    http.createContext("/botpress", new BotpressStub());
    http.start();
    System.out.println("Keycloak, LHIA, TSA and Botpress stand-ins on http://127.0.0.1:8089");
  }

  // Reads the request's body and prints what reached the stand-in
  static String read(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
    return body;
  }

  static void answer(HttpExchange exchange, int status, Map<String, Object> json) throws IOException {
    byte[] bytes = JSONObjectUtils.toJSONString(json).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
