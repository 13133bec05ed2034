/*
 * Reactive MongoDB access to HistoryConversationItem documents keyed by a String id, adding a
 * paged lookup by idPlatform and a matching count so callers can report a total alongside each
 * page.
 */
package com.web.marcimex.Repository;

import com.web.marcimex.Documents.HistoryConversationItem;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface HistoryConversationItemRepository extends ReactiveMongoRepository<HistoryConversationItem, String> {

    /**
     * The query matches idPlatform exactly, and the Pageable argument supplies paging and sorting.
     */
    @Query("{ 'idPlatform': ?0 }")
    Flux<HistoryConversationItem> findAllByIdPlatform(String idPlatform, Pageable pageable);

    Mono<Long> countByIdPlatform(String idPlatform);
}
