/*
 * Checks the access rules through the full context. /history-conversation routes need a JWT
 * verified against the JWK set that IntegrationTest serves, /api-key routes need the x-api-key
 * header, and the health endpoint is open.
 */
package com.web.marcimex;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.util.Date;

import org.junit.jupiter.api.Test;

class SecurityTest extends IntegrationTest {

  @Test
  void historyRoutesWithoutATokenAnswer401WithTheEntryPointBody() {
    // The body is expected to carry status 401 and the message "No autorizado", not just the bare
    // status.
    client.post().uri("/history-conversation/conversation").exchange()
        .expectStatus().isUnauthorized()
        .expectBody().jsonPath("$.status").isEqualTo(401).jsonPath("$.message").isEqualTo("No autorizado");
  }

  @Test
  void aTokenSignedByTheKeycloakKeyOpensTheHistoryRoutes() throws Exception {
    // The kid matches the served key, and the expiry one minute ahead keeps the token valid for
    // the test.
    var jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(KEYCLOAK_KEY.getKeyID()).build(),
        new JWTClaimsSet.Builder().subject("panel").expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
    jwt.sign(new RSASSASigner(KEYCLOAK_KEY));

    // totalElements is 0 because IntegrationTest drops every collection before each test.
    client.post().uri("/history-conversation/conversation").headers(h -> h.setBearerAuth(jwt.serialize())).exchange()
        .expectStatus().isOk()
        .expectBody().jsonPath("$.totalElements").isEqualTo(0);
  }

  @Test
  void channelMessagesNeedTheApiKey() {
    // Tries the route first with no key, then with a wrong key; both must answer 401.
    client.post().uri("/api-key/ms/messages").bodyValue("{}").exchange().expectStatus().isUnauthorized();
    client.post().uri("/api-key/ms/messages").header("x-api-key", "wrong").bodyValue("{}").exchange()
        .expectStatus().isUnauthorized()
        .expectBody().jsonPath("$.status").isEqualTo(401);
  }

  @Test
  void onlyTheOpenRoutesThemselvesSkipTheTokenAndTheApiKey() {
    // Each path has an extra segment under a secured prefix, so none matches an open route
    // exactly, and each must still get 401.
    for (String path : new String[] {"/history-conversation/tsa/x", "/history-conversation/message/x", "/api-key/ms/message/x"}) {
      client.post().uri(path).exchange().expectStatus().isUnauthorized();
    }
  }

  @Test
  void healthAnswersWithoutAToken() {
    client.get().uri("/actuator/health").exchange().expectStatus().isOk()
        .expectBody().jsonPath("$.status").isEqualTo("UP");
  }
}
