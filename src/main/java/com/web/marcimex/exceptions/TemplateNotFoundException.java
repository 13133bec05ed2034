/*
 * Unchecked exception for a template id that was not found; @ResponseStatus makes Spring answer
 * 404 when it escapes a handler.
 */
package com.web.marcimex.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class TemplateNotFoundException extends RuntimeException {

	private static final long serialVersionUID = -8109731916546831550L;
	private final String id;
    public TemplateNotFoundException(String id) {
        // A null id shows as the text null in the message.
        super("Template with ID " + id + " not found");
        this.id = id;
    }

    public String getId() {
        return id;
    }

}
