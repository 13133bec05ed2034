/*
 * One message's extracted fields: sender and recipient ids, message id, text, the replyTo id and
 * its attached files as MediaFileType entries.
 */
package com.web.marcimex.web.data.messages.extractData;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MessageData {

    private String senderId;
    private String recipientId;
    private String messageId;
    private String message;
    private String replyTo;
    private List<MediaFileType> files;

}
