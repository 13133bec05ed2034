// Stand-in for the LHIA assistant's questionV3 endpoint, not the real assistant: it takes a bearer token
// signed by the Keycloak stand-in and answers a ResponseLhia made from the question it got.
package stubs;

import com.nimbusds.jose.util.JSONObjectUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class LhiaStub implements HttpHandler {

  private final KeycloakStub keycloak;

  LhiaStub(KeycloakStub keycloak) {
    this.keycloak = keycloak;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String body = StubsLauncher.read(exchange);
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization == null || !keycloak.signed(authorization)) {
      StubsLauncher.answer(exchange, 401, Map.of("error", "unauthorized"));
      return;
    }
    try {
      Object question = JSONObjectUtils.parse(body).get("question");
      StubsLauncher.answer(exchange, 200, Map.of(
          "response", "Respuesta de LHIA a: " + question,
          "uuid", UUID.randomUUID().toString(),
          "listProductVectorial", List.of()));
    } catch (java.text.ParseException e) {
      StubsLauncher.answer(exchange, 400, Map.of("error", "invalid json"));
    }
  }
}
