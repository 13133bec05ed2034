/*
 * Declares three calls that each take a RequestMessageModel and yield a ResponseEntity with a
 * String body.
 */
package com.web.marcimex.service;

import com.web.marcimex.data.tsa.RequestMessageModel;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface ThinkAgentService {

  /**
   * RouteServiceImpl returns this result unchanged for conversations that are not in the LHIA
   * state.
   */
  Mono<ResponseEntity<String>> sendMessageToTAS(RequestMessageModel requestBody);

  Mono<ResponseEntity<String>> sendMessageToWebFromTSA(RequestMessageModel requestBody);

  Mono<ResponseEntity<String>> redirectLhiaConversationToTSA(RequestMessageModel requestBody);
}
