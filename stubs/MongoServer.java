// A stand-in for a MongoDB server, in memory, for trying the component on a machine that has none.
// It hands the work to de.bwaldvogel's mongo-java-server (MemoryBackend); nothing is kept when it stops.
// Run: java -cp <the project's Maven classpath> stubs/MongoServer.java [port]   (27017 when none is given)
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServer {

    public static void main(String[] args) throws InterruptedException {
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT")).setLevel(ch.qos.logback.classic.Level.INFO);
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        de.bwaldvogel.mongo.MongoServer server = new de.bwaldvogel.mongo.MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
