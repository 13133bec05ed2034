/*
 * Exposes POST endpoints over conversation history that read their inputs from URL-encoded form
 * data and pass them to the history services. The two paged endpoints default page to 0, size to
 * 10 and sort direction to "desc". They answer 200 with a PagedResponse, or 204 when the service
 * emits nothing. The migration endpoint takes a JSON body and maps any failure to 500. The per-day
 * count and report endpoints pass the raw date strings straight to the item service.
 */
package com.web.marcimex.controller;

import com.web.marcimex.Documents.HistoryConversation;
import com.web.marcimex.Documents.HistoryConversationItem;
import com.web.marcimex.data.conversation.PagedResponse;
import com.web.marcimex.data.history.HistoryConversationDTO;
import com.web.marcimex.service.HistoryConversationItemService;
import com.web.marcimex.service.HistoryConversationService;

import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/history-conversation")
@Data
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Slf4j
public class HistoryConversationController {

    HistoryConversationService historyConversationService;
    HistoryConversationItemService historyConversationItemService;

    @PostMapping("/conversation")
    public Mono<ResponseEntity<PagedResponse<HistoryConversation>>> getHistoryConversations(
            ServerWebExchange exchange) {
        return exchange.getFormData()
                .flatMap(formData -> {
                    String filterParam = formData.getFirst("filterValue");
                    String pageParam = formData.getFirst("page");
                    String sizeParam = formData.getFirst("size");
                    String sortDirectionParam = formData.getFirst("sortDirection");

                    // Integer.parseInt rejects non-numeric text. A page or size such as "abc" or
                    // "" raises NumberFormatException inside the Mono, so the request fails with
                    // an error instead of using the default.
                    int page = pageParam != null ? Integer.parseInt(pageParam) : 0;
                    int size = sizeParam != null ? Integer.parseInt(sizeParam) : 10;
                    String sortDirection = sortDirectionParam != null ? sortDirectionParam : "desc";

                    // filterValue gets no default and reaches the service as null when the form
                    // omits it. Any emitted page, even one with no items, yields 200; only a
                    // service that completes without a value produces 204 with no body.
                    return historyConversationService.getHistoryConversations(page, size, sortDirection, filterParam)
                            .map(pagedResponse -> new ResponseEntity<>(pagedResponse, HttpStatus.OK))
                            .defaultIfEmpty(new ResponseEntity<>(HttpStatus.NO_CONTENT));
                });
    }

    @PostMapping("/conversation-item")
    public Mono<ResponseEntity<PagedResponse<HistoryConversationItem>>> getHistoryConversationItems(
            ServerWebExchange exchange) {
        return exchange.getFormData()
                .flatMap(formData -> {
                    String pageParam = formData.getFirst("page");
                    String sizeParam = formData.getFirst("size");
                    String sortDirectionParam = formData.getFirst("sortDirection");
                    String idPlatformParam = formData.getFirst("idPlatform");

                    int page = pageParam != null ? Integer.parseInt(pageParam) : 0;
                    int size = sizeParam != null ? Integer.parseInt(sizeParam) : 10;
                    String sortDirection = sortDirectionParam != null ? sortDirectionParam : "desc";
                    // A missing idPlatform becomes an empty string rather than null before it
                    // reaches the service.
                    String idPlatform = idPlatformParam != null ? idPlatformParam : "";

                    return historyConversationItemService.getHistoryConversationItems(page, size, sortDirection, idPlatform)
                            .map(pagedResponse -> new ResponseEntity<>(pagedResponse, HttpStatus.OK))
                            .defaultIfEmpty(new ResponseEntity<>(HttpStatus.NO_CONTENT));
                });
    }

    @PostMapping("/migrate-conversation")
    public Mono<ResponseEntity<Void>> saveMigrateConversation(@RequestBody HistoryConversationDTO dataResponse) {
        // then() waits for the save to finish and discards its value, so 200 is sent only after
        // the migration completes. Any error is logged and answered with 500 and no body.
        return historyConversationService.saveHistoryMigrate(dataResponse)
                .then(Mono.just(new ResponseEntity<Void>(HttpStatus.OK)))
                .onErrorResume(e -> {
                    log.error("Error durante la migración", e);
                    return Mono.just(new ResponseEntity<Void>(HttpStatus.INTERNAL_SERVER_ERROR));
                });
    }

    @PostMapping("/messages-for-day")
    public Flux<Map<String, Object>> getMessagesCountByDay(ServerWebExchange exchange) {
        // flatMapMany relays every map the service emits as one element of the streamed response.
        return exchange.getFormData()
                .flatMapMany(formData -> {
                    // The dates are neither parsed nor checked here. They are null when absent,
                    // and their format is left entirely to the service.
                    String startDateParam = formData.getFirst("startDate");
                    String endDateParam = formData.getFirst("endDate");

                    return historyConversationItemService.getMessagesCountByDay(
                            startDateParam,
                            endDateParam);
                });
    }

    @PostMapping("/report-information")
    public Mono<Map<String, Object>> getReportInformationConversations(ServerWebExchange exchange) {
        // Unlike the paged endpoints, no defaultIfEmpty is applied here, so an empty result from
        // the service gives 200 with an empty body.
        return exchange.getFormData()
                .flatMap(formData -> {
                    String startDateParam = formData.getFirst("startDate");
                    String endDateParam = formData.getFirst("endDate");

                    return historyConversationItemService.getReportInformationConversations(
                            startDateParam,
                            endDateParam);
                });
    }
}
