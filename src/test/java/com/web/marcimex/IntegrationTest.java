package com.web.marcimex;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.reactive.AutoConfigureWebTestClient;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

// The real Spring context against mongo-java-server in-process
@SpringBootTest
@AutoConfigureWebTestClient
public abstract class IntegrationTest {

  static final MongoServer MONGO = new MongoServer(new MemoryBackend() {
    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
      return super.handleCommand(channel, database, "hello".equals(command) ? "isMaster" : command, query);
    }
  }.version(ServerVersion.MONGO_5_0));

  static {
    MONGO.bind("127.0.0.1", 0);
  }

  @DynamicPropertySource
  static void properties(DynamicPropertyRegistry registry) {
    registry.add("spring.data.mongodb.uri", () -> MONGO.getConnectionString() + "/marcimex");
  }

  @Autowired
  protected WebTestClient client;

  @Autowired
  protected ReactiveMongoTemplate mongoTemplate;

  @BeforeEach
  void dropCollections() {
    mongoTemplate.getCollectionNames().flatMap(mongoTemplate::dropCollection).blockLast();
  }
}
