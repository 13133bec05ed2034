/*
 * Runs a prepared WebClient request and wraps a successful reply in a ResponseEntity, logging
 * every failure and turning it into an empty Mono.
 */
package com.web.marcimex.client.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

public class WebClientUtils {

    private static final Logger log = LoggerFactory.getLogger(WebClientUtils.class);

    /**
     * On a 2xx status, the body is decoded into responseType and wrapped together with its status
     * and headers. Any other status reads the body as text, using "" when there is none, logs it
     * with the status and completes empty. Transport and decoding exceptions are caught by
     * onErrorResume and also complete empty. Callers therefore see no difference between an error
     * and an absent result.
     */
    public static <T> Mono<ResponseEntity<T>> handleWebClientResponse(
            WebClient.RequestHeadersSpec<?> requestSpec,
            Class<T> responseType,
            String logContext) {

        return requestSpec
                .exchangeToMono(response -> {
                    if (response.statusCode().is2xxSuccessful()) {
                        return response.toEntity(responseType)
                                .doOnSuccess(res -> log.info("{} - Success!", logContext));
                    } else {
                        return response.bodyToMono(String.class)
                                .defaultIfEmpty("")
                                .flatMap(errorBody -> {
                                    log.error("{} - Error response. Status: {}, Body: {}",
                                            logContext, response.statusCode(), errorBody);
                                    return Mono.empty();
                                });
                    }
                })
                .onErrorResume(error -> {
                    log.error("{} - Exception: ", logContext, error);
                    return Mono.empty();
                });

    }
}
