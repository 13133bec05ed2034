/*
 * Carries one extracted message as a type string plus its MessageData; Jackson omits null fields
 * when writing and skips unknown properties when reading.
 */
package com.web.marcimex.web.data.messages.extractData;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtractDataEntry {

    private String messageType;

    private MessageData messaging;

}
