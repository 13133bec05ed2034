/*
 * Routes a web question by conversation state. It touches or creates the state record for the
 * platform id, with LHIA as the default state. It then sends the question to the LHIA client when
 * the state is LHIA, and otherwise forwards it as a text message through
 * ThinkAgentService.sendMessageToTAS. Any error along the way becomes a 500 response with no body.
 */
package com.web.marcimex.service.impl;

import com.web.marcimex.client.lhia.LhiaApiService;
import com.web.marcimex.data.tsa.RequestMessageModel;
import com.web.marcimex.service.RouteService;
import com.web.marcimex.service.StateConversationService;
import com.web.marcimex.service.ThinkAgentService;
import com.web.marcimex.utils.MessageTypeUtils;
import com.web.marcimex.utils.PlatformEnum;
import com.web.marcimex.utils.StatusUtil;
import com.web.marcimex.web.data.lhia.RequestQuestionMessage;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class RouteServiceImpl implements RouteService {

    private static final Logger log = LoggerFactory.getLogger(RouteServiceImpl.class);

    private final LhiaApiService lhiaApiService;
    private final StateConversationService stateConversationService;
    private final ThinkAgentService thinkAgentService;
    private final Environment env;

    @Override
    public Mono<ResponseEntity<?>> sendMessage(RequestQuestionMessage request) {
        String conversationId = request.getIdentificador();
        String usuario = "Default";
        // Read on every call. If the property is missing, this is null and is passed on as the
        // default callback.
        String callbackDefault = env.getProperty("tsa.canal.callback.default");

        // The state record is keyed by the platform id, not by this identificador. If that lookup
        // completes empty, sendMessage emits nothing. The LHIA request always sends the user
        // "Default".
        log.info("Procesando mensaje para conversacion: {}", conversationId);

        // Preparar el request para LHIA (con el identificador ya asignado)
        RequestQuestionMessage lhiaRequest = new RequestQuestionMessage(
                request.getQuestion(),
                request.getIdPlatform(),
                request.getPlatform(),
                conversationId,
                usuario,
                request.getDescripcion());

        // Crea la conversacion o actualiza la existente
        return stateConversationService
                .touchOrCreateConversation(request.getIdPlatform(), StatusUtil.ST_LHIA, callbackDefault)
                .flatMap(state -> {
                    // Si el estado es LHIA, enviar a LHIA service
                    if (StatusUtil.ST_LHIA.equals(state.getStateConversation())) {
                        // A null state fails this equals check and takes the TAS branch.
                        log.info("Estado LHIA, enviando a LHIA: {}", conversationId);
                        // The LHIA reply becomes the body of a 200 response.
                        return lhiaApiService.questionV3(lhiaRequest)
                                .map(ResponseEntity::ok);
                    }

                    // Si no es estado LHIA (ej. ASESOR), enviar directo a TAS
                    log.info("Estado {}, enviando a asesor: {}", state.getStateConversation(), conversationId);

                    String urlBase = env.getProperty("tsa.api.url.messages");
                    // fullUrl is used only in the log line below. Each "{channel}" in the
                    // configured template is replaced by the callback, and "/source/" plus the
                    // platform id is appended. With no template it reads "N/A/source/" plus the
                    // id. If a template exists but the callback is null, replace throws
                    // NullPointerException, which ends as a 500.
                    String fullUrl = (urlBase != null ? urlBase.replace("{channel}", callbackDefault) : "N/A")
                            + "/source/" + request.getIdPlatform();

                    // Builds a text message carrying the platform id, the WEB channel, the nick
                    // "default", the configured callback and the question as content.
                    RequestMessageModel tasRequest = RequestMessageModel.builder()
                            .id(request.getIdPlatform())
                            .type(MessageTypeUtils.MESSAGE_TYPE)
                            .nick("default")
                            .callbackUrl(callbackDefault)
                            .channel(PlatformEnum.WEB.getPlatform())
                            .payload(RequestMessageModel.Payload.builder()
                                    .type(MessageTypeUtils.TYPE_TEXT)
                                    .content(request.getQuestion())
                                    .build())
                            .build();

                    log.info("[sendMessage->TAS] URL destino: {}", fullUrl);
                    log.info("[sendMessage->TAS] Payload: id={}, nick={}, channel={}, content={}",
                            tasRequest.getId(), tasRequest.getNick(), tasRequest.getChannel(),
                            tasRequest.getPayload().getContent());

                    return thinkAgentService.sendMessageToTAS(tasRequest);
                })
                .onErrorResume(e -> {
                    log.error("Error al procesar la pregunta: {}", e.getMessage());
                    // Catches failures from the state call, LHIA, TAS or the URL building. The
                    // cause is logged by message only.
                    return Mono.just(ResponseEntity.internalServerError().build());
                });
    }

}
