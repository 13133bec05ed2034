/*
 * Declares reactive reads and updates of a conversation's stored state record, keyed by
 * conversation or platform id, covering its status, callback id and nick.
 */
package com.web.marcimex.service;

import com.web.marcimex.Documents.StateConversation;
import com.web.marcimex.data.tsa.RequestMessageModel;

import reactor.core.publisher.Mono;

public interface StateConversationService {

  Mono<String> validateConversationAndGetStatusConversation(RequestMessageModel dataEntry);

  Mono<String> getStatusConversation(String conversationId);

  Mono<String> getCallbackIdFromConversationId(String conversationId);

  Mono<StateConversation> updateConversation(String conversationId, String newState, String callbackUrl);

  Mono<Void> validateStateAsesor(String conversationId);

  Mono<Void> validateAndUpdateChat(String conversationId, String messageTypeMode, String callbackId);

  Mono<Void> updateStateConversation(String conversationId, String state, String callbackId, String nick);

  Mono<Void> validateAndUpdateChatFromMetaTemplate(String idPlatform, String messageTypeMode, String callbackId, String nick);

  Mono<Void> updateStateByConversationId(String conversationId, String newState);

  /**
   * RouteServiceImpl calls this with the platform id, StatusUtil.ST_LHIA and a configured
   * callback. It then routes on the returned record's state: LHIA goes to the LHIA client, and any
   * other value goes to sendMessageToTAS.
   */
  Mono<StateConversation> touchOrCreateConversation(String conversationId, String defaultState, String defaultCallbackUrl);
}
