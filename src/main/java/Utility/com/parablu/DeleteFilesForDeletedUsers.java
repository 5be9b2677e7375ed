/*
 * Reads a spreadsheet of user names or device UUIDs and deletes the matching device upload folder
 * trees under /parablu/<cloudName>/upload on disk. main loads the config file named by the first
 * argument and connects to MongoDB. The first cell of the sheet's first row then picks the mode.
 * With "UserName", each row's name is looked up in the DEVICE collection through
 * getAllDevicesforUser, and the UUID of each non-null device returned goes to
 * deleteFoldersandSubFolders. With "DeviceUUID", the cell text itself is used as the UUID.
 * deleteFilesFolders does the recursive removal and catches its own errors.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.domain.Device;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.bson.Document;

public class DeleteFilesForDeletedUsers {
    public static void main(String[] args) throws Exception {

		PropertiesConfiguration config = null;
		config = new PropertiesConfiguration(args[0]);
		String inputFile = config.getProperty("inputFile").toString();
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		String cloudName = config.getProperty("cloudName").toString();
		// All four keys must be non-empty before any connection is made; otherwise the run stops
		// here with a message and an exception.
		if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort) || StringUtils.isEmpty(inputFile) || StringUtils.isEmpty(cloudName)) {
			System.out.println("mongoIP, mongoPort, cloudName or inputFile cannot be empty in config file...Please configure and run again");
			throw new ArrayIndexOutOfBoundsException();
		}
		System.out.println("mongo IP:" + mongoIP);
		MongoClientURI uri  = new MongoClientURI("mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu001"); 
		MongoClient client = new MongoClient(uri);   
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		db.getCollection("USER");
		// Only DEVICE is queried, and devices are tied to users through its userName field.
		MongoCollection deviceCollection= db.getCollection("DEVICE"); 
		
        System.out.println("cloudName :" + cloudName);
        System.out.println("mongoIP :" + mongoIP);
        System.out.println("ip :" + mongoPort);
        System.out.println(" csvFile :" + inputFile);
        try (InputStream inp = new FileInputStream(inputFile)) {
           
        	Workbook wb = WorkbookFactory.create(inp);
        	Sheet sheet = wb.getSheetAt(0);
            // getLastRowNum is the zero-based index of the last row, so the loop below includes
            // it: a header plus three data rows gives 3, and rows 1 to 3 are read.
            int rowCount = sheet.getLastRowNum();
            System.out.println(sheet.getLastRowNum());
            Row row0 = sheet.getRow(0);
            // This one header cell sets the mode for every row and is compared case-insensitively;
            // with any other header the rows are still read but nothing is deleted.
            String header = row0.getCell(0).toString();
            
            for (int i = 1; i <= rowCount; i++) {
                Row row = sheet.getRow(i);
                // An empty row, or a blank cell that would make the path the upload folder
                // itself, is skipped.
                Cell cell0 = row == null ? null : row.getCell(0);
                if(cell0 == null || StringUtils.isBlank(cell0.toString())){
                	System.out.println("...userName is null........");
                	continue;
                }
                String userName = cell0.toString().trim();
                if(header.equalsIgnoreCase("UserName")){
                	List<Device> allDevicesForUser = null;
                	System.out.println("....inside get users for device.......");
                	allDevicesForUser = getAllDevicesforUser(deviceCollection,userName);
                	// A user with no DEVICE documents gets an empty list, so nothing is deleted
                	// for that row.
                	for(Device device : allDevicesForUser){
                		if(device != null){
                			System.out.println("....inside delete files ...." + device.getDeviceUUID());
                	 		deleteFoldersandSubFolders(cloudName,device.getDeviceUUID());
                		}
                	}
                }
                else if((header.equalsIgnoreCase("DeviceUUID"))){
                	System.out.println("....inside deviceUUID.......");
                	// In this mode the trimmed cell text goes straight into the folder path as the
                	// device UUID.
                	deleteFoldersandSubFolders(cloudName,userName);
                }
                
                
            }
            
            
        }
        // Reached only when no exception escapes the workbook loop.
        client.close();
        
	}
    
    /**
     * With cloudName "c1" and UUID "abc" the path is "//parablu//c1//upload//abc", which
     * java.io.File on a Unix file system normalizes to /parablu/c1/upload/abc.
     */
    private static void deleteFoldersandSubFolders(String cloudName, String deviceUUID){
    	String filePath="//parablu//"+cloudName+"//upload//"+deviceUUID;
        File f = new File(filePath);
        System.out.println(".......start........"+f.exists());
        deleteFilesFolders(filePath);
        System.out.println(".......end........"+f.exists());
    }
    /**
     * File.delete removes a directory only when it is empty, so children are deleted before their
     * parent. Return values are not checked, so a folder that still holds anything is silently
     * left in place. Any exception is printed and swallowed, so main goes on to the next row.
     */
    private static void deleteFilesFolders(String filePath){
    	 try {
    		 File f = new File(filePath);
    	     if(f.exists()){
    	    	 System.out.println(f.list().length+"....DeviceUUID path...."+filePath);
    	    	 File[] listofFiles = f.listFiles();
        	     for (File fname : listofFiles) {
  				   		if(fname.isFile()){
  				   			System.out.println("before  delete"+fname.exists()+fname.getAbsolutePath());
  				   			fname.delete();
  				   			System.out.println("after delete"+fname.exists()+fname.getAbsolutePath());
  				   		} else if(fname.isDirectory()){
  				   			// Plain files in the subfolder are deleted here. Deeper folders go
  				   			// through the recursive call, which deletes the deeper folder itself
  				   			// at its end, so fname can then be removed once it is empty.
  				   			File[] listofFilesinSub = fname.listFiles();
  				   			for(File subFile : listofFilesinSub){
					   				if(subFile.isDirectory()){
					   					deleteFilesFolders(subFile.getAbsolutePath());
					   				}
					   				else{
					   					System.out.println("before  delete"+subFile.exists()+subFile.getAbsolutePath());
					   					subFile.delete();
					   					System.out.println("after delete"+subFile.exists()+subFile.getAbsolutePath());
					   				}
  				   			}
  				   			fname.delete();
  				   		}
        	     }
        	     // The device folder is removed last and stays if anything inside it could not be
        	     // deleted.
        	     f.delete();
    	     }
 		
 	   }
    	catch (Exception e) {
			System.out.println("error to delete files/folders..." + e);
			e.printStackTrace();
		}
    }
    /**
     * The $in with a one-element list matches DEVICE documents whose userName equals the given
     * name. Long.parseLong throws when deviceCreatedDate is missing or not numeric, and nothing
     * here or in main catches it, so the run ends.
     */
    private static List<Device> getAllDevicesforUser (MongoCollection deviceCollection,String userName) {
		ArrayList<String> userNames = new ArrayList<String>();
		userNames.add(userName);
		FindIterable<Document> devices = null;
				BasicDBObject inQuery = new BasicDBObject();
				inQuery.append("userName", new BasicDBObject("$in", userNames));
				devices = deviceCollection.find(inQuery);
			List<String> devListForUser= new ArrayList<String>();
		    List<Device> devicesList = new ArrayList<Device>();
		    List<Device> filteredDevices = new ArrayList<Device>();
			for (Document dev : devices) {
				Device device = new Device();
				device.setDeviceUUID(dev.getString("deviceUUID"));
				device.setDeviceName(dev.getString("deviceName"));
				device.setDeviceCreatedDate(dev.getString("deviceCreatedDate"));
				device.setDeviceCreatedDateLong(Long.parseLong(device.getDeviceCreatedDate()));
				device.setId(dev.getObjectId("_id"));
				devicesList.add(device);
				devListForUser.add(dev.getString("deviceName"));
			}
			
			// sort devices descending order
			filteredDevices = devicesList.stream().sorted(Comparator.comparing(Device::getDeviceCreatedDateLong).reversed())
					.collect(Collectors.toList());
			return filteredDevices;
	 }
}
