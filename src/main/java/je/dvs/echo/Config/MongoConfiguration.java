/*
 * Holds MongoDB connection settings filled in through setters, builds a client from them in
 * connect and hands out the named database. Call order matters: connect must run after the setters
 * and before getDatabase, because client stays null until then.
 */
package je.dvs.echo.Config;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;

import org.springframework.context.annotation.Configuration;

@Configuration
public class MongoConfiguration {

    String database;
    String user;
    String password;
    Integer port;
    String host;
    MongoClient client;

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void connect(){
        ServerAddress address = new ServerAddress(host, port);

        // A null or empty user gives a client with no credential. Otherwise the credential names
        // the database as its source, and password must then be non-null.
        if ((user == null) || user.isEmpty())
            client = new MongoClient(address);
        else
            client = new MongoClient(address, MongoCredential.createCredential(user, database, password.toCharArray()),
                    MongoClientOptions.builder().build());
    }

    public MongoDatabase getDatabase() {
        return client.getDatabase(database);
    }
}
