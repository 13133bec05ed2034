/*
 * Runs MongoDB aggregation reports over a date range given as ISO yyyy-MM-dd strings, reading the
 * history_conversation and history_conversation_item collections through a reactive template. Each
 * public method widens the range by one day on each side, matches documents by a timestamp, groups
 * them by day string and sorts by day. It then drops groups that fall on the padding days via
 * excludeStartAndEndDates. One method streams the per-day counts; the other two sum them into a
 * single total.
 */
package com.web.marcimex.helpers;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Component
public class HistoryConversationItemHelper {

    final String collectionHistoryConversation = "history_conversation";
    final String collectionHistoryConversationItem = "history_conversation_item";
    private final ReactiveMongoTemplate reactiveMongoTemplate;

    public HistoryConversationItemHelper(ReactiveMongoTemplate reactiveMongoTemplate) {
        this.reactiveMongoTemplate = reactiveMongoTemplate;
    }

    public Flux<Map<String, Object>> getMessagesCountByDay(String startDateParam, String endDateParam) {
        // Throws DateTimeParseException on input not in yyyy-MM-dd form. For start S and end E,
        // the match runs from S-1 at midnight up to but not including E+1 at midnight, so every
        // moment of E is included and the S-1 group is filtered out later.
        LocalDate startDate = LocalDate.parse(startDateParam).minusDays(1);
        LocalDate endDate = LocalDate.parse(endDateParam).plusDays(1);

        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where("createdAt").gte(startDate.atStartOfDay()).lt(endDate.atStartOfDay())),
                Aggregation.project().andExpression("dateToString('%Y-%m-%d', createdAt)").as("dateOnly"),
                Aggregation.group("dateOnly").count().as("count"),
                Aggregation.sort(Sort.Direction.ASC, "_id")
        );

        // Each emitted map holds _id, the day string, and count; the raw Map type is cast
        // unchecked.
        return reactiveMongoTemplate.aggregate(aggregation, collectionHistoryConversationItem, Map.class)
                .filter(map -> excludeStartAndEndDates(map, startDate, endDate))
                .map(map -> (Map<String, Object>) map);
    }
    
    /**
     * Despite the name, this returns one total: the conversations whose updatedAt falls in the
     * range, counted per day and then summed.
     */
    public Mono<Integer> getUsersCountByDay(String startDateParam, String endDateParam) {
        LocalDate startDate = LocalDate.parse(startDateParam).minusDays(1);
        LocalDate endDate = LocalDate.parse(endDateParam).plusDays(1);

        Aggregation aggregation = Aggregation.newAggregation(
        		Aggregation.match(Criteria.where("updatedAt").gte(startDate.atStartOfDay()).lt(endDate.atStartOfDay())),
                Aggregation.project().andExpression("dateToString('%Y-%m-%d', updatedAt)").as("dateOnly"),
                Aggregation.group("dateOnly").count().as("count"),
                Aggregation.sort(Sort.Direction.ASC, "_id")
        );

        return reactiveMongoTemplate.aggregate(aggregation, collectionHistoryConversation, Map.class)
                .filter(map -> excludeStartAndEndDates(map, startDate, endDate))
                .map(data-> data.get("count"))
                .reduce(0,(a,b)-> a+ (Integer) b);
    }
    
    public Mono<Integer> getMessagesCountByRoleAndDateRange(String startDateParam, String endDateParam, List<String> roles) {
        LocalDate startDate = LocalDate.parse(startDateParam).minusDays(1);
        LocalDate endDate = LocalDate.parse(endDateParam).plusDays(1);

        Aggregation aggregation = Aggregation.newAggregation(
        		Aggregation.match(Criteria.where("createdAt").gte(startDate.atStartOfDay()).lt(endDate.atStartOfDay()).and("rol").in(roles)),
                Aggregation.project().andExpression("dateToString('%Y-%m-%d', createdAt)").as("dateOnly"),
                Aggregation.group("dateOnly").count().as("count"),
                Aggregation.sort(Sort.Direction.ASC, "_id")
        );

        return reactiveMongoTemplate.aggregate(aggregation, collectionHistoryConversationItem, Map.class)
                .filter(map -> excludeStartAndEndDates(map, startDate, endDate))
                .map(data-> data.get("count"))
                .reduce(0,(a,b)-> a+ (Integer) b);
    }



    // Drops the padding days added around the requested range
    private boolean excludeStartAndEndDates(Map<String, Object> map, LocalDate startDate, LocalDate endDate) {
        // _id is the dateOnly key produced by the group stage.
        String dateOnly = (String) map.get("_id");
        LocalDate mapDate = LocalDate.parse(dateOnly);
        return !mapDate.equals(startDate) && !mapDate.equals(endDate);
    }
}
