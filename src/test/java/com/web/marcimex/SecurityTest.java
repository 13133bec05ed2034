package com.web.marcimex;

import org.junit.jupiter.api.Test;

class SecurityTest extends IntegrationTest {

  @Test
  void historyRoutesWithoutATokenAnswer401WithTheEntryPointBody() {
    client.post().uri("/history-conversation/conversation").exchange()
        .expectStatus().isUnauthorized()
        .expectBody().jsonPath("$.status").isEqualTo(401).jsonPath("$.message").isEqualTo("No autorizado");
  }

  @Test
  void channelMessagesNeedTheApiKey() {
    client.post().uri("/api-key/ms/messages").bodyValue("{}").exchange().expectStatus().isUnauthorized();
    client.post().uri("/api-key/ms/messages").header("x-api-key", "wrong").bodyValue("{}").exchange()
        .expectStatus().isUnauthorized()
        .expectBody().jsonPath("$.status").isEqualTo(401);
  }

  @Test
  void healthAnswersWithoutAToken() {
    client.get().uri("/actuator/health").exchange().expectStatus().isOk()
        .expectBody().jsonPath("$.status").isEqualTo("UP");
  }
}
