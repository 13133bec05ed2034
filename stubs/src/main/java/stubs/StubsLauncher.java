// Launcher of the stand-ins for the service's outside servers (local runs only, not the real servers):
// MongoDB (mongo-java-server, memory backend) on 127.0.0.1:27017.
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

public class StubsLauncher {

  public static void main(String[] args) throws Exception {
    MongoServer mongo = new MongoServer(new MemoryBackend() {
      // Actuator's health check asks 'hello', the newer name of 'isMaster'
      @Override
      public Document handleCommand(Channel channel, String database, String command, Document query) {
        return super.handleCommand(channel, database, "hello".equals(command) ? "isMaster" : command, query);
      }
    }.version(ServerVersion.MONGO_5_0)); // the driver of Spring Boot 3.5 refuses wire versions before MongoDB 4.2
    mongo.bind("127.0.0.1", 27017);
    System.out.println("MongoDB stand-in on 127.0.0.1:27017");
    Thread.currentThread().join();
  }
}
