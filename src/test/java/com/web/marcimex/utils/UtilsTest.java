/*
 * Feeds one Messenger-style webhook payload to Utils.parseEntries and checks that each messaging
 * event becomes one ExtractDataEntry, typed by its shape, with sender, recipient, text, reply,
 * files and ids filled in.
 */
package com.web.marcimex.utils;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.web.marcimex.web.data.messages.extractData.ExtractDataEntry;

import java.util.List;

import org.junit.jupiter.api.Test;

class UtilsTest {

  @Test
  void parseEntriesTypesAndFillsEachMessengerEntry() throws Exception {
    // Six events: plain text, a reply, two attachments, a postback, a delivery receipt and an
    // echo.
    String payload = """
        {"entry": [{"messaging": [
          {"sender": {"id": "s1"}, "recipient": {"id": "r1"}, "message": {"mid": "m1", "text": "hola"}},
          {"sender": {"id": "s1"}, "message": {"mid": "m2", "text": "si", "reply_to": {"mid": "m1"}}},
          {"sender": {"id": "s1"}, "message": {"mid": "m3", "attachments": [
            {"type": "image", "payload": {"url": "http://img/1.png"}}, {"type": "fallback", "payload": {}}]}},
          {"sender": {"id": "s1"}, "postback": {"mid": "m4", "payload": "VER_CARRITO"}},
          {"sender": {"id": "s1"}, "delivery": {"mids": ["m1"]}},
          {"sender": {"id": "s1"}, "message": {"mid": "m5", "is_echo": true, "text": "eco"}}
        ]}]}
        """;

    List<ExtractDataEntry> entries = Utils.parseEntries(new ObjectMapper().readTree(payload));

    // reply_to makes REPLY_MESSAGE, attachments make MEDIA_MESSAGE and postback makes
    // POSTBACK_MESSAGE; both the receipt and the echo come back as lowercase "delivery".
    assertThat(entries).extracting(ExtractDataEntry::getMessageType).containsExactly(
        "TEXT_MESSAGE", "REPLY_MESSAGE", "MEDIA_MESSAGE", "POSTBACK_MESSAGE", "delivery", "delivery");
    assertThat(entries.get(0).getMessaging().getSenderId()).isEqualTo("s1");
    assertThat(entries.get(0).getMessaging().getRecipientId()).isEqualTo("r1");
    assertThat(entries.get(0).getMessaging().getMessage()).isEqualTo("hola");
    assertThat(entries.get(1).getMessaging().getReplyTo()).isEqualTo("m1");
    // The fallback attachment with an empty payload is left out, so only the image remains.
    assertThat(entries.get(2).getMessaging().getFiles()).singleElement()
        .satisfies(file -> assertThat(file.getUrl()).isEqualTo("http://img/1.png"));
    assertThat(entries.get(3).getMessaging().getMessageId()).isEqualTo("m4");
    // For a postback, its mid becomes the message id and its payload the message text.
    assertThat(entries.get(3).getMessaging().getMessage()).isEqualTo("VER_CARRITO");
    // The echo's text is not kept.
    assertThat(entries.get(5).getMessaging().getMessage()).isNull();
  }
}
