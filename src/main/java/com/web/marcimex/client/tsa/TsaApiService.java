package com.web.marcimex.client.tsa;

import com.web.marcimex.data.tsa.RequestMessageModel;

import reactor.core.publisher.Mono;

public interface TsaApiService {

    Mono<String> sendMesssageToAsesor(RequestMessageModel data, String callbackId);

}
