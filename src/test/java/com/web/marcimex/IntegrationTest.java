/*
 * Boots the whole application once for every subclass, against an in-memory MongoDB and one JDK
 * HttpServer that answers each outward HTTP call. The static block binds both servers before
 * Spring starts, so properties() can point the Mongo URI, the JWK set, Keycloak, LHIA, TSA and
 * Botpress at ports the OS chose. Every request reaching that server is added to CALLS, which
 * tests read directly or through calledPaths(). Before each test, dropCollectionsAndCalls empties
 * the database and CALLS, so a test sees only its own data and requests.
 */
package com.web.marcimex;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.reactive.AutoConfigureWebTestClient;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

// The real Spring context against mongo-java-server in-process, and one local HTTP server in place of
// Keycloak, LHIA, TSA and Botpress that records each request it gets
@SpringBootTest
@AutoConfigureWebTestClient
public abstract class IntegrationTest {

  /**
   * authorization and tsaToken hold the first value of those headers, or null when the request had
   * none; body is decoded as UTF-8.
   */
  public record Call(String path, String authorization, String tsaToken, String body) {}

  /**
   * The server's dispatcher thread adds entries while the test thread reads them, hence a
   * concurrent list; it is static, so all subclasses share it.
   */
  protected static final List<Call> CALLS = new CopyOnWriteArrayList<>();
  /**
   * Generated once per run; the public half is served at any path ending in /certs, and
   * SecurityTest signs tokens with the private half under key ID "test".
   */
  protected static final RSAKey KEYCLOAK_KEY;
  static final MongoServer MONGO = new MongoServer(new MemoryBackend() {
    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
      // A 'hello' command is passed on as 'isMaster', so the memory backend answers it like the
      // older handshake.
      return super.handleCommand(channel, database, "hello".equals(command) ? "isMaster" : command, query);
    }
  }.version(ServerVersion.MONGO_5_0));
  static final HttpServer OUTSIDE;

  static {
    // Port 0 lets the OS pick a free port; getConnectionString() later reports it.
    MONGO.bind("127.0.0.1", 0);
    try {
      // A static initialiser cannot throw checked exceptions, so failures are wrapped and the
      // class then fails to load.
      KEYCLOAK_KEY = new RSAKeyGenerator(2048).keyID("test").generate();
      OUTSIDE = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    // One context on "/" catches every path, and the first matching test picks the answer:
    // "/keycloak/token" gives token-1, "/keycloak/certs" the JWK set, "/lhia/questionV3" the LHIA
    // body, "/tsa/channels/web-ventas/messages/source/u1" id tsa-1, and anything else, such as
    // "/botpress/webhook", status received.
    OUTSIDE.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      var headers = exchange.getRequestHeaders();
      // Recorded before answering, so the request is in CALLS by the time the application's call
      // returns.
      CALLS.add(new Call(path, headers.getFirst("Authorization"), headers.getFirst("x-tsa-token"),
          new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
      String answer = path.endsWith("/token") ? "{\"access_token\": \"token-1\"}"
          : path.endsWith("/certs") ? new JWKSet(KEYCLOAK_KEY.toPublicJWK()).toString()
          : path.startsWith("/lhia") ? "{\"response\": \"respuesta\", \"uuid\": \"u-1\", \"listProductVectorial\": []}"
          : path.startsWith("/tsa") ? "{\"id\": \"tsa-1\"}"
          : "{\"status\": \"received\"}";
      byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      // The exact length is sent, so the response is not chunked.
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    OUTSIDE.start();
  }

  @DynamicPropertySource
  static void properties(DynamicPropertyRegistry registry) {
    String outside = "http://127.0.0.1:" + OUTSIDE.getAddress().getPort();
    registry.add("spring.data.mongodb.uri", () -> MONGO.getConnectionString() + "/marcimex");
    registry.add("spring.security.oauth2.resourceserver.jwt.jwk-set-uri", () -> outside + "/keycloak/certs");
    registry.add("lhia.keycloak", () -> outside + "/keycloak");
    registry.add("lhia.api.questionv3.url", () -> outside + "/lhia/questionV3");
    // {channel} stays a template placeholder for the application to fill, giving paths like
    // /tsa/channels/web-ventas/messages.
    registry.add("tsa.api.url.messages", () -> outside + "/tsa/channels/{channel}/messages");
    registry.add("botpress.webhook.web", () -> outside + "/botpress/webhook");
  }

  @Autowired
  protected WebTestClient client;

  @Autowired
  protected ReactiveMongoTemplate mongoTemplate;

  @BeforeEach
  void dropCollectionsAndCalls() {
    // blockLast waits until every collection is dropped before the test body runs.
    mongoTemplate.getCollectionNames().flatMap(mongoTemplate::dropCollection).blockLast();
    CALLS.clear();
  }

  protected static List<String> calledPaths() {
    return CALLS.stream().map(Call::path).toList();
  }
}
