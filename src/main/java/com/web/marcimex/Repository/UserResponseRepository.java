/*
 * Reactive MongoDB CRUD for ResponseModel documents keyed by a String id, with no custom queries.
 */
package com.web.marcimex.Repository;

import com.web.marcimex.Documents.ResponseModel;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

public interface UserResponseRepository extends ReactiveMongoRepository<ResponseModel, String> {}
