/*
 * Reactive MongoDB access to HistoryConversation documents: a single lookup by idPlatform, a paged
 * listing of all documents, and a paged regex search with a matching count.
 */
package com.web.marcimex.Repository;

import com.web.marcimex.Documents.HistoryConversation;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface HistoryConversationRepository extends ReactiveMongoRepository<HistoryConversation, String> {

    Mono<HistoryConversation> findByIdPlatform(String idPlatform);

    /**
     * The empty filter matches every document, so only the Pageable limits what is returned.
     */
    @Query("{}")
    Flux<HistoryConversation> findAllBy(Pageable pageable);

    /**
     * The argument is used as a regular-expression pattern against idPlatform, not as an exact
     * value.
     */
    Flux<HistoryConversation> findByIdPlatformRegex(String idPlatform, Pageable pageable);

    Mono<Long> countByIdPlatformRegex(String idPlatform);
}
