/*
 * Turns exceptions thrown while handling web requests into HTTP responses. Spring sends each
 * exception to the handler whose declared type is closest to the thrown class, so the Exception
 * handler only gets what no other handler here matches. Four handlers wrap an ApiResponse.error
 * body, built from a numeric status and a message, in a Mono. The TemplateNotFoundException
 * handler instead returns a plain ResponseEntity holding a one-entry map. Only the two generic
 * handlers log.
 */
package com.web.marcimex.interceptors;

import com.web.marcimex.exceptions.CustomException;
import com.web.marcimex.exceptions.TemplateNotFoundException;
import com.web.marcimex.utils.ApiResponse;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@RestControllerAdvice
public class GlobalExceptionHandler {

  private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

  /**
   * Fallback for non-runtime exceptions. It logs the full stack trace and answers 500 with a fixed
   * message, so the exception text never reaches the client.
   */
  @ExceptionHandler(Exception.class)
  public Mono<ResponseEntity<ApiResponse<Object>>> handleGlobalException(Exception ex, ServerWebExchange exchange) {
    // Log the exception
    log.error("ERROR", ex);

    // Construct the custom error response
    ApiResponse<Object> response = ApiResponse.error(
        HttpStatus.INTERNAL_SERVER_ERROR.value(), "Ha ocurrido un error, no se logró culminar el proceso.");

    return Mono.just(new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR));
  }

  /**
   * Gives the same 500 response for RuntimeException. A RuntimeException subclass that has its own
   * handler in this class goes to that handler instead.
   */
  @ExceptionHandler(RuntimeException.class)
  public Mono<ResponseEntity<ApiResponse<Object>>> handleGlobalException(RuntimeException ex, ServerWebExchange exchange) {
    // Log the exception
    log.error("ERROR", ex);

    // Construct the custom error response
    ApiResponse<Object> response = ApiResponse.error(
        HttpStatus.INTERNAL_SERVER_ERROR.value(), "Ha ocurrido un error, no se logró culminar el proceso.");

    return Mono.just(new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR));
  }

  // Manejador para TemplateNotFoundException
  @ExceptionHandler(TemplateNotFoundException.class)
  public ResponseEntity<Map<String, String>> handleTemplateNotFoundException(TemplateNotFoundException ex) {
    Map<String, String> errorResponse = new HashMap<>();
    // The body becomes {"message": exception message}. A null message is stored as a null value,
    // which HashMap allows.
    errorResponse.put("message", ex.getMessage());

    // Retorna un HTTP 404 Not Found
    return new ResponseEntity<>(errorResponse, HttpStatus.NOT_FOUND);
  }

  /**
   * Both the status code in the body and the HTTP status come from the exception, and its message
   * is passed to the client unchanged. Nothing is logged.
   */
  @ExceptionHandler(CustomException.class)
  public Mono<ResponseEntity<ApiResponse<Object>>> handleGlobalException(CustomException ex, ServerWebExchange exchange) {
    // Construct the custom error response
    ApiResponse<Object> response = ApiResponse.error(
        ex.getHttpStatus().value(), ex.getMessage());

    return Mono.just(new ResponseEntity<>(response, ex.getHttpStatus()));
  }

  // Manejo de AsyncRequestTimeoutException
  // Captura el error de tiempo de espera de la solicitud
  @ExceptionHandler(AsyncRequestTimeoutException.class)
  public Mono<ResponseEntity<ApiResponse<Object>>> handleAsyncRequestTimeoutException(ServerWebExchange exchange) {
    // No se registra el error en el log
    ApiResponse<Object> response = ApiResponse.error(
        HttpStatus.REQUEST_TIMEOUT.value(),
        "La solicitud ha tardado demasiado tiempo en procesarse.");

    // Answers 408 with a fixed message. Only the exchange is declared, because the exception
    // itself is never read.
    return Mono.just(new ResponseEntity<>(response, HttpStatus.REQUEST_TIMEOUT));
  }
}
