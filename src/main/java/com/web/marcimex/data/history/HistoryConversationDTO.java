/*
 * Groups one conversation header with its list of items; Lombok supplies the constructors,
 * accessors, a builder and toString.
 */
package com.web.marcimex.data.history;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@ToString
public class HistoryConversationDTO {
	HistoryConversationReq conversation;
	List<HistoryConversationItemReq> items;
}
