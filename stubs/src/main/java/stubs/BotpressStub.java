// Stand-in for the Botpress chat bot's webhook, not the real bot: POST /botpress/webhook takes the JSON
// that the service relays and answers that it received it.
package stubs;

import com.nimbusds.jose.util.JSONObjectUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

class BotpressStub implements HttpHandler {

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String body = StubsLauncher.read(exchange);
    try {
      JSONObjectUtils.parse(body);
      StubsLauncher.answer(exchange, 200, Map.of("status", "received"));
    } catch (java.text.ParseException e) {
      StubsLauncher.answer(exchange, 400, Map.of("error", "invalid json"));
    }
  }
}
