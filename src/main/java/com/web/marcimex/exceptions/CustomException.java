/*
 * Unchecked exception that carries the HTTP status to answer with alongside its message, so
 * callers need no throws clause.
 */
package com.web.marcimex.exceptions;

import lombok.Getter;

import org.springframework.http.HttpStatus;

@Getter
public class CustomException extends RuntimeException {

  private final HttpStatus httpStatus;

  public CustomException(String message, HttpStatus httpStatus) {
    super(message);
    this.httpStatus = httpStatus;
  }
}
