/*
 * Handles messages arriving from the web chat. It refreshes the conversation state, routes the
 * message by that state, and then stores it in history. identificarWebhook calls
 * processWebhookMessage, which gets the state from StateConversationService, forwards the message
 * (to Botpress for NORMAL, to the TSA agent for ASESOR and THINKAGENT) and then saves the history
 * entry. sendMessageToWeb handles the opposite direction and hands TSA replies to
 * ThinkAgentService.
 */
package com.web.marcimex.service.impl;

import com.web.marcimex.client.botpress.service.ApiBotpressService;
import com.web.marcimex.data.tsa.RequestMessageModel;
import com.web.marcimex.service.HistoryConversationItemService;
import com.web.marcimex.service.StateConversationService;
import com.web.marcimex.service.ThinkAgentService;
import com.web.marcimex.service.WebhookService;

import java.util.Map;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class WebhookServiceImpl implements WebhookService {

    private static final Logger log = LoggerFactory.getLogger(WebhookServiceImpl.class);
    private final StateConversationService stateConversationService;
    private final HistoryConversationItemService historyConversationItemService;
    private final ThinkAgentService thinkAgentService;
    private final ApiBotpressService apiBotpressService;
    private final Environment env;

    @Override
    public Mono<ResponseEntity<?>> identificarWebhook(RequestMessageModel request) {
        // The catch only covers exceptions thrown while the pipeline is being built. Errors inside
        // the Mono are absorbed by processWebhookMessage, which leaves this method emitting
        // nothing.
        try {
            log.info("Procesando webhook: {}", request);
            return processWebhookMessage(request)
                    .flatMap(response -> {
                        log.info("Respuesta procesada: {}", response);
                        // The body is always {"status":"ok"}, whatever state was resolved.
                        Map<String, Object> map = Map.of("status", "ok");
                        return Mono.just(ResponseEntity.ok(map));
                    });
        } catch (Exception e) {
            log.error("Error al procesar el mensaje", e);
            return Mono.just(ResponseEntity.ok("Error al procesar el mensaje"));
        }
    }

    // ************************************************WEB********************************************************

    private Mono<ResponseEntity<?>> processWebhookMessage(RequestMessageModel request) {
        log.info("Recibiendo mensaje de webhook: {}", request);
        return stateConversationService.validateConversationAndGetStatusConversation(request)
                .flatMap(status -> {
                    log.info("Estado de la conversación: {}", status);
                    // Routing completes with no value for the known states, and then() ignores
                    // that, so history is saved only after forwarding finishes. A forwarding error
                    // skips the history save.
                    return handleStatusSwitch(status, request)
                            .then(historyConversationItemService.saveConversationFromWebhookWeb(request, status)) // ⬅️ Guardar el mensaje
                            .thenReturn(status);
                })
                .onErrorResume(e -> {
                    // Every error is logged and turned into an empty result, so the caller
                    // receives no ResponseEntity.
                    log.error("Error procesando el mensaje: {}", e.getMessage(), e);
                    return Mono.empty();
                })
                .map(response -> ResponseEntity.ok(response));
    }

    private Mono<RequestMessageModel> handleStatusSwitch(String status, RequestMessageModel request) {
        // Compares against literal state names. Any other status value is not forwarded anywhere,
        // but its history entry is still saved.
        switch (status) {
            case "NORMAL":
                return handleNormalCase(request);
            case "ASESOR":
                return handleAsesorCase(request);
            case "THINKAGENT":
                return handleAsesorCase(request);
            default:
                return Mono.just(request);
        }
    }

    private Mono<RequestMessageModel> handleNormalCase(RequestMessageModel request) {
        log.info("Notificando mensaje a Botpress");
        String apiUrl = env.getProperty("botpress.webhook.web");
        // The Botpress reply is only logged; returning empty lets the caller continue with the
        // history save.
        return apiBotpressService.notifyWebHook(request, apiUrl)

                .flatMap(response -> {
                    log.info("Respuesta de Botpress: {}", response);
                    return Mono.empty();
                });
    }


    private Mono<RequestMessageModel> handleAsesorCase(RequestMessageModel requestMessageModel) {
        // Both ASESOR and THINKAGENT reach this method. The TSA send resolves the stored or
        // default callback and rewrites the request's type and channel.
        return thinkAgentService.sendMessageToTAS(requestMessageModel)
                .flatMap(response -> {
                    log.info("Respuesta de Botpress: {}", response);
                    return Mono.empty();
                });
    }

    // fin de handleAsesorCase

    @Override
    public Mono<ResponseEntity<String>> sendMessageToWeb(RequestMessageModel requestMessageModel) {
        log.info("data de BotpressDTO {}", requestMessageModel);
        return thinkAgentService.sendMessageToWebFromTSA(requestMessageModel)
                .flatMap(response -> {
                    log.info("Mensaje enviado correctamente: {}", response);
                    return Mono.just(response);
                })
                .onErrorResume(e -> {
                    log.error("Error al enviar el mensaje", e);
                    return Mono.error(e);
                });
    }

}
