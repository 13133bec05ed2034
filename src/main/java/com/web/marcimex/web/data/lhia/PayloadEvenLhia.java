/*
 * Lombok generates accessors, equals, hashCode, toString and both constructors for this
 * message-and-events holder.
 */
package com.web.marcimex.web.data.lhia;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class PayloadEvenLhia {
    private String message;
    /**
     * Boxed Boolean, so the no-argument constructor leaves it null rather than false.
     */
    private Boolean hasEvent;
    private String titleEvent;
    private List<String> events;
}
