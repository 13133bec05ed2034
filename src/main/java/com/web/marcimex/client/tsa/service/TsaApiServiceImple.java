/*
 * Posts a message model as JSON to a configured messaging endpoint and emits the response body as
 * a String. The target path is addressed by the model's id. The callback URL, base URL, auth
 * header name and token are all read from configuration on each call. The passed model is modified
 * in place before it is sent.
 */
package com.web.marcimex.client.tsa.service;

import com.web.marcimex.client.tsa.TsaApiService;
import com.web.marcimex.data.tsa.RequestMessageModel;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Slf4j
public class TsaApiServiceImple implements TsaApiService {

    WebClient.Builder webClient;
    Environment env;

    @Override
    public Mono<String> sendMessageToAsesor(RequestMessageModel data, String callbackId) {
        // This overwrites whatever callbackUrl the caller had set on the model with the configured
        // value.
        data.setCallbackUrl(env.getProperty("tsa.api.callback.url"));
        String apiUrl = env.getProperty("tsa.api.url.messages");
        String apiHeader = env.getProperty("tsa.api.header");
        String apiToken = env.getProperty("tsa.api.token");
        String sourceId = data.getId();

        Map<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("channel", callbackId);
        uriVariables.put("sourceId", sourceId);
        // Calling encode() before buildAndExpand encodes the template and strictly encodes the
        // expanded values. A '/' or '?' inside the id is therefore percent-encoded and cannot
        // change the path; for example, id "a/b" becomes ".../source/a%2Fb".
        URI fullUri = UriComponentsBuilder.fromUriString(apiUrl + "/source/{sourceId}")
                .encode()
                .buildAndExpand(uriVariables)
                .toUri();
        String fullUrl = fullUri.toString();
        
        log.info("[sendMessageToAsesor] URL: {}", fullUrl);
        log.info("[sendMessageToAsesor] callbackId: {}, sourceId: {}, nick: {}, payload: {}",
            callbackId, sourceId, data.getNick(), data.getPayload());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The token is sent in a header whose name comes from configuration, not in a fixed
        // Authorization header.
        headers.set(apiHeader, apiToken);

        // retrieve() turns non-2xx statuses into errors, which are logged with the full URL and
        // then propagated. doOnSuccess also fires with null when the body is empty.
        return webClient.build()
                .post()
                .uri(fullUri)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(data)
                .retrieve()
                .bodyToMono(String.class)
                .doOnSuccess(response -> log.info("[sendMessageToAsesor] Respuesta TSA: {}", response))
                .doOnError(e -> log.error("[sendMessageToAsesor] Error llamando TSA - url: {}, error: {}", fullUrl, e.getMessage()));
    }
}
