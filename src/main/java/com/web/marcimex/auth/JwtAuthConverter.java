/*
 * Turns a JWT that has already been validated into a reactive Spring Security authentication,
 * wrapped in a Mono.
 */
package com.web.marcimex.auth;

import java.util.List;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

// Ninguna regla lee roles: el token ya validado basta para autenticar
@Component
public class JwtAuthConverter implements Converter<Jwt, Mono<AbstractAuthenticationToken>> {

  @Override
  public Mono<AbstractAuthenticationToken> convert(Jwt jwt) {
    // The empty authority list means that scope claims in the token become no granted authorities.
    return Mono.just(new JwtAuthenticationToken(jwt, List.of()));
  }
}
