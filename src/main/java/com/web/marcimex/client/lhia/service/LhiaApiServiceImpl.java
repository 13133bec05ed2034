/*
 * Sends a question to an HTTP API through two chained POSTs. The first gets an access token from a
 * Keycloak token endpoint, using form credentials read from configuration. The second posts the
 * question as JSON with that token in a Bearer header. questionV3 fixes the order: callQuestionV3
 * runs only after getToken emits a token, so a failed token request means the question is never
 * sent. Both requests build a fresh WebClient from the injected builder and log their outcome
 * without swallowing errors.
 */
package com.web.marcimex.client.lhia.service;

import com.web.marcimex.client.lhia.LhiaApiService;
import com.web.marcimex.data.keycloak.TokenKeyCloakModel;
import com.web.marcimex.web.data.lhia.RequestQuestionMessage;
import com.web.marcimex.web.data.lhia.ResponseLhia;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Slf4j
public class LhiaApiServiceImpl implements LhiaApiService {

    WebClient.Builder webClient;
    Environment env;

    @Override
    public Mono<ResponseLhia> questionV3(RequestQuestionMessage request) {
        // A new token is requested on every call and nothing is cached, so each question costs two
        // HTTP round trips.
        return getToken()
                .flatMap(token -> callQuestionV3(request, token));
    }

    private Mono<String> getToken() {
        String keycloakUrl = env.getProperty("lhia.keycloak") + "/token";

        // The four credential fields go in a URL-encoded form body, which matches the Content-Type
        // header set below.
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        formData.add("username", env.getProperty("lhia.api.questionv3.keycloak.username"));
        formData.add("password", env.getProperty("lhia.api.questionv3.keycloak.password"));
        formData.add("client_id", env.getProperty("lhia.api.questionv3.keycloak.client_id"));
        formData.add("grant_type", env.getProperty("lhia.api.questionv3.keycloak.grant_type"));

        log.info("Obteniendo token de Keycloak: {}", keycloakUrl);

        // Only the access token string is kept from the token response. retrieve() turns a 4xx or
        // 5xx status into an error signal, and doOnError only logs it, so a rejected login reaches
        // the caller of questionV3 as an error.
        return webClient.build()
                .post()
                .uri(keycloakUrl)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .body(BodyInserters.fromFormData(formData))
                .retrieve()
                .bodyToMono(TokenKeyCloakModel.class)
                .map(TokenKeyCloakModel::getAccessToken)
                .doOnNext(token -> log.info("Token obtenido correctamente"))
                .doOnError(e -> log.error("Error al obtener token de Keycloak: {}", e.getMessage()));
    }

    private Mono<ResponseLhia> callQuestionV3(RequestQuestionMessage request, String token) {
        String apiUrl = env.getProperty("lhia.api.questionv3.url");

        log.info("Llamando a lhia questionV3: {} | body: {}", apiUrl, request);

        // The question object is serialized as the JSON body. An error status from this endpoint,
        // such as a rejected or expired token, also surfaces as an error from the returned Mono
        // after being logged.
        return webClient.build()
                .post()
                .uri(apiUrl)
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .bodyValue(request)
                .retrieve()
                .bodyToMono(ResponseLhia.class)
                .doOnNext(response -> log.info("Respuesta lhia questionV3: {}", response))
                .doOnError(e -> log.error("Error al llamar a lhia questionV3: {}", e.getMessage()));
    }
}
