/*
 * Receives webhook messages on three POST endpoints. Each endpoint binds the JSON body to a
 * RequestMessageModel, prints it to standard output, and returns WebhookService's Mono as the
 * response. Only /api-key/ms/messages goes through identificarWebhook. /webhook/response and
 * /tsa/message both call sendMessageToWeb, so they differ only in path.
 */
package com.web.marcimex.controller;

import com.web.marcimex.data.tsa.RequestMessageModel;
import com.web.marcimex.service.WebhookService;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RequiredArgsConstructor
@Data
@RestController
@RequestMapping("")
public class WebHookController {
	private static final Logger log = LoggerFactory.getLogger(WebHookController.class);
	private final WebhookService webhookService;

	@PostMapping("/api-key/ms/messages")
	public Mono<ResponseEntity<?>> receiveMessage(@RequestBody RequestMessageModel requestMessageModel) {
		// The printed text comes from RequestMessageModel's toString.
		System.out.println("Received message: " + requestMessageModel);
		return webhookService.identificarWebhook(requestMessageModel);
	}

	@PostMapping("/webhook/response")
	public Mono<ResponseEntity<String>> responseMessage(@RequestBody RequestMessageModel requestMessageModel) {
		System.out.println("Response message: " + requestMessageModel);
		return webhookService.sendMessageToWeb(requestMessageModel);
	}

	@PostMapping("/tsa/message")
	public Mono<ResponseEntity<String>> responseMessageTsa(@RequestBody RequestMessageModel requestMessageModel) {
		System.out.println("Response message: " + requestMessageModel);
		return webhookService.sendMessageToWeb(requestMessageModel);
	}

}
