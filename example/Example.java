// An example caller of registerUpdate; it needs a MongoDB server (stubs/MongoServer.java stands in for one).
// Run: java -cp target/classes:<the project's Maven classpath> example/Example.java [host] [port]
import com.mongodb.client.MongoDatabase;
import je.dvs.echo.Config.MongoConfiguration;
import je.dvs.echo.registerUpdate;
import org.apache.camel.json.simple.JsonObject;
import org.bson.Document;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

public class Example {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;

        ConfigurableApplicationContext context = SpringApplication.run(registerUpdate.class);
        registerUpdate register = context.getBean(registerUpdate.class);
        register.environment("echo", "", "", port, host);
        MongoDatabase database = context.getBean(MongoConfiguration.class).getDatabase();
        // Dropping first removes data from earlier runs, so the counter starts from the seeded 0
        // and p1 has no older versions.
        database.drop();

        // Seeds the counter at 0, so the two calls below should print 1 and then 2, as the test
        // asserts.
        register.addToRegister(database.getCollection("counters"), new Document("_id", "item_id").append("sequence_value", 0));
        System.out.println("counter: " + register.getCounterValue("counters"));
        System.out.println("counter: " + register.getCounterValue("counters"));

        System.out.println("record: " + register.updateRegister("{\"name\": \"Ada\", \"city\": \"London\"}", "person_id", "p1", "people").toJson());
        // Only city is given, so the test's rules say the new version keeps name Ada and the first
        // version gets closed.
        System.out.println("new version: " + register.updateRegister("{\"city\": \"Paris\"}", "person_id", "p1", "people").toJson());

        JsonObject query = new JsonObject();
        query.put("mongo_query", "{\"person_id\": \"p1\"}");
        // Queries return only active versions, so this should print just the Paris version.
        for (Document doc : register.queryRegister(query, "people"))
            System.out.println("query: " + doc.toJson());
        context.close();
    }
}
