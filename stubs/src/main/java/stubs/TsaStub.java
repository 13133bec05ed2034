// Stand-in for the ThinkAgent/TSA advisors' platform, not the real platform: POST
// /tsa/channels/{channel}/messages/source/{sourceId} checks the API token and answers the message's id;
// then an advisor's reply comes back the way TSA sends it, by a POST to the message's callbackUrl.
package stubs;

import com.nimbusds.jose.util.JSONObjectUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;

class TsaStub implements HttpHandler {

  private final String header = System.getenv().getOrDefault("TSA_API_HEADER", "x-tsa-token");
  private final String token = System.getenv().getOrDefault("TSA_API_TOKEN", "marcimex-local-token");
  private final HttpClient client = HttpClient.newHttpClient();

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String body = StubsLauncher.read(exchange);
    if (!token.equals(exchange.getRequestHeaders().getFirst(header))) {
      StubsLauncher.answer(exchange, 401, Map.of("error", "invalid token"));
      return;
    }
    Map<String, Object> message;
    try {
      message = JSONObjectUtils.parse(body);
    } catch (java.text.ParseException e) {
      StubsLauncher.answer(exchange, 400, Map.of("error", "invalid json"));
      return;
    }
    StubsLauncher.answer(exchange, 200, Map.of("id", UUID.randomUUID().toString()));

    Object callbackUrl = message.get("callbackUrl");
    Object payload = message.get("payload");
    if (callbackUrl != null && payload instanceof Map<?, ?> content) {
      String reply = JSONObjectUtils.toJSONString(Map.of(
          "id", String.valueOf(message.get("id")),
          "type", "message",
          "nick", "Asesor",
          "channel", "web",
          "payload", Map.of("type", "text", "content", "Asesor: recibimos \"" + content.get("content") + "\"")));
      client.sendAsync(HttpRequest.newBuilder(URI.create(callbackUrl.toString()))
              .header("Content-Type", "application/json")
              .POST(HttpRequest.BodyPublishers.ofString(reply)).build(), HttpResponse.BodyHandlers.ofString())
          .thenAccept(response -> System.out.println("TSA reply -> " + callbackUrl + ": " + response.statusCode()));
    }
  }
}
