/*
 * Adds references to the fixed In-Place Archive junk and spam exclusion folders to every document
 * in OFFICE_BACKUP_POLICY. For each policy it takes the existing mailExcludedFolders DBRef list,
 * or an empty one, and scans all EXCLUDED_FOLDERS documents. It appends a DBRef for each document
 * whose folderPath is in the fixed list and whose id is not already referenced, then writes the
 * whole list back with $set. Existing references are kept, so running it again adds nothing.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.types.ObjectId;

public class GlobalExclusionToBKPPoliciesFix {
	public static void main(String[] args) throws ConfigurationException {
		PropertiesConfiguration config = null;
		config = new PropertiesConfiguration(args[0]);
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort =  config.getProperty("mongoPort").toString();
		if (StringUtils.isEmpty(mongoIP)) {
			System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}
		System.out.println("mongo IP:" + mongoIP);
		MongoClientURI uri  = new MongoClientURI("mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu001"); 
		MongoClient client = new MongoClient(uri);   
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		MongoCollection<Document> excludedFoldersDBCollection= db.getCollection("EXCLUDED_FOLDERS");
		MongoCollection<Document> bkpPolicyDBCollection= db.getCollection("OFFICE_BACKUP_POLICY"); 
		
		// excludedFolderList is looped over once per policy; each loop over a FindIterable runs
		// the query again, so every policy is checked against every EXCLUDED_FOLDERS document.
		FindIterable<Document> policyList = bkpPolicyDBCollection.find();
		FindIterable<Document> excludedFolderList = excludedFoldersDBCollection.find();
		List<String> excludedFolderPathList = new ArrayList<String>();
		// folderPath must equal one of these strings exactly, including case and the trailing
		// slash; "/In-Place Archive/Spam" without the slash does not match.
		excludedFolderPathList.add("/In-Place Archive/Junk Email/");
		excludedFolderPathList.add("/In-Place Archive/Spam/");
		for (Document policy : policyList) {
			List<DBRef> userExcludedFoldersList = (List<DBRef>) policy.get("mailExcludedFolders");
			System.out.println(policy.getString("policyName")+":excluded folder list:"+userExcludedFoldersList);
			// A policy without the field starts from an empty list, and the $set below then
			// creates the field.
			if(userExcludedFoldersList==null){
				userExcludedFoldersList = new ArrayList<DBRef>();
			}
			for (Document userExcludedFolder : excludedFolderList) {
				String folderPath = userExcludedFolder.getString("folderPath");
				System.out.println("folderPath from db:"+folderPath);
				if (excludedFolderPathList.contains(folderPath)) {
					ObjectId id = userExcludedFolder.getObjectId("_id");
					
					DBRef dbRef = new DBRef("EXCLUDED_FOLDERS", id);
					boolean pathAlreadyExist = false;
					for (DBRef existingDbRef : userExcludedFoldersList) {
						// Duplicates are found by comparing ids as strings, and the DBRef
						// collection name is not compared. A policy already holding id X with the
						// Junk folder document also X gets nothing added, while a Spam document
						// with id Y is appended.
						if (existingDbRef.getId().toString()
								.equalsIgnoreCase(id.toString())) {
							pathAlreadyExist = true;
							break;
						}
					}
					if (!pathAlreadyExist) {
						userExcludedFoldersList.add(dbRef);
					}
				}
			}
			BasicDBObject bkpPolicySearchQuery = new BasicDBObject();
			bkpPolicySearchQuery.append("_id", policy.get("_id"));
			// update folder path list in bkp policy
			BasicDBObject bkpPolicyUpdateFields = new BasicDBObject();
			bkpPolicyUpdateFields.append("mailExcludedFolders", userExcludedFoldersList);
			BasicDBObject updatebkpPolicyQuery = new BasicDBObject();
			updatebkpPolicyQuery.append("$set", bkpPolicyUpdateFields);
			// The update runs for every policy, even when the list did not change, and replaces
			// only mailExcludedFolders, leaving other fields as they were.
			bkpPolicyDBCollection.updateOne(bkpPolicySearchQuery,updatebkpPolicyQuery);
		}
		client.close();
	}
}
