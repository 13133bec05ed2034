/*
 * MongoDB document class with only an id field; Lombok supplies its accessors.
 */
package com.web.marcimex.Documents;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document
public class ResponseModel {

  @Id
  private String id;
}
