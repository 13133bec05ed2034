/*
 * Incoming form of a history item that holds createdAt as a string rather than a LocalDateTime, so
 * it has to be parsed before a HistoryConversationItem is built.
 */
package com.web.marcimex.data.history;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
@Data
public class HistoryConversationItemReq {
	private String idPlatform;
	private String platform;
	private String message;
	private String rol;
	private String messageTypeMode;
	private String nick;
	// dd-MM-yyyy HH:mm:ss
	private String createdAt;
}
