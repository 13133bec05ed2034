/*
 * Puts the state and history conversation repositories behind lookups keyed by a conversation id,
 * and extracts single fields from the documents they return. Each method returns a lazy Mono, so
 * no query runs until a caller subscribes. A missing document gives an empty Mono rather than an
 * error, because map on an empty Mono stays empty.
 */
package com.web.marcimex.Repository.Services;

import com.web.marcimex.Documents.HistoryConversation;
import com.web.marcimex.Documents.StateConversation;
import com.web.marcimex.Repository.HistoryConversationRepository;
import com.web.marcimex.Repository.StateConversationRepository;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class ConversationDAO {

  private final StateConversationRepository stateConversationRepository;
  private final HistoryConversationRepository historyConversationRepository;

  /**
   * Relies on the projected query that loads only stateConversation, so the other fields of the
   * intermediate object are unset.
   */
  public Mono<String> getStatusConversationByConversationId(String conversationId) {
    return stateConversationRepository
      .findStateConversationByConversationId(conversationId)
      .map(StateConversation::getStateConversation);
  }

  /**
   * The conversation id is matched against the history document's idPlatform, and that document's
   * nick is returned.
   */
  public Mono<String> getNameByConversationId(String conversationId) {
    return historyConversationRepository
      .findByIdPlatform(conversationId)
      .map(HistoryConversation::getNick);
  }

  public Mono<String> getCallbackByConversationId(String conversationId) {
    return stateConversationRepository
      .getCallbackByConversationId(conversationId)
      .mapNotNull(StateConversation::getCallbackId);
  }

  public Mono<Boolean> existsByConversationId(String conversationId) {
    return stateConversationRepository.existsByConversationId(conversationId);
  }

  public Mono<StateConversation> findByConversationId(String conversationId) {
    return stateConversationRepository.findByConversationId(conversationId);
  }

  public Mono<StateConversation> save(StateConversation stateConversation) {
    return stateConversationRepository.save(stateConversation);
  }
}
