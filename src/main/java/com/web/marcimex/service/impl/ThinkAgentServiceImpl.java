/*
 * Relays messages between the web chat and the TSA agent service, and back out through the
 * Botpress webhook. Outbound, sendMessageToTAS(model) stamps the message type and web channel and
 * resolves the callback, from the stored conversation or else the default property. It then sends
 * through TsaApiService and answers with a fixed 200 text. redirectLhiaConversationToTSA sends
 * with the sales callback and then sets the conversation state to THINKAGENT. Inbound,
 * sendMessageToWebFromTSA forwards the TSA message to Botpress, sets the state to THINKAGENT and
 * stores a history item, turning failures in those last two steps into a 500 response.
 */
package com.web.marcimex.service.impl;

import com.web.marcimex.Documents.HistoryConversationItem;
import com.web.marcimex.Repository.Services.ConversationDAO;
import com.web.marcimex.client.botpress.service.ApiBotpressService;
import com.web.marcimex.client.tsa.TsaApiService;
import com.web.marcimex.data.dto.BotpressDTO;
import com.web.marcimex.data.tsa.RequestMessageModel;
import com.web.marcimex.service.HistoryConversationItemService;
import com.web.marcimex.service.StateConversationService;
import com.web.marcimex.service.ThinkAgentService;
import com.web.marcimex.utils.EventsUtils;
import com.web.marcimex.utils.MessageTypeUtils;
import com.web.marcimex.utils.PlatformEnum;
import com.web.marcimex.utils.StatusUtil;

import java.util.UUID;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class ThinkAgentServiceImpl implements ThinkAgentService {

    private static final Logger log = LoggerFactory.getLogger(ThinkAgentServiceImpl.class);

    private final TsaApiService tsaApiService;
    private final StateConversationService stateConversationService;
    private final HistoryConversationItemService historyConversationItemService;
    private final Environment env;
    private final ConversationDAO conversationDAO;
    private final ApiBotpressService apiBotpressService;

    @Override
    public Mono<ResponseEntity<String>> sendMessageToTAS(RequestMessageModel requestMessageModel) {
        log.info("[sendMessageToTAS] Iniciando envio - id: {}, channel: {}, nick: {}, payload: {}",
                requestMessageModel.getId(),
                requestMessageModel.getChannel(),
                requestMessageModel.getNick(),
                requestMessageModel.getPayload());

        // These setters modify the caller's object. Later steps that reuse the same request, such
        // as history saving in the webhook flow, see the overwritten type and channel.
        requestMessageModel.setType(MessageTypeUtils.MESSAGE_TYPE);
        requestMessageModel.setChannel(PlatformEnum.WEB.getPlatform());

        log.info("[sendMessageToTAS] Request preparado - id: {}, type: {}, channel: {}",
                requestMessageModel.getId(),
                requestMessageModel.getType(),
                requestMessageModel.getChannel());

        return sendMessage(requestMessageModel);
    }

    private Mono<ResponseEntity<String>> sendMessage(RequestMessageModel requestMessageModel) {
        log.info("[sendMessage] Buscando callbackId para conversationId: {}", requestMessageModel.getId());

        // Uses the stored callback for the conversation, or the default TSA callback property when
        // none is stored.
        return conversationDAO.getCallbackByConversationId(requestMessageModel.getId())
                .defaultIfEmpty(env.getProperty("tsa.canal.callback.default"))
                .flatMap(callbackId -> {
                    log.info("[sendMessage] CallbackId resuelto: {} para conversationId: {}", callbackId,
                            requestMessageModel.getId());
                    return sendMessageToTAS(requestMessageModel, callbackId);
                });
    }

    /**
     * The TSA response is only logged; the caller always gets the same 200 text. If the TSA call
     * completes empty, this Mono is empty too.
     */
    public Mono<ResponseEntity<String>> sendMessageToTAS(RequestMessageModel requestMessageModel, String callbackId) {
        return tsaApiService.sendMessageToAsesor(requestMessageModel, callbackId)
                .flatMap(response -> {
                    log.info("response webhook {}", response);
                    return Mono.just(ResponseEntity.ok("Message sent to ThinkAgent"));
                });
    }

    @Override
    public Mono<ResponseEntity<String>> redirectLhiaConversationToTSA(RequestMessageModel requestMessageModel) {
        // Always uses the sales callback and ignores any callback stored for the conversation.
        // Unlike the single-argument sendMessageToTAS, this path sets the channel but leaves the
        // message type as received.
        String callbackId = env.getProperty("tsa.canal.callback.ventas");


        requestMessageModel.setChannel(PlatformEnum.WEB.getPlatform());
        return sendMessageToTAS(requestMessageModel, callbackId)
                .flatMap(response -> {
                    log.info("response webhook {}", response);
                    // The state changes to THINKAGENT only after the send has emitted, so a failed
                    // or empty send leaves the state as it was.
                    return stateConversationService.updateStateByConversationId(requestMessageModel.getId(), StatusUtil.ST_THINKAGENT)
                            .then(Mono.just(ResponseEntity.ok("Message sent to ThinkAgent")));
                });
    }


    @Override
    public Mono<ResponseEntity<String>> sendMessageToWebFromTSA(RequestMessageModel requestMessageModel) {
        log.info("RequestMessageModel {}", requestMessageModel);

        return processMessageFromTsa(requestMessageModel)
                .flatMap(response -> {
                    log.info("Message sent to messenger: {} ", response);

                    // The history item stores the message content with THINKAGENT in both state
                    // positions, along with the nick.
                    HistoryConversationItem historyConversationItem = new HistoryConversationItem(
                            requestMessageModel.getId(), PlatformEnum.WEB.getPlatform(),
                            requestMessageModel.getPayload().getContent(), StatusUtil.ST_THINKAGENT,
                            StatusUtil.ST_THINKAGENT, requestMessageModel.getNick());

                    // Update state conversation
                    return stateConversationService.updateStateByConversationId(requestMessageModel.getId(),
                            StatusUtil.ST_THINKAGENT)
                            .then(historyConversationItemService.save(historyConversationItem).thenReturn(historyConversationItem))
                            .flatMap(savedItem -> {
                                if (null == savedItem) {
                                    return Mono
                                            .error(new RuntimeException("Error al guardar el histórico de conversación"));
                                }
                                log.info("Historial de conversación guardado");
                                return Mono.just(response);
                            })
                            .onErrorResume(error -> {
                                log.error("Error guardando historial de conversación", error);
                                // Dependiendo del caso, puedes retornar una respuesta específica
                                return Mono.just(ResponseEntity.status(500).body("Error guardando historial"));
                            });
                });
    }

    private Mono<ResponseEntity<String>> processMessageFromTsa(RequestMessageModel requestMessageModel) {
        String apiUrl = env.getProperty("botpress.webhook.web");
        // The conversation id fills two positions of the Botpress payload.
        BotpressDTO dtoBotpressModel = new BotpressDTO(
                requestMessageModel.getId(),
                requestMessageModel.getChannel(),
                requestMessageModel.getId(),
                requestMessageModel.getNick(),
                requestMessageModel.getPayload().getType(),
                requestMessageModel.getPayload().getContent());

        String message = requestMessageModel.getPayload().getContent();
        String typeMessage = requestMessageModel.getPayload().getType();

        // The special markers are checked only for non-null text messages; every other message
        // goes straight to the final webhook call.
        if (null != message && typeMessage.equals(MessageTypeUtils.TYPE_TEXT)) {
            // The chat-closed marker is checked first, so a message containing both markers is
            // forwarded rather than dropped.
            if (message.contains(EventsUtils.CHAT_CERRADO_TSA)) {
                return apiBotpressService.notifyWebHook(dtoBotpressModel, apiUrl)
                        .flatMap(messageMetaId -> Mono.just(ResponseEntity.ok(messageMetaId)));
            }

            if (message.contains(EventsUtils.MENSAJE_ELIMINADO)) {
                log.info("Mensaje de eliminación ignorado");
                // The deleted-message notice is not forwarded. A random UUID stands in for the
                // message id so the caller still continues and records history.
                return Mono.just(ResponseEntity.ok(UUID.randomUUID().toString()));
            }
        }

        return apiBotpressService.notifyWebHook(dtoBotpressModel, apiUrl)
                .flatMap(messageMetaId -> Mono.just(ResponseEntity.ok(messageMetaId)));
    }

}
