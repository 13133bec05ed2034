/*
 * Message request built through Lombok's builder: id, type, nick, callback URL and channel, with
 * the typed content nested in Payload.
 */
package com.web.marcimex.data.tsa;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RequestMessageModel {
  private String id;
  private String type;
  private String nick;
  private String callbackUrl;
  private String channel;
  private Payload payload;

  @Data
  @Builder
  @AllArgsConstructor
  @NoArgsConstructor
  public static class Payload {
    private String type;
    private String content;
  }
}
