/*
 * Drives the channel webhook, the TSA callback and /webhook/response for one conversation, c1.
 * Each test checks where the message was relayed, which state it left behind and what history was
 * saved. The expected state depends on the previous message, so the steps in the first test must
 * keep their order.
 */
package com.web.marcimex.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.web.marcimex.Documents.HistoryConversationItem;
import com.web.marcimex.Documents.StateConversation;
import com.web.marcimex.IntegrationTest;
import com.web.marcimex.Repository.HistoryConversationItemRepository;
import com.web.marcimex.Repository.HistoryConversationRepository;
import com.web.marcimex.Repository.StateConversationRepository;
import com.web.marcimex.data.tsa.RequestMessageModel;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class WebHookControllerTest extends IntegrationTest {

  @Autowired
  StateConversationRepository states;

  @Autowired
  HistoryConversationItemRepository items;

  @Autowired
  HistoryConversationRepository conversations;

  /**
   * The id is fixed at c1 and the channel at web; only the nick and content vary.
   */
  private RequestMessageModel message(String nick, String content) {
    return RequestMessageModel.builder().id("c1").type("message").nick(nick).channel("web")
        .payload(RequestMessageModel.Payload.builder().type("text").content(content).build()).build();
  }

  private String state() {
    return states.findByConversationId("c1").block().getStateConversation();
  }

  /**
   * Sends with the API key the test configuration accepts; each message must answer {"status":
   * "ok"}.
   */
  private void fromChannel(String content) {
    client.post().uri("/api-key/ms/messages").header("x-api-key", "marcimex-local-key")
        .bodyValue(message("Ana", content)).exchange()
        .expectStatus().isOk()
        .expectBody().json("{\"status\": \"ok\"}");
  }

  @Test
  void channelMessagesFollowTheConversationStateAndAreSaved() {
    // The first message creates state NORMAL and is relayed only to Botpress.
    fromChannel("hola");
    assertThat(state()).isEqualTo("NORMAL");
    assertThat(calledPaths()).containsExactly("/botpress/webhook");

    // "Ase sor" switches the state to ASESOR and goes to TSA on channel web-atencion.
    fromChannel("Ase sor");
    assertThat(state()).isEqualTo("ASESOR");
    assertThat(calledPaths()).last().isEqualTo("/tsa/channels/web-atencion/messages/source/c1");

    // The state is set to THINKAGENT straight in the database; the next message still goes to TSA,
    // making three calls.
    var conversation = states.findByConversationId("c1").block();
    conversation.setStateConversation("THINKAGENT");
    states.save(conversation).block();
    fromChannel("sigo aqui");
    assertThat(calledPaths()).hasSize(3).last().isEqualTo("/tsa/channels/web-atencion/messages/source/c1");

    // lhia, campana and finalizar each change the state, and none of them adds an outside call, so
    // the count stays at 3.
    fromChannel("lhia");
    fromChannel("campana");
    assertThat(state()).isEqualTo("CAMPANA");
    fromChannel("finalizar");
    assertThat(state()).isEqualTo("FINALIZAR");
    assertThat(calledPaths()).hasSize(3);

    // One item per message, each saved with the mode that message left, all with role USER.
    assertThat(items.findAll().map(HistoryConversationItem::getMessageTypeMode).collectList().block())
        .containsExactlyInAnyOrder("NORMAL", "ASESOR", "THINKAGENT", "LHIA", "CAMPANA", "FINALIZAR");
    assertThat(items.findAll().map(HistoryConversationItem::getRol).distinct().collectList().block())
        .containsExactly("USER");
    assertThat(conversations.findByIdPlatform("c1").block().getNick()).isEqualTo("Ana");
  }

  @Test
  void anAdvisorsReplyIsRelayedToBotpressAndSavedAsThinkAgent() {
    // Seeds conversation c1 with an advisor on channel web-atencion before the TSA callback
    // arrives.
    states.save(new StateConversation("c1", "ASESOR", "web-atencion")).block();

    client.post().uri("/tsa/message").bodyValue(message("Luis", "te ayudo")).exchange()
        .expectStatus().isOk()
        .expectBody().json("{\"status\": \"received\"}");

    assertThat(calledPaths()).containsExactly("/botpress/webhook");
    // The exact relayed body: the message id c1 is used as both conversationId and userId, and the
    // nick is the advisor's.
    assertThat(CALLS.get(0).body()).isEqualTo("{\"conversationId\":\"c1\",\"channel\":\"web\",\"userId\":\"c1\","
        + "\"nick\":\"Luis\",\"messageType\":\"text\",\"text\":\"te ayudo\"}");
    // The advisor's reply moves the state to THINKAGENT and is saved with role THINKAGENT.
    assertThat(state()).isEqualTo("THINKAGENT");
    assertThat(items.findAll().collectList().block()).singleElement()
        .satisfies(item -> assertThat(item.getRol()).isEqualTo("THINKAGENT"));
  }

  @Test
  void aDeletedMessageIsNotRelayed() {
    // This content is answered 200 with a 36-character id, a UUID string, and nothing is relayed.
    client.post().uri("/webhook/response").bodyValue(message("Luis", "ESTE MENSAJE SE HA ELIMINADO")).exchange()
        .expectStatus().isOk()
        .expectBody(String.class).value(id -> assertThat(id).hasSize(36));

    assertThat(CALLS).isEmpty();
  }
}
