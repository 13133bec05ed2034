/*
 * Exposes a single WebClient.Builder bean; the API client services inject it and call build() for
 * every request.
 */
package com.web.marcimex.client.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
public class WebClientConfig {

    @Bean
    public WebClient.Builder webClient() {
        return WebClient.builder();
    }
}
