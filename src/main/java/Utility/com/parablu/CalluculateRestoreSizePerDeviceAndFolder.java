/*
 * Totals the size of backed-up files under a configured folder, for one device or for every
 * device. For each DEVICE record, the backup entries are read from the collection named in its
 * destCollection field. getFolderListInRecursion first walks every present subfolder depth-first
 * through getFoldersList. Then, for each folder path, main sums the present non-folder entries
 * whose devicePath equals that path. When onlyLatestVersion is true, getFilteredBackupImageList
 * keeps one version per path and name. main prints each file with an "@PVN@" prefix, each folder
 * with " #$#$#$# " separators, and a total for each device.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.domain.BackUpImage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class CalluculateRestoreSizePerDeviceAndFolder {

	public static void main(String[] args) throws ConfigurationException {
		PropertiesConfiguration config = null;

			config = new PropertiesConfiguration(args[0]);

		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		String deviceUUIDValue = config.getProperty("deviceUUID").toString();
		String folderValue = config.getProperty("folder").toString();
		// parseBoolean yields true only for "true" in any letter case; any other text means all
		// versions are counted.
		boolean onlyLatestVersion = Boolean.parseBoolean(config.getProperty("onlyLatestVersion").toString());


		if (StringUtils.isEmpty(mongoIP)) {
			System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}

		MongoClientURI uri = new MongoClientURI("mongodb://DB_USER:DB_PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());

		MongoCollection<Document> deviceColl = db.getCollection("DEVICE");
		FindIterable<Document> devices = null;
		// A blank deviceUUID property selects every device in the collection.
		if (StringUtils.isEmpty(deviceUUIDValue)) {
			devices = deviceColl.find();
		} else {
			devices = deviceColl.find(new BasicDBObject("deviceUUID", deviceUUIDValue));
		}
		
		for (Document device : devices) {
			MongoCollection<Document> bkpColl = db.getCollection(device.getString("destCollection"));
			String deviceUUID = device.getString("deviceUUID");
			List<Document> allFoldersList = new ArrayList<>();
			// The configured folder comes first, so the files directly in it are counted too.
			allFoldersList.add(new Document("fileName", folderValue));
			getFolderListInRecursion(folderValue,bkpColl,deviceUUID,allFoldersList);
			
			System.out.println("Done total folders   "+allFoldersList.size()+" for deviceUUID "+deviceUUID);
			FindIterable<Document> files;
			
			// This total is declared inside the device loop, so each device's total starts again
			// at zero.
			long fileSizes=0;
			
			for (Document folder : allFoldersList) {
				
				String folderName = "";
				// The full path is devicePath plus "/" plus fileName. A folder "Docs" under
				// "C:/Users" gives "C:/Users/Docs", which is the devicePath its files carry.
				if (StringUtils.isEmpty(folder.getString("devicePath"))) {
					folderName = folder.getString("fileName");
				}
				else{
					folderName = folder.getString("devicePath")+"/"+folder.getString("fileName");
				}
				
				BasicDBObject andQuery = new BasicDBObject();
				List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
				whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
				whereQuery.add(new BasicDBObject("folder", false));
				whereQuery.add(new BasicDBObject("present", true));
				whereQuery.add(new BasicDBObject("devicePath",folderName));
				andQuery.put("$and", whereQuery);
				files = bkpColl.find(andQuery);

				List<BackUpImage> allFilesList = new ArrayList<>();
				
				for (Document document : files) {
					BackUpImage backUpImage = new BackUpImage();
					backUpImage.setDevicePath(document.getString("devicePath"));
					backUpImage.setFileName(document.getString("fileName"));
					// Entries lacking a path or a name are skipped before their size is read, so
					// they add nothing to the totals.
					if (StringUtils.isEmpty(backUpImage.getDevicePath())
							|| StringUtils.isEmpty(backUpImage.getFileName())) {
						continue;
					}
					backUpImage.setSize(document.getLong("size"));
					backUpImage.setLastServerModifiedTime(document.getLong("lastServerModifiedTime"));
					allFilesList.add(backUpImage);
				}
				
				List<BackUpImage> list =allFilesList;
				if(onlyLatestVersion){
					list =getFilteredBackupImageList(allFilesList);
				}
				
				long folderSize=0;
				for(BackUpImage image : list){
					fileSizes=fileSizes+image.getSize();
					folderSize=folderSize+image.getSize();
					System.out.println("@PVN@"+image.getDevicePath()+"/"+image.getFileName()+"|"+image.getSize());
				}
				System.out.println(folderName+" #$#$#$# "+list.size()+" #$#$#$# "+folderSize);
			}
			System.out.println(" #$#$#$# total Folder size:"+fileSizes);
		}
		client.close();
	}

	private static void getFolderListInRecursion(String folderValue, MongoCollection<Document> bkpColl,
			String deviceUUID, List<Document> allFoldersList) {
		
		FindIterable<Document> folders = getFoldersList(bkpColl,deviceUUID,folderValue);
		// Each child's full path becomes the parent path for the next query. A child named "A"
		// under "C:/Data" leads to a query on "C:/Data/A". The recursion ends at folders with no
		// present subfolders.
		folders.forEach((Consumer<Document>) backUpImage -> {
			allFoldersList.add(backUpImage);
			String devicePath;
			if(StringUtils.isEmpty(backUpImage.getString("devicePath"))){
				devicePath=backUpImage.getString("fileName");
			} else {
				devicePath=backUpImage.getString("devicePath")+"/"+backUpImage.getString("fileName");
			}
			System.out.println("Inside loop to get immediate folders deevicePath:"+devicePath);
			getFolderListInRecursion(devicePath, bkpColl, deviceUUID, allFoldersList);
			});
		
	}

	private static FindIterable<Document> getFoldersList(MongoCollection<Document> bkpColl, String deviceUUID,
			String devicePath) {
		
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
		whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
		whereQuery.add(new BasicDBObject("devicePath",devicePath));
		whereQuery.add(new BasicDBObject("folder", true));
		whereQuery.add(new BasicDBObject("present", true));
		andQuery.put("$and", whereQuery);
		FindIterable<Document> folders = bkpColl.find(andQuery);
		return folders;
	}

	private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {
		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
		// Entries are grouped by devicePath and then by fileName, so each innermost list holds the
		// versions of one file.
		Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream().collect(Collectors.groupingBy(BackUpImage::getDevicePath, Collectors.groupingBy(BackUpImage::getFileName)));

		for(Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()){
			//key=devicePath value=Map<fileName,listBkpImg>
			//keep only the latest version of each file by last server modified time
			entry.getValue().entrySet().stream().forEach(
					p -> filteredBackUpImages.add(p.getValue().stream().sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get()));
		}

		return filteredBackUpImages;
	}
}
