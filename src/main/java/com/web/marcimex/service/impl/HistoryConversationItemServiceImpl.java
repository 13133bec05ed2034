/*
 * Stores single conversation messages and reads them back for paging and reports. Saving a message
 * also upserts the parent conversation through HistoryConversationService, keyed by the message's
 * platform id. Paged reads first count the matching items and then fetch one sorted page. The
 * report zips four counts from HistoryConversationItemHelper into one map.
 */
package com.web.marcimex.service.impl;

import com.web.marcimex.Documents.HistoryConversation;
import com.web.marcimex.Documents.HistoryConversationItem;
import com.web.marcimex.Repository.HistoryConversationItemRepository;
import com.web.marcimex.data.conversation.PagedResponse;
import com.web.marcimex.data.tsa.RequestMessageModel;
import com.web.marcimex.helpers.HistoryConversationItemHelper;
import com.web.marcimex.service.HistoryConversationItemService;
import com.web.marcimex.service.HistoryConversationService;
import com.web.marcimex.utils.PlatformEnum;
import com.web.marcimex.utils.StatusUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class HistoryConversationItemServiceImpl implements HistoryConversationItemService {

  private static final Logger log = LoggerFactory.getLogger(HistoryConversationItemServiceImpl.class);
  private final HistoryConversationItemRepository historyConversationItemRepository;
  private final HistoryConversationService historyConversationService;
  private final HistoryConversationItemHelper historyConversationItemHelper;

  @Override
  public Mono<Void> saveConversationFromWebhookWeb(RequestMessageModel dataEntry, String statusConversation) {
    // Builds a user-role, WEB-platform item from the webhook payload text, the given status and
    // the sender nick. It then goes through save, so the parent conversation is upserted as well.
    var historyConversationItem = new HistoryConversationItem(dataEntry.getId(), PlatformEnum.WEB.getPlatform(),
        dataEntry.getPayload().getContent(), StatusUtil.ROL_USER, statusConversation, dataEntry.getNick());
    log.info("data dentro del save history conversation: {}", historyConversationItem);
    return this.save(historyConversationItem).then();

  }

  @Override
  public Mono<Void> save(HistoryConversationItem historyConversationItem) {
    log.info("Attempting to save HistoryConversation with conversationId: {}", historyConversationItem.getIdPlatform());
    // A null nick becomes "desconocido" and is written back onto the passed item, so the stored
    // message and the parent conversation both get it. Because it is not "User", the conversation
    // upsert also copies it over a stored nick.
    Mono<String> nickMono = historyConversationItem.getNick() == null
        ? Mono.just("desconocido")
        : Mono.just(historyConversationItem.getNick());

    return nickMono.flatMap(nick -> {
      historyConversationItem.setNick(nick);

      // The item is written first. The conversation upsert is subscribed only after that write
      // completes, so a failed item save skips it.
      return historyConversationItemRepository.save(historyConversationItem)
          .doOnSuccess(response -> log.info("UserResponse saved: {}", response))
          .then(historyConversationService.save(
              new HistoryConversation(historyConversationItem.getIdPlatform(),
                  historyConversationItem.getNick(), historyConversationItem.getPlatform())))
          .onErrorResume(error -> {
            // Errors from either write are logged by message only and then rethrown unchanged.
            log.error("Error saving UserResponse: {}", error.getMessage());
            return Mono.error(error);
          });
    });
  }

  @Override
  public Mono<PagedResponse<HistoryConversationItem>> getHistoryConversationItems(
      int page, int size, String sortDirection, String idPlatform) {

    // Any value other than "desc" in any case, including null, sorts oldest first by createdAt.
    Sort sort = "desc".equalsIgnoreCase(sortDirection)
        ? Sort.by("createdAt").descending()
        : Sort.by("createdAt").ascending();

    // PageRequest.of throws IllegalArgumentException for a negative page or a size below 1. That
    // happens here, before any Mono is returned.
    Pageable pageable = PageRequest.of(page, size, sort);

    // Contar total de resultados y calcular páginas
    return historyConversationItemRepository.countByIdPlatform(idPlatform)
        .flatMap(totalElements -> {
          // Pages are zero-based. For example, 45 items with size 10 give ceil(4.5) = 5 pages, and
          // page 4 is last. With 0 items there are 0 pages, and page 0 is reported as last.
          var totalPages = (int) Math.ceil((double) totalElements / size);
          var isLast = (page + 1) >= totalPages;

          // Obtener contenido paginado
          return historyConversationItemRepository.findAllByIdPlatform(idPlatform, pageable)
              .collectList()
              .map(content -> new PagedResponse<>(
                  content,
                  page,
                  size,
                  totalElements,
                  totalPages,
                  isLast));
        });
  }

  @Override
  public Flux<Map<String, Object>> getMessagesCountByDay(String startDateParam, String endDateParam) {
    return historyConversationItemHelper.getMessagesCountByDay(startDateParam, endDateParam);
  }

  @Override
  public Mono<Map<String, Object>> getReportInformationConversations(String startDateParam, String endDateParam) {
    Mono<Integer> usersSessionCountMono = historyConversationItemHelper.getUsersCountByDay(startDateParam, endDateParam);
    // The bot figure counts both the "BOT" and "LHIA" roles together.
    Mono<Integer> messagesCountBot = historyConversationItemHelper.getMessagesCountByRoleAndDateRange(startDateParam, endDateParam,
        List.of("BOT", "LHIA"));
    Mono<Integer> messagesCountAssessor = historyConversationItemHelper.getMessagesCountByRoleAndDateRange(startDateParam, endDateParam,
        List.of("ASESOR"));
    Mono<Integer> messagesCountUser = historyConversationItemHelper.getMessagesCountByRoleAndDateRange(startDateParam, endDateParam,
        List.of(StatusUtil.ROL_USER));

    // Mono.zip emits only once all four counts have emitted. If any count completes empty, the
    // report is empty, and any error fails the whole report.
    return Mono.zip(usersSessionCountMono, messagesCountBot, messagesCountAssessor, messagesCountUser)
        .map(tuple -> {
          Map<String, Object> result = new HashMap<>();
          result.put("userSession", tuple.getT1());
          result.put("messagesBot", tuple.getT2());
          result.put("messagesAssessor", tuple.getT3());
          result.put("messagesUser", tuple.getT4());
          return result;
        });
  }
}
