/*
 * Handles conversation state changes posted as JSON. A request without conversationId or event
 * gets 400 and no service call. Otherwise callbackId and nick are defaulted and
 * StateConversationService records the new state. If the request carries an initialMessage, a
 * web-channel text message built from the request is forwarded through ThinkAgentService, but only
 * after the state update completes. Success yields 200, and errors are logged and propagated.
 */
package com.web.marcimex.controller;

import com.web.marcimex.data.conversation.state.UpdateStateConversationRequest;
import com.web.marcimex.data.tsa.RequestMessageModel;
import com.web.marcimex.service.StateConversationService;
import com.web.marcimex.service.ThinkAgentService;
import com.web.marcimex.utils.MessageTypeUtils;
import com.web.marcimex.utils.PlatformEnum;

import lombok.AccessLevel;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/state")
@Data
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Slf4j
public class StateController {

    StateConversationService stateConversationService;
    ThinkAgentService thinkAgentService;
    Environment env;

    /**
     * Always answers with the fixed text "hola" and reads no state.
     */
    @GetMapping("/message")
    public Mono<String> getStateConversation() {
        return Mono.just("hola");
    }

    @PostMapping("/updateStateConversation")
    public Mono<ResponseEntity<Void>> updateStateConversation(@RequestBody UpdateStateConversationRequest request) {

        log.info("[updateStateConversation] Request recibido: {}", request);

        String conversationId = request.getConversationId();
        String event = request.getEvent();
        // Only null is tested, so a null callbackId falls back to the tsa.canal.callback.default
        // property while an empty string is kept as it is.
        String callbackId = request.getCallbackId() != null ? request.getCallbackId()
                : env.getProperty("tsa.canal.callback.default");
        // The nick default "N/A" is the value used in the logs, in the state update and in any
        // outgoing message.
        String nick = request.getNick() != null ? request.getNick() : "N/A";

        // The defaults above are computed before this check, but nothing is stored or sent until
        // it passes.
        if (conversationId == null || event == null) {
            log.warn("[updateStateConversation] Request invalido - conversationId: {}, event: {}", conversationId, event);
            return Mono.just(ResponseEntity.badRequest().<Void>build());
        }

        log.info("[updateStateConversation] Actualizando estado - conversationId: {}, event: {}, callbackId: {}, nick: {}",
                conversationId, event, callbackId, nick);

        // then() subscribes to this Mono only after the state update completes successfully. If
        // the update fails, the message is never subscribed.
        Mono<ResponseEntity<Void>> sendMessageMono;

        if (request.getInitialMessage() != null) {
            log.info("[updateStateConversation] Enviando initialMessage al asesor - conversationId: {}, callbackId: {}, nick: {}, initialMessage: {}",
                    conversationId, callbackId, nick, request.getInitialMessage());

            // The callbackUrl field carries the callbackId here, which is either the request's
            // value or the configured default, not a fixed URL.
            RequestMessageModel tasRequest = RequestMessageModel.builder()
                    .id(conversationId)
                    .type(MessageTypeUtils.MESSAGE_TYPE)
                    .nick(nick)
                    .callbackUrl(callbackId)
                    .channel(PlatformEnum.WEB.getPlatform())
                    .payload(RequestMessageModel.Payload.builder()
                            .type(MessageTypeUtils.TYPE_TEXT)
                            .content(request.getInitialMessage())
                            .build())
                    .build();

            // thenReturn maps any outcome of the send to 200, whatever status it reports and even
            // if it completes empty. An error from the send is logged here and then still
            // propagates.
            sendMessageMono = thinkAgentService.sendMessageToTAS(tasRequest)
                    .doOnSuccess(r -> log.info("[updateStateConversation] Mensaje enviado correctamente - conversationId: {}, status: {}",
                            conversationId, r.getStatusCode()))
                    .doOnError(e -> log.error("[updateStateConversation] Error al enviar mensaje - conversationId: {}, error: {}",
                            conversationId, e.getMessage()))
                    .thenReturn(ResponseEntity.ok().build());
        } else {
            log.info("[updateStateConversation] Sin initialMessage, solo se actualiza estado - conversationId: {}", conversationId);
            // With no initialMessage, the state update is the only work done, and the reply is a
            // plain 200.
            sendMessageMono = Mono.just(ResponseEntity.ok().build());
        }

        // then() discards the update's result, so the reply comes only from sendMessageMono. A
        // send error passes through both doOnError handlers and is logged twice.
        return stateConversationService.updateStateConversation(conversationId, event, callbackId, nick)
                .then(sendMessageMono)
                .doOnError(e -> log.error("[updateStateConversation] Error - conversationId: {}, error: {}",
                        conversationId, e.getMessage()));
    }
}
