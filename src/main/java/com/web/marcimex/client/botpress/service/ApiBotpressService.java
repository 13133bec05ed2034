/*
 * Contract for posting data to a webhook URL and receiving the reply body reactively.
 */
package com.web.marcimex.client.botpress.service;

import reactor.core.publisher.Mono;

public interface ApiBotpressService {
  Mono<String> notifyWebHook(Object data, String apiUrl);
}
