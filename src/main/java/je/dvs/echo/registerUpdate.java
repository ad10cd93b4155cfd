/*
 * Keeps a versioned register in MongoDB, where each record is a chain of documents sharing an id
 * field and only the version without end_active_timestamp is active. updateRegister checks a JSON
 * update and finds the active version. It then either inserts a first version through addDocument,
 * or closes the active one in updateRegisterDocument and inserts a merged copy with addToRegister.
 * queryRegister returns only active versions, and getCounterValue hands out sequence numbers from
 * a counter collection. All database access goes through the shared MongoConfiguration, which
 * environment connects.
 */
package je.dvs.echo;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Sorts;
import com.mongodb.util.JSON;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import je.dvs.echo.Config.MongoConfiguration;

import org.apache.camel.json.simple.JsonObject;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

@Component
@EnableAutoConfiguration(exclude = {MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
@Import(MongoConfiguration.class)
public class registerUpdate {
    
    @Autowired
    MongoConfiguration configuration;
        
    final String PARENTIDNAME = "_parentid";
    final String ID = "_id";
    final String TIMESTAMP = "timestamp";    
    // A version counts as closed once this field exists; queries and updates match active versions
    // with $exists false on it.
    final String ENDACTIVE ="end_active_timestamp";
    // Used as the _id value of the single counter document, not as a field name.
    final String ITEM_ID = "item_id";
    final String MONGO_QUERY = "mongo_query";
    final String SEQ_NUM = "sequence_value";
            
    // Sets all five connection settings before calling connect, so the connection is opened with
    // these values.
    public void environment(String database, String user, String password, Integer port, String host){
        configuration.setDatabase(database);
        configuration.setUser(user);
        configuration.setPassword(password);
        configuration.setPort(port);
        configuration.setHost(host);
        this.configuration.connect();
    }
    
    public void setConfiguration(MongoConfiguration configuration) {
        this.configuration = configuration;
    }

    // Increments sequence_value on the counter document whose _id is "item_id" and returns the new
    // value: if 5 is stored, the pre-update document holds 5, 6 is returned and 6 is stored. There
    // is no upsert, so without a counter document nothing is created and 0 is returned.
    public int getCounterValue(String counterTableName) {
        
        MongoCollection counterCollection = configuration.getDatabase().getCollection(counterTableName);
        BasicDBObject whereQuery = new BasicDBObject();
        whereQuery.put(ID, ITEM_ID);
        BasicDBObject incValue = new BasicDBObject(SEQ_NUM, 1);
        BasicDBObject intModifier = new BasicDBObject("$inc",incValue);
        //Increment and read in one step: the value before it, plus the increment.
        Document doc = (Document) counterCollection.findOneAndUpdate(whereQuery, intModifier,
                        new FindOneAndUpdateOptions().returnDocument(ReturnDocument.BEFORE));
     
        
        if (doc != null){

             // The stored counter is read as an Integer.
             int id = (Integer) doc.get(SEQ_NUM) + 1; 
            return id;
        }         
        
        return 0;
        
    }    
    
    // Takes the filter as JSON text from the mongo_query entry; if that entry is absent, toString
    // fails and the exception is printed and rethrown.
    public <T> List<Document> queryRegister( JsonObject jsonobject, String collectionName) throws Exception{

        if (jsonobject == null)
            throw new Exception(String.format("Query parameter missing."));
        
        MongoCollection collection = configuration.getDatabase().getCollection(collectionName);
        List<Document>newdocs = new ArrayList<Document>();

        try {            
            String queryString = jsonobject.get(MONGO_QUERY).toString();
            BasicDBObject query = (BasicDBObject) JSON.parse(queryString);
            // Replaces any condition the caller gave on end_active_timestamp, so only active
            // versions are returned.
            query.put(ENDACTIVE, new BasicDBObject("$exists", false));


                List<Document> documents =  (List<Document>) collection.find(query).into(new ArrayList<Document>());
                for (Document doc : documents) {
                newdocs.add(doc);
            }


        }
        catch (Exception e){
            System.out.println("e  " + e.getLocalizedMessage());
            throw e;
        }
        
        return newdocs;
    }
    

    // Throws when the id name or value is null or empty, or when the update has no usable value;
    // otherwise it returns the version that was inserted.
    public Document updateRegister(String jsonString, String idName,  String idValue, String collectionName) throws Exception
                {  
        Document parent;
        Document doc;
        Document newdoc;

        if ( (idName == null) || idName.isEmpty())
        {
            throw new Exception(String.format("Document ID is missing."));
        }

        if ((idValue == null) || idValue.isEmpty())
        {
            throw new Exception(String.format("Document ID is missing."));
        }


        doc = Document.parse(jsonString);

        boolean isValidValueUpdate;

        isValidValueUpdate = false;

        for (Map.Entry<String, Object> entry  : doc.entrySet())
        {
            Object value = entry.getValue();

            // A value counts only if it is not null and its text is not "null" in any case, so
            // {"a":null,"b":"NULL"} is rejected with "There are no values to update!".
            if ((value != null) && !value.toString().equalsIgnoreCase("null"))
            {
            isValidValueUpdate = true;
            break;
            }

        }

        if (isValidValueUpdate == false)
        {
            throw new Exception(String.format("There are no values to update!"));
        }


        MongoCollection collection = configuration.getDatabase().getCollection(collectionName);
        BasicDBObject whereOnID = new BasicDBObject();
        whereOnID.put(idName, idValue);
        // Only active versions match; since more than one match is rejected, the descending
        // timestamp sort does not change which parent is used.
        whereOnID.put(ENDACTIVE, new BasicDBObject("$exists", false));

        List<Document> documents = (List<Document>) collection
                        .find(whereOnID)
                        .sort(Sorts.descending(TIMESTAMP))                 
                        .into(new ArrayList<Document>());




        //Possible that the document hasn't been added yet.
        if (documents.isEmpty())
        {
                // The first version is the parsed update plus the id and a timestamp; here
                // null-valued fields stay as parsed.
                newdoc = addDocument(collection, idName, doc, idValue);
                return newdoc;
        }
        else if (documents.size() > 1)
        {
            throw new Exception(String.format("Multiple documents have been found with id %s", idValue));
        }

        parent = documents.get(0);

        //Update the relevant record.
        newdoc = updateRegisterDocument( collection, idName, doc, parent);

        //Add record to the database.
        addToRegister(collection, newdoc);       
        
        return newdoc;
    }    
    
    // Mutates and returns the given document, adding the id field and the current UTC time in
    // epoch milliseconds.
    public Document addDocument( MongoCollection collection, String UUIDName, Document newdoc,String uuid)  throws Exception
    {        
         ZonedDateTime dt;

         dt = ZonedDateTime.now(ZoneOffset.UTC);
         newdoc.put(UUIDName, uuid);
         newdoc.put(TIMESTAMP, dt.toInstant().toEpochMilli());

         Boolean retvalue = addToRegister(collection, newdoc);

         if (retvalue != true)
         {
            throw new Exception(String.format("Unable to add to the register. Collection or document are null"));
         }

         return newdoc;
    }

    // Removing _id from parentdoc before copying leaves the new version without _id, so insertOne
    // gives it a fresh one; parentdoc itself stays without _id afterwards. The same instant dt
    // ends the parent and stamps the new version, so consecutive versions join without a gap.
    public  Document updateRegisterDocument( MongoCollection collection, String UUIDName, Document update, Document parentdoc)
         {
              ObjectId parentid = parentdoc.get( ID, ObjectId.class);

              ZonedDateTime dt =  ZonedDateTime.now(ZoneOffset.UTC);

              //Remove the id.
              parentdoc.remove(ID);

              //First create the difference doc.
              Document newdoc = createDifferenceDoc(parentdoc, update,false);

              // Matches the parent only while it is still active; if a concurrent update closed it
              // first, the modified count is 0, the exception is thrown and updateRegister never
              // inserts the new version.
              BasicDBObject searchObject = new BasicDBObject(ID, parentid);
              searchObject.put(ENDACTIVE, new BasicDBObject("$exists", false));

              //Update parent record to put end active date, unless another update has already ended it.
              if (collection.updateOne(searchObject, new BasicDBObject("$set", new BasicDBObject(ENDACTIVE, dt.toInstant().toEpochMilli()))).getModifiedCount() == 0)
                  throw new IllegalStateException(String.format("The document with id %s is no longer active.", parentdoc.get(UUIDName)));

              //Include the id field after the difference doc has been created.
              newdoc.put(UUIDName, parentdoc.get(UUIDName));

              // Overwrites the parent's timestamp that the copy carried over.
              newdoc.put(TIMESTAMP, dt.toInstant().toEpochMilli());

              return newdoc;
        }    
    
    // With differenceOnly false it starts from a copy of merge made by a JSON round trip, leaving
    // merge unchanged; with true it starts empty. Each update field whose value is not null or
    // "null" is then written over or added, so parent {a:1,b:2} with update {b:3,c:null} gives
    // {a:1,b:3}.
    private Document createDifferenceDoc(Document merge, Document updatedoc, boolean differenceOnly)  
    {

         Object key, value;
         Document newdoc = differenceOnly ? new Document() : Document.parse(merge.toJson());

         Iterator it =  updatedoc.entrySet().iterator();

         //Firstly we do a a difference on the two.
         while (it.hasNext())
         {                        

            key = ((Map.Entry<String,Object>)it.next()).getKey();

            value = updatedoc.get(key);

            //We should only be adding the fields we're updating.
            if((value != null) && (!value.toString().equalsIgnoreCase("null")))
            {
               if (merge.get(key) != value)
               {
                  //Key && value if it exists otherwise append
                  if (merge.containsKey(key))
                  {
                     newdoc.put((String)key, updatedoc.get(key));
                  }
                  else
                  {
                     newdoc.append((String)key, updatedoc.get(key));
                  }
               }
            }
         }

         return newdoc;
    }

    // Returns false without touching the database when collection or doc is null; otherwise
    // inserts doc and returns true, and insert failures propagate from the driver.
    public boolean addToRegister(MongoCollection collection, Document doc)  
    {

       if ((collection == null) || (doc == null))
          return false;

         collection.insertOne(doc);

         return true;
    }
}
