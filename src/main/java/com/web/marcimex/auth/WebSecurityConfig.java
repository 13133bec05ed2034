/*
 * Configures WebFlux security so that most requests need a JWT bearer token, which
 * JwtAuthConverter turns into an Authentication, while a few paths are left open. A custom
 * WebFilter at the authentication stage writes a fixed public user into the reactive context for
 * paths under /message/ and /tsa/. For paths under /api-key/ms/ and /web-marci/state/ it compares
 * a header against configuration, and it rejects mismatches through the shared entry point. Other
 * requests pass on unchanged to JWT authentication and the authorization rules.
 */
package com.web.marcimex.auth;

import com.web.marcimex.interceptors.CustomAccessDeniedHandler;
import com.web.marcimex.interceptors.CustomAuthenticationEntryPoint;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.web.server.WebFilter;

@Configuration
@EnableWebFluxSecurity
public class WebSecurityConfig {

  /**
   * Prefix for API-key paths, used both in the authorization rules and in the filter's prefix
   * check.
   */
  private static String PATH_API_KEY = "/api-key/ms";
  private final JwtAuthConverter jwtAuthConverter;
  private final CustomAuthenticationEntryPoint customAuthenticationEntryPoint;
  private final CustomAccessDeniedHandler customAccessDeniedHandler;
  private final Environment env;

  public WebSecurityConfig(
    JwtAuthConverter jwtAuthConverter,
    CustomAuthenticationEntryPoint customAuthenticationEntryPoint,
    CustomAccessDeniedHandler customAccessDeniedHandler,
    Environment environment
  ) {
    this.jwtAuthConverter = jwtAuthConverter;
    this.customAuthenticationEntryPoint = customAuthenticationEntryPoint;
    this.customAccessDeniedHandler = customAccessDeniedHandler;
    this.env = environment;
  }

  @Bean
  public SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http) {
    // Rules are matched in order and the first match wins. /tsa/ has no permitAll entry, so it is
    // admitted only by the token the filter sets. The API-key paths can reach their authenticated
    // rule only after the filter has accepted the key, because a mismatch ends the exchange inside
    // the filter.
    return http
      .exceptionHandling(exceptionHandling ->
        exceptionHandling
          .authenticationEntryPoint(customAuthenticationEntryPoint)
          .accessDeniedHandler(customAccessDeniedHandler)
      )
      .authorizeExchange(authorize ->
        authorize
          .pathMatchers("/actuator/info")
          .permitAll()
          .pathMatchers("/actuator/health")
          .permitAll()
          .pathMatchers("/message/**")
          .permitAll()
          .pathMatchers("/state/**")
          .permitAll()
          .pathMatchers("/webhook/response")
          .permitAll()
          .pathMatchers("/chat-bp/js/script_motopower.js")
          .permitAll()
          .pathMatchers("/web-marci/state/**")
          .authenticated()
          .pathMatchers(PATH_API_KEY + "/**")
          .authenticated()
          .anyExchange()
          .authenticated()
      )
      .oauth2ResourceServer(oauth2 ->
        oauth2.jwt(jwt -> jwt.jwtAuthenticationConverter(jwtAuthConverter))
      )
      .csrf(csrf -> csrf.disable())
      .addFilterAt(apiKeyAuthenticationFilter(), SecurityWebFiltersOrder.AUTHENTICATION)
      .build();
  }

  /**
   * Each branch that admits a request wraps the rest of the chain with contextWrite, so the
   * Authentication is visible to later filters and handlers of that request only.
   */
  private WebFilter apiKeyAuthenticationFilter() {
    return (exchange, chain) -> {
      String path = exchange.getRequest().getURI().getPath();
      System.out.println(path);

      // The three-argument token constructor marks the token as authenticated, so /message/
      // requests count as logged in without credentials or authorities.
      if (path.startsWith("/message/")) {
        Authentication auth = new UsernamePasswordAuthenticationToken(
          "publicUser",
          null,
          List.of()
        );
        return chain
          .filter(exchange)
          .contextWrite(ReactiveSecurityContextHolder.withAuthentication(auth));
      }
      // This token is what lets /tsa/ requests satisfy the anyExchange().authenticated() rule.
      if (path.startsWith("/tsa/")) {
        Authentication auth = new UsernamePasswordAuthenticationToken(
          "publicUser",
          null,
          List.of()
        );
        return chain
          .filter(exchange)
          .contextWrite(ReactiveSecurityContextHolder.withAuthentication(auth));
      }

      if (path.startsWith(PATH_API_KEY + "/") || path.startsWith("/web-marci/state/")) {
        // Both the header name (API_KEY_HEADER) and the expected value (API_KEY) are read from the
        // Environment on every request. A missing header gives null, and a non-null String never
        // equals null, so the request is rejected.
        String apiKey = exchange.getRequest().getHeaders().getFirst(env.getProperty("API_KEY_HEADER"));
        if (env.getProperty("API_KEY").equals(apiKey)) {
          Authentication auth = new UsernamePasswordAuthenticationToken(
            "apiKeyUser",
            null,
            List.of()
          );
          return chain
            .filter(exchange)
            .contextWrite(ReactiveSecurityContextHolder.withAuthentication(auth));
        } else {
          // A wrong or absent key ends the exchange here through the entry point, passing an
          // anonymous AuthenticationException subclass, and the chain is never called.
          return customAuthenticationEntryPoint.commence(
            exchange,
            new AuthenticationException("No autorizado") {}
          );
        }
      }
      // Any other path continues with no Authentication from this filter, leaving it to JWT
      // authentication or the permitAll rules.
      return chain.filter(exchange);
    };
  }
}
