/*
 * Answers requests that reach a secured route without valid authentication with a 401 JSON error
 * body, built by ApiResponse.write using the injected ObjectMapper.
 */
package com.web.marcimex.interceptors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.web.marcimex.utils.ApiResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.server.ServerAuthenticationEntryPoint;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
@RequiredArgsConstructor
public class CustomAuthenticationEntryPoint implements ServerAuthenticationEntryPoint {

  private final ObjectMapper objectMapper;

  @Override
  public Mono<Void> commence(ServerWebExchange exchange, AuthenticationException ex) {
    // The cause in ex is not included, so every failed authentication gets the same fixed text.
    return ApiResponse.write(exchange, objectMapper, HttpStatus.UNAUTHORIZED, "No autorizado");
  }
}
