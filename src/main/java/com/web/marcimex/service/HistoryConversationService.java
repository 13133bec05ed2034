/*
 * Declares lookup, upsert, paging and migration import for conversation records keyed by platform
 * id, plus bulk saving of their message items.
 */
package com.web.marcimex.service;

import com.web.marcimex.Documents.HistoryConversation;
import com.web.marcimex.Documents.HistoryConversationItem;
import com.web.marcimex.data.conversation.PagedResponse;
import com.web.marcimex.data.history.HistoryConversationDTO;

import java.util.List;

import reactor.core.publisher.Mono;

public interface HistoryConversationService {

  Mono<String> getNameFromConversation(String conversationId);

  Mono<Void> save(HistoryConversation historyConversation);

  Mono<Void> saveListConversation(List<HistoryConversationItem> historyConversationItem);

  Mono<Void> saveHistoryMigrate(HistoryConversationDTO historyConversation);

  /**
   * A filterValue that is null, empty or "undefined" means no filter. page is zero-based.
   */
  Mono<PagedResponse<HistoryConversation>> getHistoryConversations(int page, int size, String sortDirection, String filterValue);
}
