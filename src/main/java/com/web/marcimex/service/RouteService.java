/*
 * Sends a question to the LHIA client or through ThinkAgentService, depending on the stored
 * conversation state.
 */
package com.web.marcimex.service;

import com.web.marcimex.web.data.lhia.RequestQuestionMessage;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface RouteService {
    Mono<ResponseEntity<?>> sendMessage(RequestQuestionMessage request);
}
