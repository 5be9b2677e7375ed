/*
 * Brings each DEVICE_BACKUP_OVERVIEW report's isUserActive flag in line with the active flag of
 * the USER document that has the same userName. main reads mongoIP, mongoPort and cloudName from
 * the properties file named by args[0], walks every report, looks up its user, and writes a $set
 * on the report's _id when the two flags differ as text. Reports whose user is missing or has no
 * active value are skipped.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.Iterator;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class UpdateBackupOverviewReport {
	
	public static void main(String[] args) throws Exception {
		
		PropertiesConfiguration config = null;
		config = new PropertiesConfiguration(args[0]);

		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		String cloudName = config.getProperty("cloudName").toString();
		
		if (!StringUtils.isEmpty(mongoIP) && !StringUtils.isEmpty(mongoPort)) {
			System.out.println(new StringBuilder().append("mongo IP:").append(mongoIP).toString());
		
				System.out.println(new StringBuilder().append("mongoIP :").append(mongoIP).toString());
				System.out.println(new StringBuilder().append("ip :").append(mongoPort).toString());
				
				MongoClientURI uri = 
						new MongoClientURI(
								new StringBuilder().append("mongodb://DB_USER:DB_PASSWORD@")
											.append(mongoIP).append(":")
											.append(mongoPort).append("/parablu001")
											.toString());
				
				MongoClient client = new MongoClient(uri);
				MongoDatabase db = client.getDatabase(uri.getDatabase());
				MongoCollection userCollection = db.getCollection("USER");
				MongoCollection deviceBkpOverviewCollection = db.getCollection("DEVICE_BACKUP_OVERVIEW");
				Document user =null;
				Document doc =null;
				try {
					FindIterable<Document> bkpoverviewReports = deviceBkpOverviewCollection.find();
					for (Iterator iterator = bkpoverviewReports.iterator(); iterator.hasNext(); ) {
						doc = (Document) iterator.next();
						// first() returns the earliest USER document with that userName, or null
						// when none matches.
						user = (Document) userCollection.find(new Document("userName",doc.getString("userName"))).first();
						// A report whose user is gone, or has no active flag, is left as it is.
						if (user == null || user.getBoolean("active") == null) {
							continue;
						}
						boolean active = user.getBoolean("active");
						// The flags are compared as strings, so a report with no isUserActive
						// value reads as "null", differs from both true and false, and gets the
						// flag written.
						if(!(String.valueOf(active)).equalsIgnoreCase(String.valueOf(doc.getBoolean("isUserActive")))) {
							System.out.println(new StringBuilder().append("duuid").append(doc.getObjectId("_id")).toString());
							System.out.println(new StringBuilder().append("userName....  ").
									append(doc.getString("userName")).append("deviceName....  ")
									.append(doc.getString("deviceName")).toString());
							System.out.println(new StringBuilder().append("existing value from user table....")
									.append(active).append("  existing value from device backup overview table....")
									.append(doc.getBoolean("isUserActive")).toString());
							BasicDBObject bkpSearchQuery = new BasicDBObject();
							// Matching on _id updates exactly this report, even when one user has
							// several device reports.
							bkpSearchQuery.append("_id", doc.getObjectId("_id"));
							BasicDBObject updateFields = new BasicDBObject();
							updateFields.append("isUserActive", active);
							BasicDBObject updateDeviceQuery = new BasicDBObject();
							updateDeviceQuery.append("$set", updateFields);
							deviceBkpOverviewCollection.updateOne(bkpSearchQuery, updateDeviceQuery);
						}
					}
					System.out.println(".........END...............");
				} catch (Exception e) {
					System.out.println("..........Failed............");
					e.printStackTrace();
				}
				// Reached both after a full pass and after a caught failure, so the connection is
				// closed in both cases.
				client.close();
		}else {
			System.out.println(
					"mongoIP, mongoPort, cloudName cannot be empty in config file...Please configure and run again");
			// Reached when mongoIP or mongoPort is empty; the thrown exception ends the run with a
			// stack trace.
			throw new ArrayIndexOutOfBoundsException();
		}
		
	}
}
