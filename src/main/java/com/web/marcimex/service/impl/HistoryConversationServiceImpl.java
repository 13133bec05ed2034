/*
 * Keeps one HistoryConversation record per platform id, along with its HistoryConversationItem
 * messages. save upserts the conversation. getHistoryConversations pages conversations by last
 * update, with an optional id filter. saveHistoryMigrate imports a conversation and its messages
 * from request DTOs, mapping them through the private helpers and parsing their text timestamps.
 */
package com.web.marcimex.service.impl;

import com.web.marcimex.Documents.HistoryConversation;
import com.web.marcimex.Documents.HistoryConversationItem;
import com.web.marcimex.Repository.HistoryConversationItemRepository;
import com.web.marcimex.Repository.HistoryConversationRepository;
import com.web.marcimex.data.conversation.PagedResponse;
import com.web.marcimex.data.history.HistoryConversationDTO;
import com.web.marcimex.data.history.HistoryConversationItemReq;
import com.web.marcimex.data.history.HistoryConversationReq;
import com.web.marcimex.service.HistoryConversationService;
import com.web.marcimex.utils.PlatformEnum;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class HistoryConversationServiceImpl implements HistoryConversationService {

  private static final Logger log = LoggerFactory.getLogger(HistoryConversationServiceImpl.class);
  private final HistoryConversationRepository historyConversationRepository;
  private final HistoryConversationItemRepository historyConversationItemRepository;

  @Override
  public Mono<String> getNameFromConversation(String conversationId) {
    // Emits the stored nick, or completes empty when no conversation has this platform id.
    return historyConversationRepository.findByIdPlatform(conversationId)
        .map(HistoryConversation::getNick);
  }

  @Override
  public Mono<Void> save(HistoryConversation historyConversation) {
    // Upsert keyed by idPlatform: an existing record is changed in place and saved, and otherwise
    // the incoming object is saved as a new record.
    return historyConversationRepository.findByIdPlatform(historyConversation.getIdPlatform())
        .flatMap(existingConversation -> {
          // Actualizar nick si viene y es diferente de "User"
          if (historyConversation.getNick() != null && !historyConversation.getNick().equalsIgnoreCase("User")) {
            // A nick that is null or "User" in any case leaves the stored nick as it is. Any other
            // value replaces it.
            existingConversation.setNick(historyConversation.getNick());
          }
          // Actualizar platform, usando WEB si viene null
          if (historyConversation.getPlatform() == null) {
            // A null platform resets the stored value to WEB instead of keeping it.
            existingConversation.setPlatform(PlatformEnum.WEB.getPlatform());
          } else {
            existingConversation.setPlatform(historyConversation.getPlatform());
          }

          // updatedAt is refreshed on every update, and getHistoryConversations sorts on it.
          existingConversation.setUpdatedAt(LocalDateTime.now());
          // Guardar los cambios del objeto existente
          return historyConversationRepository.save(existingConversation);
        })
        // Si no existe, guardar el nuevo objeto directamente
        .switchIfEmpty(historyConversationRepository.save(historyConversation))
        .doOnSuccess(response -> log.info("HistoryConversation saved or updated: {}", response))
        .then()
        .onErrorResume(error -> {
          log.error("Error saving or updating HistoryConversation: {}", error.getMessage());
          return Mono.error(error); // Registrar el error y propagarlo al llamador
        });
  }

  @Override
  public Mono<PagedResponse<HistoryConversation>> getHistoryConversations(int page, int size, String sortDirection,
      String filterValue) {

    // "desc" in any case puts the most recently updated first. Any other value, including null,
    // sorts ascending.
    var sort = "desc".equalsIgnoreCase(sortDirection)
        ? Sort.by("updatedAt").descending()
        : Sort.by("updatedAt").ascending();

    var pageable = PageRequest.of(page, size, sort);

    // Validación para el valor de búsqueda
    if (filterValue != null && !filterValue.isEmpty() && !filterValue.equalsIgnoreCase("undefined")) {
      // Lógica de búsqueda por filtro
      return historyConversationRepository.countByIdPlatformRegex(filterValue)
          .flatMap(totalElements -> {
            // The count and the page use the same filter, so the totals describe the matches only.
            // For example, 7 matches with size 5 give 2 pages, and page 1 is last.
            var totalPages = (int) Math.ceil((double) totalElements / size);

            return historyConversationRepository.findByIdPlatformRegex(filterValue, pageable)
                .collectList()
                .map(content -> new PagedResponse<>(
                    content,
                    page,
                    size,
                    totalElements, // Total de coincidencias del filtro, no solo las de esta página
                    totalPages,
                    (page + 1) >= totalPages));
          });
    } else {
      // Si no hay filtro, devolvemos la paginación general
      return historyConversationRepository.count()
          .flatMap(totalElements -> {
            // With no usable filter, every conversation is counted. With 0 conversations there are
            // 0 pages, and page 0 is reported as last.
            var totalPages = (int) Math.ceil((double) totalElements / size);
            var isLast = (page + 1) >= totalPages;

            return historyConversationRepository.findAllBy(pageable)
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

  }

  @Override
  public Mono<Void> saveListConversation(List<HistoryConversationItem> historyConversationItem) {
    // Completes once saveAll has stored the last item. An empty list completes without writing
    // anything.
    return historyConversationItemRepository.saveAll(historyConversationItem)
        .then(); // Retorna un Mono<Void> cuando se terminan de guardar todos los elementos
  }

  @Override
  public Mono<Void> saveHistoryMigrate(HistoryConversationDTO historyConversation) {
    // The conversation is upserted first, and the items are saved only after it completes, so a
    // failed conversation save stores no items. An item failure leaves the conversation saved. The
    // item list is converted while this chain is built, so a bad createdAt throws
    // DateTimeParseException from this method directly, before anything is saved and without
    // reaching onErrorResume.
    return save(entityConversationToResponse(historyConversation.getConversation()))
        .then(saveListConversation(entityConversationListToResponse(historyConversation.getItems())))
        .onErrorResume(e -> {
          System.err.println("Error durante la migración: " + e.getMessage());
          // Propaga el error para que la migración no se dé por hecha
          return Mono.error(e);
        });

  }

  /**
   * Converts each request item in order. A null list throws NullPointerException.
   */
  private List<HistoryConversationItem> entityConversationListToResponse(List<HistoryConversationItemReq> listHistoryItemReq) {
    return listHistoryItemReq.stream()
        .map(this::entityConversationItemToResponse)
        .collect(Collectors.toList());
  }

  private HistoryConversationItem entityConversationItemToResponse(HistoryConversationItemReq historyItemReq) {
    // Copies the request fields as they are and parses the createdAt text into a LocalDateTime.
    return new HistoryConversationItem(
        historyItemReq.getIdPlatform(),
        historyItemReq.getPlatform(),
        historyItemReq.getMessage(),
        historyItemReq.getRol(),
        historyItemReq.getMessageTypeMode(),
        historyItemReq.getNick(),
        parseStringToLocalDateTime(historyItemReq.getCreatedAt()));
  }

  private HistoryConversation entityConversationToResponse(HistoryConversationReq historyReq) {
    return new HistoryConversation(
        historyReq.getIdPlatform(),
        historyReq.getNick(),
        historyReq.getPlatform());
  }

  /**
   * Expects a two-digit day, a two-digit month and a four-digit year, then 24-hour time with
   * seconds, in the form dd-MM-yyyy HH:mm:ss. A year-first string or one without seconds throws
   * DateTimeParseException, and null throws NullPointerException.
   */
  public static LocalDateTime parseStringToLocalDateTime(String dateTimeString) {
    var formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    return LocalDateTime.parse(dateTimeString, formatter);

  }
}
