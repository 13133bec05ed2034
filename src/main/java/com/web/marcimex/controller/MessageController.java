/*
 * Accepts a JSON question on POST /message, logs it, and delegates entirely to RouteService, whose
 * Mono determines the response status and body.
 */
package com.web.marcimex.controller;

import com.web.marcimex.service.RouteService;
import com.web.marcimex.web.data.lhia.RequestQuestionMessage;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/message")
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Slf4j
public class MessageController {

    private final RouteService questionService;

    @PostMapping
    public Mono<ResponseEntity<?>> sendMessage(@RequestBody RequestQuestionMessage request) {
        log.info("Recibida pregunta: {}", request);
        // No error handling is added here, so any status code or failure comes straight from
        // RouteService.sendMessage.
        return questionService.sendMessage(request);
    }
}
