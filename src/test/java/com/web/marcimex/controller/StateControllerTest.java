/*
 * Posts UpdateStateConversationRequest bodies to /state/updateStateConversation and checks the
 * state stored for each conversation. A request that includes an initial message is also forwarded
 * to TSA, and a request missing its conversation id or event is refused.
 */
package com.web.marcimex.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.web.marcimex.IntegrationTest;
import com.web.marcimex.Repository.StateConversationRepository;
import com.web.marcimex.data.conversation.state.UpdateStateConversationRequest;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class StateControllerTest extends IntegrationTest {

  @Autowired
  StateConversationRepository states;

  /**
   * Each call asserts only the HTTP status; the tests check state through the repository.
   */
  private void update(UpdateStateConversationRequest request, int status) {
    client.post().uri("/state/updateStateConversation").bodyValue(request).exchange().expectStatus().isEqualTo(status);
  }

  @Test
  void eachEventGivesItsState() {
    // The event text doubles as the conversation id, so each case gets its own record. Case and
    // spelling variants map to one state ("bot" gives NORMAL, "think agent" gives THINKAGENT), and
    // ASESOR gives LHIA.
    Map.of("bot", "NORMAL", "NORMAL", "NORMAL", "Lhia", "LHIA", "CAMPANA", "CAMPANA", "think agent", "THINKAGENT",
        "ASESOR", "LHIA").forEach((event, state) -> {
          update(new UpdateStateConversationRequest(event, event, null, null, null), 200);
          var conversation = states.findByConversationId(event).block();
          assertThat(conversation.getStateConversation()).as(event).isEqualTo(state);
          // With no callback id given, each record gets "web-default".
          assertThat(conversation.getCallbackId()).isEqualTo("web-default");
        });
    // None of these requests carries an initial message, and none reaches the outside server.
    assertThat(CALLS).isEmpty();
  }

  @Test
  void anInitialMessageReachesTsa() {
    // With a channel, nick and initial message, the message goes to TSA on channel web-ventas for
    // conversation c1.
    update(new UpdateStateConversationRequest("c1", "THINKAGENT", "web-ventas", "Ana", "necesito ayuda"), 200);

    assertThat(calledPaths()).containsExactly("/tsa/channels/web-ventas/messages/source/c1");
    assertThat(CALLS.get(0).body()).contains("\"nick\":\"Ana\"", "\"content\":\"necesito ayuda\"");
  }

  @Test
  void aRequestWithoutConversationIdOrEventIsRefused() {
    // A missing conversationId or event gives 400, and nothing is saved for either request.
    update(new UpdateStateConversationRequest(null, "LHIA", null, null, null), 400);
    update(new UpdateStateConversationRequest("c1", null, null, null, null), 400);
    assertThat(states.count().block()).isZero();
  }

  @Test
  void stateMessageAnswersHola() {
    client.get().uri("/state/message").exchange().expectBody(String.class).isEqualTo("hola");
  }
}
