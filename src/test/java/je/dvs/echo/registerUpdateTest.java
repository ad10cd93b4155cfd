/*
 * Tests registerUpdate against an in-memory MongoDB server that is started once for the class,
 * with one Spring context shared by every test and the database dropped after each one. The cases
 * cover inserting and versioning records by a key field, querying only active versions, the
 * sequence counter under parallel calls and the messages of refused updates.
 */
package je.dvs.echo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mongodb.client.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import org.apache.camel.json.simple.JsonObject;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

class registerUpdateTest {

    static MongoServer server;
    static ConfigurableApplicationContext context;
    static registerUpdate register;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        // Port 0 lets the system pick a free port, which is read back through getLocalAddress when
        // the register is set up.
        server.bind("127.0.0.1", 0);
        context = SpringApplication.run(registerUpdate.class);
        register = context.getBean(registerUpdate.class);
        register.environment("echo", null, null, server.getLocalAddress().getPort(), "127.0.0.1");
    }

    @AfterAll
    static void stop() {
        context.close();
        server.shutdownNow();
    }

    @AfterEach
    void clear() {
        // Dropping after each test keeps the shared counter and register collections from leaking
        // between tests.
        register.configuration.getDatabase().drop();
    }

    MongoCollection<Document> collection(String name) {
        return register.configuration.getDatabase().getCollection(name);
    }

    List<Document> active() {
        // A version without end_active_timestamp counts as the current one.
        return collection("register").find(Document.parse("{end_active_timestamp: {$exists: false}}")).into(new ArrayList<>());
    }

    @Test
    void updateRegisterAddsNewRecord() throws Exception {
        Document doc = register.updateRegister("{\"name\": \"a\"}", "record_id", "1", "register");

        assertEquals("1", doc.get("record_id"));
        assertNotNull(doc.get("timestamp"));
        // Exactly one active version exists, and it equals the returned document.
        assertEquals(List.of(doc), active());
        assertFalse(register.addToRegister(collection("register"), null));
    }

    @Test
    void updateRegisterVersionsActiveRecord() throws Exception {
        Document first = register.updateRegister("{\"name\": \"a\", \"city\": \"x\"}", "record_id", "1", "register");
        // A null city keeps "x" from the active version instead of clearing it.
        Document second = register.updateRegister("{\"name\": \"b\", \"city\": null}", "record_id", "1", "register");

        assertEquals("b", second.get("name"));
        assertEquals("x", second.get("city"));
        assertEquals("1", second.get("record_id"));
        assertEquals(List.of(second), active());
        // The superseded version stays stored but now carries end_active_timestamp.
        assertNotNull(collection("register").find(new Document("_id", first.get("_id"))).first().get("end_active_timestamp"));
        // Passing the already closed first version as the current one is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> register.updateRegisterDocument(collection("register"), "record_id", new Document("name", "c"), first));
        // The refused call leaves the active set unchanged.
        assertEquals(List.of(second), active());
    }

    @Test
    void queryRegisterReturnsActiveMatches() throws Exception {
        register.updateRegister("{\"name\": \"a\"}", "record_id", "1", "register");
        Document current = register.updateRegister("{\"name\": \"b\"}", "record_id", "1", "register");
        register.updateRegister("{\"name\": \"c\"}", "record_id", "2", "register");
        JsonObject query = new JsonObject();
        query.put("mongo_query", "{\"record_id\": \"1\"}");

        // Only the active version of record 1 is returned: the closed version and record 2 are
        // both left out.
        assertEquals(List.of(current), register.queryRegister(query, "register"));
        assertRefused("Query parameter missing.", () -> register.queryRegister(null, "register"));
        query.put("mongo_query", "{\"record_id\": ");
        // Truncated JSON in mongo_query must make the call throw.
        assertThrows(Exception.class, () -> register.queryRegister(query, "register"));
    }

    @Test
    void getCounterValueIncrements() {
        register.addToRegister(collection("counters"), new Document("_id", "item_id").append("sequence_value", 0));

        assertEquals(1, register.getCounterValue("counters"));
        assertEquals(2, register.getCounterValue("counters"));
        // 200 parallel calls must give 200 distinct values, so no increment is lost or handed out
        // twice.
        assertEquals(200, IntStream.range(0, 200).parallel().map(i -> register.getCounterValue("counters")).distinct().count());
        // A collection with no seeded counter yields 0.
        assertEquals(0, register.getCounterValue("empty"));
    }

    @Test
    void updateRegisterRefuses() {
        assertRefused("Document ID is missing.", () -> register.updateRegister("{\"name\": \"a\"}", "", "1", "register"));
        assertRefused("Document ID is missing.", () -> register.updateRegister("{\"name\": \"a\"}", "record_id", null, "register"));
        // When every field is null, nothing is left to update.
        assertRefused("There are no values to update!", () -> register.updateRegister("{\"name\": null}", "record_id", "1", "register"));
        // Inserting two documents with the same id directly skips versioning and sets up the
        // duplicate refusal.
        collection("register").insertMany(List.of(new Document("record_id", "1"), new Document("record_id", "1")));
        assertRefused("Multiple documents have been found with id 1",
                () -> register.updateRegister("{\"name\": \"a\"}", "record_id", "1", "register"));
    }

    void assertRefused(String message, Executable call) {
        // Compares the exact message, not just the exception type.
        assertEquals(message, assertThrows(Exception.class, call).getMessage());
    }
}
