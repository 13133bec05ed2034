/*
 * Exercises the /history-conversation endpoints through the full application, with Mongo seeded
 * straight through the repositories. The tests cover paging and regex filtering of conversations,
 * paging of one conversation's items, migration of an old conversation, per-day message counts and
 * a role report over a date range. Each request carries a mock JWT, so the secured routes open
 * without a signed token.
 */
package com.web.marcimex.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.mockJwt;

import com.web.marcimex.Documents.HistoryConversation;
import com.web.marcimex.Documents.HistoryConversationItem;
import com.web.marcimex.IntegrationTest;
import com.web.marcimex.Repository.HistoryConversationItemRepository;
import com.web.marcimex.Repository.HistoryConversationRepository;

import java.time.LocalDateTime;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

class HistoryConversationControllerTest extends IntegrationTest {

  @Autowired
  HistoryConversationRepository conversations;

  @Autowired
  HistoryConversationItemRepository items;

  /**
   * keyValues alternates names and values and needs at least one pair; an odd count or an empty
   * call throws ArrayIndexOutOfBoundsException. The first pair starts the form and the loop adds
   * the rest.
   */
  private WebTestClient.ResponseSpec postForm(String path, String... keyValues) {
    var form = BodyInserters.fromFormData(keyValues[0], keyValues[1]);
    for (int i = 2; i < keyValues.length; i += 2) {
      form.with(keyValues[i], keyValues[i + 1]);
    }
    return client.mutateWith(mockJwt()).post().uri("/history-conversation" + path).body(form).exchange();
  }

  /**
   * Only idPlatform and updatedAt vary, and updatedAt decides the sort order checked below.
   */
  private HistoryConversation conversation(String idPlatform, LocalDateTime updatedAt) {
    var conversation = new HistoryConversation(idPlatform, "nick", "web");
    conversation.setUpdatedAt(updatedAt);
    return conversation;
  }

  /**
   * createdAt must be an ISO local date-time such as "2026-01-05T12:00:00"; only the conversation
   * id, role and time vary.
   */
  private HistoryConversationItem item(String idPlatform, String rol, String createdAt) {
    return new HistoryConversationItem(idPlatform, "web", "m", rol, "LHIA", "nick", LocalDateTime.parse(createdAt));
  }

  @Test
  void conversationsComeNewestFirstAPageAtATimeAndFilterByRegex() {
    var day = LocalDateTime.of(2026, 1, 5, 12, 0);
    conversations.saveAll(java.util.List.of(conversation("web-1", day), conversation("web-2", day.plusHours(1)),
        conversation("app-3", day.plusHours(2)))).blockLast();

    // Descending by updatedAt gives app-3 (+2h), web-2 (+1h), web-1. Page 0 of size 2 holds the
    // first two, totalPages is ceil(3/2) = 2, and the page is not the last.
    postForm("/conversation", "page", "0", "size", "2", "sortDirection", "desc").expectStatus().isOk()
        .expectBody()
        .jsonPath("$.content[*].idPlatform").isEqualTo(java.util.List.of("app-3", "web-2"))
        .jsonPath("$.totalElements").isEqualTo(3)
        .jsonPath("$.totalPages").isEqualTo(2)
        .jsonPath("$.last").isEqualTo(false);

    // The regex ^web keeps web-1 and web-2; with no sortDirection the expected order is still
    // newest first.
    postForm("/conversation", "filterValue", "^web", "page", "0", "size", "10").expectStatus().isOk()
        .expectBody()
        .jsonPath("$.content[*].idPlatform").isEqualTo(java.util.List.of("web-2", "web-1"))
        .jsonPath("$.totalElements").isEqualTo(2)
        .jsonPath("$.last").isEqualTo(true);

    // The totals count only the filtered set: 2 matches in pages of 1 give totalPages 2.
    postForm("/conversation", "filterValue", "^web", "page", "0", "size", "1").expectStatus().isOk()
        .expectBody()
        .jsonPath("$.content[*].idPlatform").isEqualTo(java.util.List.of("web-2"))
        .jsonPath("$.totalElements").isEqualTo(2)
        .jsonPath("$.totalPages").isEqualTo(2)
        .jsonPath("$.last").isEqualTo(false);
  }

  @Test
  void itemsOfOneConversationComeAPageAtATime() {
    items.saveAll(java.util.List.of(item("c1", "USER", "2026-01-05T12:00:00"), item("c1", "LHIA", "2026-01-05T12:01:00"),
        item("c1", "USER", "2026-01-05T12:02:00"), item("c2", "USER", "2026-01-05T12:03:00"))).blockLast();

    // c1 has three items. Page 1 of size 2 in ascending order skips 12:00 and 12:01, leaving only
    // 12:02. The c2 item is not counted, so totalElements is 3.
    postForm("/conversation-item", "idPlatform", "c1", "page", "1", "size", "2", "sortDirection", "asc")
        .expectStatus().isOk()
        .expectBody()
        .jsonPath("$.content.length()").isEqualTo(1)
        .jsonPath("$.content[0].createdAt").isEqualTo("2026-01-05T12:02:00")
        .jsonPath("$.totalElements").isEqualTo(3)
        .jsonPath("$.last").isEqualTo(true);
  }

  @Test
  void migrationStoresTheConversationAndItsItemsWithTheirDates() {
    // Item dates come as dd-MM-yyyy HH:mm:ss, so "03-02-2025" is read day first, as the assertion
    // below expects.
    String body = """
        {"conversation": {"idPlatform": "old-1", "nick": "Ana", "platform": "web"},
         "items": [{"idPlatform": "old-1", "platform": "web", "message": "hola", "rol": "USER",
                    "messageTypeMode": "NORMAL", "nick": "Ana", "createdAt": "03-02-2025 08:15:30"}]}
        """;

    client.mutateWith(mockJwt()).post().uri("/history-conversation/migrate-conversation")
        .contentType(MediaType.APPLICATION_JSON).bodyValue(body).exchange().expectStatus().isOk();

    assertThat(conversations.findByIdPlatform("old-1").block().getNick()).isEqualTo("Ana");
    assertThat(items.findAll().collectList().block()).singleElement()
        .satisfies(item -> assertThat(item.getCreatedAt()).isEqualTo(LocalDateTime.of(2025, 2, 3, 8, 15, 30)));
  }

  @Test
  void migrationWithAMalformedDateAnswers500WithTheApiResponse() {
    // An ISO date-time does not fit the migration's date pattern, so the request fails.
    String body = """
        {"conversation": {"idPlatform": "old-2", "nick": "Ana", "platform": "web"},
         "items": [{"idPlatform": "old-2", "createdAt": "2025-02-03T08:15:30"}]}
        """;

    // A failure answers 500 with a body that carries status and message.
    client.mutateWith(mockJwt()).post().uri("/history-conversation/migrate-conversation")
        .contentType(MediaType.APPLICATION_JSON).bodyValue(body).exchange()
        .expectStatus().isEqualTo(500)
        .expectBody().jsonPath("$.status").isEqualTo(500).jsonPath("$.message").exists();
  }

  @Test
  void messagesForDayCountsEachDayAndLeavesOutThePaddingDays() {
    items.saveAll(java.util.List.of(item("c1", "USER", "2026-01-04T12:00:00"), item("c1", "USER", "2026-01-05T12:00:00"),
        item("c1", "LHIA", "2026-01-05T13:00:00"), item("c1", "USER", "2026-01-07T12:00:00"),
        item("c1", "USER", "2026-01-08T12:00:00"))).blockLast();

    // The items on 01-04 and 01-08 are out of range. 01-05 counts 2 and 01-07 counts 1, while
    // 01-06, which has no items, gets no zero entry at all.
    postForm("/messages-for-day", "startDate", "2026-01-05", "endDate", "2026-01-07").expectStatus().isOk()
        .expectBodyList(Map.class).value(days -> assertThat(days).containsExactly(
            Map.of("_id", "2026-01-05", "count", 2), Map.of("_id", "2026-01-07", "count", 1)));
  }

  @Test
  void reportCountsSessionsAndMessagesByRole() {
    var day = LocalDateTime.of(2026, 1, 5, 12, 0);
    conversations.saveAll(java.util.List.of(conversation("c1", day), conversation("c2", day.plusDays(1)),
        conversation("c3", day.minusDays(1)))).blockLast();
    items.saveAll(java.util.List.of(item("c1", "USER", "2026-01-05T12:00:00"), item("c1", "BOT", "2026-01-05T12:01:00"),
        item("c1", "LHIA", "2026-01-06T12:02:00"), item("c2", "ASESOR", "2026-01-06T12:03:00"),
        item("c2", "USER", "2026-01-04T12:00:00"))).blockLast();

    // Range 01-05..01-06. userSession is 2 (c1 and c2, not c3 on 01-04). messagesBot is 2, since
    // both BOT and LHIA count. messagesAssessor is 1 (ASESOR). messagesUser is 1, because the USER
    // item on 01-04 is out of range.
    postForm("/report-information", "startDate", "2026-01-05", "endDate", "2026-01-06").expectStatus().isOk()
        .expectBody(Map.class).isEqualTo(
            Map.of("userSession", 2, "messagesBot", 2, "messagesAssessor", 1, "messagesUser", 1));
  }
}
