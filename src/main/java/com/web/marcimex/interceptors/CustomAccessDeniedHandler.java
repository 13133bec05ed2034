/*
 * Answers requests that are authenticated but refused by an authorization rule with a 403 JSON
 * error body, built by ApiResponse.write using the injected Jackson ObjectMapper.
 */
package com.web.marcimex.interceptors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.web.marcimex.utils.ApiResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.server.authorization.ServerAccessDeniedHandler;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
@RequiredArgsConstructor
public class CustomAccessDeniedHandler implements ServerAccessDeniedHandler {

  private final ObjectMapper objectMapper;

  @Override
  public Mono<Void> handle(ServerWebExchange exchange, AccessDeniedException denied) {
    // The exception's own message is not sent, so every denial gets the same fixed text.
    return ApiResponse.write(exchange, objectMapper, HttpStatus.FORBIDDEN, "Acceso denegado");
  }
}
