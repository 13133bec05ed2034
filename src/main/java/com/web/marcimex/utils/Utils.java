package com.web.marcimex.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.web.marcimex.web.data.messages.extractData.ExtractDataEntry;
import com.web.marcimex.web.data.messages.extractData.MediaFileType;
import com.web.marcimex.web.data.messages.extractData.MessageData;

import java.util.ArrayList;
import java.util.List;

public class Utils {
  /**
   * Null is returned as is. Length counts UTF-16 units, so a cut can split an emoji: "abcdef" with
   * limit 3 gives "abc". A negative limit on a longer input throws.
   */
  public static String truncateString(String input, int limit) {
    if (input != null && input.length() > limit) {
      return input.substring(0, limit);
    }
    return input;
  }

  /**
   * Order matters: delivery, read and postback win over message. Inside message, is_echo wins over
   * text, and reply_to is tested before plain text because replies also carry text. A null node
   * throws.
   */
  public static String identifyMessageType(JsonNode messagingNode) {
    // Verifica si es un mensaje tipo "delivery"
    if (messagingNode.has(MessageTypeUtils.DELIVERY_TYPE)) {
      return MessageTypeUtils.DELIVERY_TYPE;
    }
    // Verifica si es un mensaje tipo "read"
    if (messagingNode.has(MessageTypeUtils.READ_TYPE)) {
      // Read receipts get the same result as delivery.
      return MessageTypeUtils.DELIVERY_TYPE;
    }
    // Verifica si es un mensaje tipo "postback"
    if (messagingNode.has(MessageTypeUtils.POSTBACK_TYPE)) {
      return MessageTypeUtils.POSTBACK_MESSAGE;
    }
    // Verifica si es un mensaje con datos dentro de "message"
    if (messagingNode.has(MessageTypeUtils.MESSAGE_TYPE)) {
      JsonNode messageNode = messagingNode.get(MessageTypeUtils.MESSAGE_TYPE);
      // Verifica si es tipo "is_echo" dentro de "message"
      if (messageNode.has("is_echo")) {
        return MessageTypeUtils.DELIVERY_TYPE;
      }
      if (messageNode.has(MessageTypeUtils.TEXT_TYPE)
          && messageNode.has(MessageTypeUtils.REPLY_TYPE)) {
        return MessageTypeUtils.REPLY_MESSAGE;
      }

      // Verifica si es tipo "text"
      if (messageNode.has(MessageTypeUtils.TEXT_TYPE)) {
        return MessageTypeUtils.TEXT_MESSAGE;
      }
      // Verifica si es tipo "attachments"
      if (messageNode.has(MessageTypeUtils.ATTACHMENTS_TYPE)) {
        return MessageTypeUtils.MEDIA_MESSAGE;
      }
    }
    // Si no coincide con ninguno, devuelve Unknown
    return MessageTypeUtils.UNKNOWN;
  }

  /**
   * A missing "entry" or "messaging" gives an empty list. Every messaging item, including delivery
   * and UNKNOWN ones, yields one entry.
   */
  public static List<ExtractDataEntry> parseEntries(JsonNode rootNode) {
    List<ExtractDataEntry> entries = new ArrayList<>();

    // Recorre cada objeto dentro del nodo "entry"
    if (rootNode.has("entry")) {
      for (JsonNode entryNode : rootNode.get("entry")) {
        if (entryNode.has("messaging")) {
          for (JsonNode messagingNode : entryNode.get("messaging")) {
            String messageType = identifyMessageType(messagingNode);
            MessageData messaging = mapToMessagingweb(messagingNode, messageType);

            ExtractDataEntry messageModelEntry = new ExtractDataEntry();
            messageModelEntry.setMessageType(messageType);
            messageModelEntry.setMessaging(messaging);
            entries.add(messageModelEntry);
          }
        }
      }
    }

    return entries;
  }

  public static MessageData mapToMessagingweb(JsonNode messagingNode, String type) {
    MessageData messaging = new MessageData();

    // Agrega información del "sender" y del "recipient"
    messaging.setSenderId(messagingNode.path("sender").path("id").asText());
    messaging.setRecipientId(messagingNode.path("recipient").path("id").asText());

    // Extrae "mid" y todo dentro de "message"
    if (messagingNode.has("message")) {
      JsonNode messageNode = messagingNode.get("message");
      // Asigna el atributo "mid" de "message" a "messageId"
      messaging.setMessageId(messageNode.path("mid").asText());
      // Verifica el tipo de mensaje para extraer datos
      if (type.equals(MessageTypeUtils.TEXT_MESSAGE) || type.equals(MessageTypeUtils.REPLY_MESSAGE)) {
        messaging.setMessage(messageNode.path("text").asText());
      }
      // Si es "REPLY_MESSAGE", incluye la información de "reply_to"
      if (type.equals(MessageTypeUtils.REPLY_MESSAGE) && messageNode.has(MessageTypeUtils.REPLY_TYPE)) {
        messaging.setReplyTo(messageNode.path("reply_to").path("mid").asText());
      }

      // Verifica si hay "attachments" para "MEDIA_MESSAGE"
      if (type.equals(MessageTypeUtils.MEDIA_MESSAGE)) {
        // Attachments without payload.url are skipped. files is always set for media, possibly to
        // an empty list.
        List<MediaFileType> fileUrls = new ArrayList<>();
        for (JsonNode attachment : messageNode.path("attachments")) {
          if (attachment.has("payload") && attachment.path("payload").has("url")) {
            String typeAttachment= attachment.path("type").asText();
            String urlAttachment = attachment.path("payload").path("url").asText();
            fileUrls.add(new MediaFileType(typeAttachment, urlAttachment));
          }
        }
        messaging.setFiles(fileUrls);
      }
    }else if (messagingNode.has(MessageTypeUtils.POSTBACK_TYPE)){
      // mid defaults to "" when the postback has none.
      messaging.setMessageId(messagingNode.path("postback").path("mid").asText(""));
      messaging.setMessage(messagingNode.path("postback").path("payload").asText());
    }

    return messaging;
  }
}
