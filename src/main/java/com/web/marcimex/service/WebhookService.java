/*
 * Declares handling of an incoming RequestMessageModel and sending one to the web channel, each
 * yielding a ResponseEntity in a Mono.
 */
package com.web.marcimex.service;

import com.web.marcimex.data.tsa.RequestMessageModel;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface WebhookService {
  Mono<ResponseEntity<?>> identificarWebhook(RequestMessageModel requestBody);

  Mono<ResponseEntity<String>> sendMessageToWeb(RequestMessageModel requestBody);
}
