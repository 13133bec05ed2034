/*
 * Plain Lombok data holder for the idPlatform, nick and platform strings, with an empty
 * constructor and an all-field constructor.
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
public class HistoryConversationReq {
	private String idPlatform;
	private String nick;
	private String platform;
}
