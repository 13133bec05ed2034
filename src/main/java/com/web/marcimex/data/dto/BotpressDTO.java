/*
 * Flat carrier for a Botpress message: conversation and user ids, channel, nick, message type and
 * text, with Lombok accessors and constructors.
 */
package com.web.marcimex.data.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BotpressDTO {
  private String conversationId;
  private String channel;
  private String userId;
  private String nick;
  private String messageType;
  private String text;
}
