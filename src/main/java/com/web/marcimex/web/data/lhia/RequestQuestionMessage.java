/*
 * Question request: the question text with the platform user id and platform, plus the
 * identificador, usuario and descripcion fields.
 */
package com.web.marcimex.web.data.lhia;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RequestQuestionMessage {
    private String question;
    private String idPlatform;
    private String platform;
    private String identificador;
    private String usuario;
    private String descripcion;
}
