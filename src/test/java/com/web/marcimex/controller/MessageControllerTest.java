/*
 * POST /message routes a question by the sender's stored conversation state. With no state it
 * fetches a Keycloak token, asks LHIA and records state LHIA. With state ASESOR it forwards the
 * question to TSA on the channel stored in that state.
 */
package com.web.marcimex.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.web.marcimex.Documents.StateConversation;
import com.web.marcimex.IntegrationTest;
import com.web.marcimex.Repository.StateConversationRepository;
import com.web.marcimex.web.data.lhia.RequestQuestionMessage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class MessageControllerTest extends IntegrationTest {

  @Autowired
  StateConversationRepository states;

  /**
   * The tests look up the conversation of this question by id "u1".
   */
  private final RequestQuestionMessage question =
      new RequestQuestionMessage("precio de la tv", "u1", "web", "u1", null, "desc");

  @Test
  void aNewConversationAsksLhiaWithAKeycloakToken() {
    client.post().uri("/message").bodyValue(question).exchange()
        .expectStatus().isOk()
        .expectBody().jsonPath("$.response").isEqualTo("respuesta").jsonPath("$.uuid").isEqualTo("u-1");

    assertThat(states.findByConversationId("u1").block().getStateConversation()).isEqualTo("LHIA");
    // The token is fetched before LHIA is asked, and LHIA gets the token-1 that the test server
    // returns for any /token path.
    assertThat(calledPaths()).containsExactly("/keycloak/token", "/lhia/questionV3");
    assertThat(CALLS.get(0).body()).contains("username=marcimex", "client_id=lhia-client", "grant_type=password");
    assertThat(CALLS.get(1).authorization()).isEqualTo("Bearer token-1");
    assertThat(CALLS.get(1).body()).contains("\"question\":\"precio de la tv\"", "\"usuario\":\"Default\"");
  }

  @Test
  void aConversationWithAnAdvisorSendsTheQuestionToTsa() {
    // The stored channel web-ventas becomes the path segment, and the conversation id follows
    // /source/.
    states.save(new StateConversation("u1", "ASESOR", "web-ventas")).block();

    client.post().uri("/message").bodyValue(question).exchange()
        .expectStatus().isOk()
        .expectBody(String.class).isEqualTo("Message sent to ThinkAgent");

    assertThat(calledPaths()).containsExactly("/tsa/channels/web-ventas/messages/source/u1");
    assertThat(CALLS.get(0).tsaToken()).isEqualTo("marcimex-local-token");
    // The expected callbackUrl is a fixed address, not the port of the test's HTTP server.
    assertThat(CALLS.get(0).body()).contains("\"content\":\"precio de la tv\"",
        "\"callbackUrl\":\"http://127.0.0.1:8080/tsa/message\"");
  }
}
