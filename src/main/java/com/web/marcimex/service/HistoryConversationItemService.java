/*
 * Declares storage, paging and reporting for single conversation messages. In
 * HistoryConversationItemServiceImpl, every save also upserts the parent conversation record.
 */
package com.web.marcimex.service;

import com.web.marcimex.Documents.HistoryConversationItem;
import com.web.marcimex.data.conversation.PagedResponse;
import com.web.marcimex.data.tsa.RequestMessageModel;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface HistoryConversationItemService {

  Mono<Void> saveConversationFromWebhookWeb(RequestMessageModel dataEntry, String statusConversation);

  Mono<Void> save(HistoryConversationItem historyConversationItem);

  /**
   * page is zero-based. sortDirection "desc" sorts newest first by createdAt, and any other value
   * sorts oldest first.
   */
  Mono<PagedResponse<HistoryConversationItem>> getHistoryConversationItems(int page, int size, String sortDirection, String idPlatform);

  Flux<Map<String, Object>> getMessagesCountByDay(String startDateParam, String endDateParam);

  Mono<Map<String, Object>> getReportInformationConversations(String startDateParam, String endDateParam);
}
