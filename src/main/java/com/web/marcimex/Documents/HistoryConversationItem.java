/*
 * MongoDB document in the history_conversation_item collection, one stored message keyed by
 * platform user id and platform, with its text, role, message type mode, nick and creation time.
 */
package com.web.marcimex.Documents;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "history_conversation_item")
public class HistoryConversationItem {

  @Id
  private String id;
  private String idPlatform;
  private String platform;
  private String message;
  private String rol;
  private String messageTypeMode;
  private String nick;
  private LocalDateTime createdAt;

  public HistoryConversationItem(String idPlatform, String platform, String message, String rol,
      String messageTypeMode, String nick) {
    // Delegates to the seven-argument form with LocalDateTime.now(), so a new message gets the
    // time it was built.
    this(idPlatform, platform, message, rol, messageTypeMode, nick, LocalDateTime.now());
  }

  // Usado en la migración, conserva la fecha original del mensaje
  public HistoryConversationItem(String idPlatform, String platform, String message, String rol,
      String messageTypeMode, String nick, LocalDateTime createdAt) {
    // Passes a null id to the Lombok all-args constructor, so Spring Data MongoDB assigns one on
    // insert.
    this(null, idPlatform, platform, message, rol, messageTypeMode, nick, createdAt);
  }
}
