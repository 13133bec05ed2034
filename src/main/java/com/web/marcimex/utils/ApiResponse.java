/*
 * Uniform JSON envelope of status, message and data; error builds one with null data, and write
 * serializes such an error straight into a reactive response.
 */
package com.web.marcimex.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ApiResponse<T> {
  private int status;
  private String message;
  private T data;

  /**
   * For example, error(404, "x") yields status 404, message "x" and data null.
   */
  public static <T> ApiResponse<T> error(int status, String message) {
    return new ApiResponse<>(status, message, null);
  }

  // Escribe el error como JSON, para los manejadores de seguridad que no pasan por un controlador
  public static Mono<Void> write(ServerWebExchange exchange, ObjectMapper objectMapper, HttpStatus status, String message) {
    var response = exchange.getResponse();
    // Status and Content-Type are set before writeWith, because the headers can no longer change
    // once the body starts writing.
    response.setStatusCode(status);
    response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
    try {
      // The body's status is status.value(), for example 401 for UNAUTHORIZED, so it matches the
      // HTTP status line.
      byte[] body = objectMapper.writeValueAsBytes(error(status.value(), message));
      return response.writeWith(Mono.just(response.bufferFactory().wrap(body)));
    } catch (JsonProcessingException e) {
      // A serialization failure is returned as an error signal in the Mono rather than thrown.
      return Mono.error(e);
    }
  }
}
