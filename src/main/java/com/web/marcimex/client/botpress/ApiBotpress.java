/*
 * Posts any object as JSON to a caller-supplied URL, using a WebClient built from the injected
 * builder. It returns the response body as text and logs both the URL and the body.
 */
package com.web.marcimex.client.botpress;

import com.web.marcimex.client.botpress.service.ApiBotpressService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class ApiBotpress implements ApiBotpressService {

  private static final Logger log = LoggerFactory.getLogger(ApiBotpress.class);

  private final WebClient.Builder webClient;

  @Override
  public Mono<String> notifyWebHook(Object data, String apiUrl) {
    log.info(apiUrl);

    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);

    // A new WebClient is built on each call. A 4xx or 5xx status makes retrieve() signal an error,
    // which reaches the caller unchanged.
    return webClient
      .build()
      .post()
      .uri(apiUrl)
      .headers(httpHeaders -> httpHeaders.addAll(headers))
      .bodyValue(data)
      .retrieve()
      .bodyToMono(String.class)
      .defaultIfEmpty("mensaje entregado")
      .flatMap(response -> {
        // This step only logs: an empty body has already become the fixed text from
        // defaultIfEmpty, so a successful call always emits exactly one String.
        log.info("RESPONSE BOTPRESS HTTP BODY: {}", response);
        return Mono.just(response);
      });
  }

  public ApiBotpress(final WebClient.Builder webClient) {
    this.webClient = webClient;
  }
}
