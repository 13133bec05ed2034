/*
 * Keeps a per-conversation routing state and callback id in a store reached through
 * ConversationDAO, with every operation returned as a Reactor Mono.
 * validateConversationAndGetStatusConversation reads the stored state (NORMAL when absent) and
 * checks whether the incoming text is a command word. It then resolves the callback, from the
 * store or else the attention-channel property, and upserts the record through updateConversation,
 * emitting the state that was saved. updateConversation and validateAndUpdateChat share one upsert
 * pattern: check existence, then load and modify, or create, then save. touchOrCreateConversation
 * uses the same pattern but only refreshes the timestamp of an existing record.
 */
package com.web.marcimex.service.impl;

import com.web.marcimex.Documents.StateConversation;
import com.web.marcimex.Repository.Services.ConversationDAO;
import com.web.marcimex.data.tsa.RequestMessageModel;
import com.web.marcimex.service.StateConversationService;
import com.web.marcimex.utils.StatusUtil;

import java.time.LocalDateTime;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
@Data
public class StateConversationServiceImpl implements StateConversationService {

    private static final Logger log = LoggerFactory.getLogger(StateConversationServiceImpl.class);

    private final ConversationDAO conversationDAO;

    private final Environment env;


    @Override
    public Mono<String> validateConversationAndGetStatusConversation(RequestMessageModel dataEntry) {
        // Fallback callback, read from configuration on each call and used only when the stored
        // conversation yields no callback.
        String defaultCallback = env.getProperty("tsa.canal.callback.atencion");
        String conversationId = dataEntry.getId();

        // A conversation with no stored state is treated as NORMAL, so the flatMap still runs and
        // the record gets created.
        return getStatusConversation(conversationId)
                .defaultIfEmpty(StatusUtil.ST_NORMAL)
                .flatMap(status -> {
                    // Null when the message is not one of the command words, or when the content
                    // is null.
                    String statusIdentified = validateMessageIfUserRequestAnEventStatus(dataEntry.getPayload().getContent());
                    // The advisor request gets its own log line; the saved state is the identified
                    // one, just as in the branch below.
                    if (statusIdentified != null && statusIdentified.equals(StatusUtil.ST_ASESOR)) {
                        log.info("SOLICITANDO EN MODO ASESOR: callbackId: {}, modo {}, usuario {}", defaultCallback, statusIdentified, conversationId);
                        return getCallbackIdFromConversationId(conversationId)
                                .defaultIfEmpty(defaultCallback)
                                .flatMap(callbackId -> {
                                    log.info("callbackId: {}, modo {}, usuario {}", callbackId, statusIdentified, conversationId);
                                    return updateConversation(conversationId, statusIdentified, callbackId)
                                            .flatMap(conversation -> Mono.just(conversation.getStateConversation()));
                                });
                    }

                    return getCallbackIdFromConversationId(conversationId)
                            .defaultIfEmpty(defaultCallback)
                            .flatMap(callbackId -> {
                                log.info("callbackId: {}, modo {}, usuario {}", callbackId, statusIdentified, conversationId);
                                // A detected command replaces the stored state; otherwise the
                                // current state is saved again, which only refreshes updatedAt and
                                // reactivates the record. Example: stored state LHIA and message
                                // "hola" gives null here, so LHIA is rewritten.
                                return updateConversation(conversationId, statusIdentified == null ? status : statusIdentified, callbackId)
                                        .flatMap(conversation -> Mono.just(conversation.getStateConversation()));
                            });
                });
    }

    /**
     * Matches only when the whole message equals a command word, so "quiero un asesor" returns
     * null. The checks run in order and the first match wins.
     */
    private String validateMessageIfUserRequestAnEventStatus(String message) {
        log.info("Validando si requiere cambio de estado con el mensaje: {}", message);
        if (message != null) {
            // replaceAll treats " " as a regex for a literal space, so only spaces are removed and
            // tabs or newlines stay; "Fina lizar" becomes "FINALIZAR".
            String messageCleaned = message.replaceAll(" ", "").toUpperCase();
            if (messageCleaned.equalsIgnoreCase(StatusUtil.ST_ASESOR)) {
                log.info("El usuario solicita hablar con un asesor");
                return StatusUtil.ST_ASESOR;
            }
            if (messageCleaned.equalsIgnoreCase(StatusUtil.ST_LHIA)) {
                log.info("El usuario solicita hablar con lhia");
                return StatusUtil.ST_LHIA;
            }
            if (messageCleaned.equalsIgnoreCase(StatusUtil.ST_FINALIZAR)) {
                log.info("El usuario solicita finalizar la conversación");
                return StatusUtil.ST_FINALIZAR;
            }
            if (messageCleaned.equalsIgnoreCase(StatusUtil.ST_CAMPANA)) {
                log.info("El usuario solicita hablar con campaña");
                return StatusUtil.ST_CAMPANA;
            }
        }
        log.info("El mensaje no solicita un cambio de estado");
        return null;
    }

    @Override
    public Mono<String> getStatusConversation(String conversationId) {
        // Completes empty when no state is stored; every caller in this class turns that into
        // NORMAL.
        return conversationDAO.getStatusConversationByConversationId(conversationId);
    }

    @Override
    public Mono<String> getCallbackIdFromConversationId(String conversationId) {
        log.info("Obteniendo callbackId de la conversación: {}", conversationId);
        // Completes empty when there is no conversation or it has no callback, and callers supply
        // a default.
        return conversationDAO.getCallbackByConversationId(conversationId);
    }

    @Override
    public Mono<StateConversation> updateConversation(String conversationId, String stateConversation, String callback) {
        // Upsert in two steps, an existence check and then a load or create, each a separate DAO
        // call.
        return conversationDAO.existsByConversationId(conversationId)
                .flatMap(exists -> {
                    if (exists) {
                        log.warn("La conversacion existe, actualizando conversación: {}, callback {}", conversationId, callback);
                        return conversationDAO.findByConversationId(conversationId)
                                .flatMap(conversation -> {
                                    // Any update marks the conversation active again, whatever its
                                    // previous flag.
                                    conversation.setActive(true);
                                    conversation.setStateConversation(stateConversation);
                                    conversation.setUpdatedAt(LocalDateTime.now());
                                    // A null callback leaves the stored callback unchanged instead
                                    // of clearing it.
                                    if (callback != null) {
                                        conversation.setCallbackId(callback);
                                    }
                                    return conversationDAO.save(conversation);
                                });
                    } else {
                        log.warn("La conversacion no existe, creando conversación: {}", conversationId);
                        // The callback is passed as given, so a record created here may hold a
                        // null callback.
                        StateConversation newConversation = new StateConversation(conversationId, stateConversation, callback);
                        return conversationDAO.save(newConversation);
                    }
                });
    }

    @Override
    public Mono<Void> updateStateByConversationId(String conversationId, String state) {
        // The status lookup always emits because of the default, so the chain always reaches the
        // callback lookup.
        return getStatusConversation(conversationId)
                .defaultIfEmpty(StatusUtil.ST_NORMAL)
                .flatMap(status -> getCallbackIdFromConversationId(conversationId)
                        .map(Optional::of)
                        .defaultIfEmpty(Optional.empty()) // sin conversación o sin callback: se guarda sin callback
                        .flatMap(callbackId -> validateAndUpdateChat(conversationId, state, callbackId.orElse(null))
                                .then()));
    }

    @Override
    public Mono<Void> validateAndUpdateChat(String conversationId, String stateConversation, String callback) {

        System.out.println("cerrando");
        return conversationDAO.existsByConversationId(conversationId)
                .flatMap(exists -> {
                    log.warn("estado: {}", exists);
                    if (exists) {
                        return conversationDAO.findByConversationId(conversationId)
                                .flatMap(conversation -> {
                                    conversation.setActive(true);
                                    conversation.setStateConversation(stateConversation);
                                    conversation.setUpdatedAt(LocalDateTime.now());
                                    if (callback != null) {
                                        conversation.setCallbackId(callback);
                                    }
                                    return conversationDAO.save(conversation)
                                            .then();
                                });
                    } else {
                        // Without a callback, the two-argument constructor is used, so no callback
                        // is passed at creation.
                        StateConversation newConversation = callback == null
                                ? new StateConversation(conversationId, stateConversation)
                                : new StateConversation(conversationId, stateConversation, callback);
                        return conversationDAO.save(newConversation)
                                .then();
                    }
                });
    }

    @Override
    public Mono<Void> validateStateAsesor(String conversationId) {
        return getStatusConversation(conversationId)
                .defaultIfEmpty(StatusUtil.ST_NORMAL)
                .flatMap(status -> {
                    // A missing state counts as NORMAL here, so an unknown conversation is created
                    // directly in the advisor state.
                    if (!status.equals(StatusUtil.ST_ASESOR)) {
                        return getCallbackIdFromConversationId(conversationId)
                                .map(Optional::of)
                                .defaultIfEmpty(Optional.empty()) // sin conversación o sin callback: se guarda sin callback
                                .flatMap(callbackId -> validateAndUpdateChat(conversationId, StatusUtil.ST_ASESOR, callbackId.orElse(null))
                                        .then());
                    }
                    return Mono.empty();
                });
    }

    @Override
    public Mono<Void> updateStateConversation(String conversationId, String event, String callback, String nick) {
        log.info("Actualizando conversación: {}, estado: {}, callback: {}", conversationId, event, callback);
        // Normalizes case and spaces: " think agent " becomes "THINKAGENT". A null event throws
        // here when the method is called, before any Mono exists.
        event = event.toUpperCase().trim().replace(" ", "");
        switch (event) {
            // BOT and NORMAL both map to the NORMAL state.
            case "BOT":
                return validateAndUpdateChat(conversationId, StatusUtil.ST_NORMAL, callback);
            case "NORMAL":
                return validateAndUpdateChat(conversationId, StatusUtil.ST_NORMAL, callback);
            case "LHIA":
                return validateAndUpdateChat(conversationId, StatusUtil.ST_LHIA, callback);
            case "CAMPANA":
                return validateAndUpdateChat(conversationId, StatusUtil.ST_CAMPANA, callback);
            case "THINKAGENT":
                return validateAndUpdateChat(conversationId, StatusUtil.ST_THINKAGENT, callback);
            // Any unrecognized event, including names such as ASESOR, falls back to the LHIA
            // state.
            default:
                return validateAndUpdateChat(conversationId, StatusUtil.ST_LHIA, callback);
        }
    }

    @Override
    public Mono<Void> validateAndUpdateChatFromMetaTemplate(String conversationId, String canalCallback, String campaignMessage, String categoria) {
        throw new UnsupportedOperationException("Unimplemented method 'validateAndUpdateChatFromMetaTemplate'");
    }


    @Override
    public Mono<StateConversation> touchOrCreateConversation(String conversationId, String stateConversation, String callback) {
        return conversationDAO.existsByConversationId(conversationId)
                .flatMap(exists -> {
                    if (exists) {
                        log.info("Conversacion existe, actualizando fecha: {}", conversationId);
                        return conversationDAO.findByConversationId(conversationId)
                                .flatMap(conversation -> {
                                    conversation.setUpdatedAt(LocalDateTime.now());
                                    return conversationDAO.save(conversation);
                                });
                    } else {
                        log.info("Conversacion no existe, creando: {}", conversationId);
                        StateConversation newConversation = new StateConversation(conversationId, stateConversation,callback);
                        return conversationDAO.save(newConversation);
                    }
                });
    }

}
