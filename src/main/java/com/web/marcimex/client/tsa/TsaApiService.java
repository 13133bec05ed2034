/*
 * Declares a reactive send of a message model, emitting the remote response body as text.
 */
package com.web.marcimex.client.tsa;

import com.web.marcimex.data.tsa.RequestMessageModel;

import reactor.core.publisher.Mono;

public interface TsaApiService {

    Mono<String> sendMessageToAsesor(RequestMessageModel data, String callbackId);

}
