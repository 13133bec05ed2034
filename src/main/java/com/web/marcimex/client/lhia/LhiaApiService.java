/*
 * Declares the reactive call that sends a question request and emits the single ResponseLhia
 * reply.
 */
package com.web.marcimex.client.lhia;

import com.web.marcimex.web.data.lhia.RequestQuestionMessage;
import com.web.marcimex.web.data.lhia.ResponseLhia;

import reactor.core.publisher.Mono;

public interface LhiaApiService {
    Mono<ResponseLhia> questionV3(RequestQuestionMessage request);
}
