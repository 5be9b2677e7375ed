/*
 * Reads user names from the first column of the first sheet of a spreadsheet and, for each user,
 * finds devices in the MongoDB DEVICE collection that share a device name. Among each such group,
 * the device with the largest numeric deviceCreatedDate is kept, and every other one is renamed by
 * appending "-old" to its deviceName and displayName. The DEVICE_BACKUP_OVERVIEW records that
 * carry a renamed device's deviceUUID get the same new name. main reads mongoIP, mongoPort and
 * inputFile from the properties file named by args[0] and opens one client that all the helpers
 * share. getAllDevicesforUser and getmultipledevicesforuser pick the repeated names, and
 * getDevices and getDeviceBkpOverviewReport supply the records to update.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.operation.OrderBy;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.bson.Document;

public class AdToAADConversionFix {
	public static void main(String[] args) throws ConfigurationException {
		PropertiesConfiguration config = null;

			config = new PropertiesConfiguration(args[0]);

		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		String inputFile = config.getProperty("inputFile").toString();

		// This check stops the run before any connection is opened when a required property is
		// blank.
		if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort) || StringUtils.isEmpty(inputFile)) {
			System.out.println("mongoIP, port or inputFile cannot be empty in config file...Please configure and run again");
			throw new ArrayIndexOutOfBoundsException();
		}

		System.out.println("mongo IP:" + mongoIP);

		MongoClientURI uri = new MongoClientURI("mongodb://DB_USER:DB_PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());

		db.getCollection("USER");
		MongoCollection deviceCollection = db.getCollection("DEVICE");
		MongoCollection deviceBkpOverviewCollection = db.getCollection("DEVICE_BACKUP_OVERVIEW");
		System.out.println("connectivity success ");

		try {
			int count = 0;
			// Any exception inside this block, including an unreadable workbook or an unparsable
			// date, ends the whole run at the outer catch. Users already processed keep their
			// updates, and the client is still closed afterwards.
			try (InputStream inp = new FileInputStream(inputFile)) {


				Workbook wb = WorkbookFactory.create(inp);
				Sheet sheet = wb.getSheetAt(0);

				// getLastRowNum is a zero-based index, so the loop uses <= to reach the last row
				// as well.
				int rowCount = sheet.getLastRowNum();
				for (int i = 0; i <= rowCount; i++) {

					System.out.println("===============================");

					Row row = sheet.getRow(i);
					Cell cell0 = row == null ? null : row.getCell(0);//username

					// An empty row, or a row with no first cell, is skipped without any update.
					if (cell0 == null) {
						System.out.println("===============================");
						continue;
					}

					// toString on the cell gives its displayed text, so a numeric user name would
					// come back in the cell's number format rather than as typed.
					String userName = cell0.toString().trim();

					List<DeviceBackupOverView> deviceBackupOverViewList = null;
					//get all devices for user
					List<Device> allDevicesForUser = getAllDevicesforUser(deviceCollection, userName);
					//get list of Devices  having multiple records
					Set<String> duplicateDeviceNames = getmultipledevicesforuser(allDevicesForUser);
					// Take a user whose devices are named A, A and B: the set is {A}, so this loop
					// runs once, and only the two A devices are considered.
					for (String devicename : duplicateDeviceNames) {
						//Get devices with devicename and username
						FindIterable<Document> devices = getDevices(deviceCollection, userName, devicename);
						List<Device> devListForUserAnddevice = new ArrayList<>();
						List<Device> filtereddevListForUserAnddevice = new ArrayList<>();
						for (Document dev : devices) {
							Device device = new Device();
							device.setDeviceUUID(dev.getString("deviceUUID"));
							device.setDeviceName(dev.getString("deviceName"));
							device.setDeviceCreatedDate(dev.getString("deviceCreatedDate"));
							// deviceCreatedDate is stored as a string and parsed here so that the
							// devices can be ordered by number. A missing or non-numeric value
							// throws and aborts the whole run.
							device.setDeviceCreatedDateLong(Long.parseLong(device.getDeviceCreatedDate()));
							device.setId(dev.getObjectId("_id"));
							devListForUserAnddevice.add(device);
						}

						// Newest first: with creation values 300, 100 and 200, the order becomes
						// 300, 200, 100, so index 0 is the device to keep.
						filtereddevListForUserAnddevice = devListForUserAnddevice.stream()
								.sorted(Comparator.comparing(Device::getDeviceCreatedDateLong).reversed())
								.collect(Collectors.toList());
						System.out.println(".... devicess with user name and device name......" + userName + "  " + devicename + "  count is  " + filtereddevListForUserAnddevice.size());

						// This re-check is needed because the exact name and user query here may
						// return fewer records than the earlier user-wide scan.
						if (filtereddevListForUserAnddevice.size() > 1) {

							Device latestDevice = filtereddevListForUserAnddevice.get(0);

							// The oldest device is only printed for the log. Every entry after
							// index 0 is renamed, not just this one.
							Device oldDevice = filtereddevListForUserAnddevice.get(filtereddevListForUserAnddevice.size() - 1);
							System.out.println("latest device uuid  from device table ..  " + latestDevice.getDeviceUUID() + "  Oldest device uuid ......" + oldDevice.getDeviceUUID());


							for (Device duplicateDevice : filtereddevListForUserAnddevice) {
								//keep the latest device, rename all older ones
								if (latestDevice.getId() != duplicateDevice.getId()) {

									//search old device in device collection to block
									BasicDBObject deviceBlockQuery = new BasicDBObject();
									deviceBlockQuery.append("_id", duplicateDevice.getId());

									BasicDBObject updateFields = new BasicDBObject();
									BasicDBObject updateQuery = new BasicDBObject();
									// A device named "Laptop" becomes "Laptop-old". Its
									// displayName is overwritten with the same value, whatever it
									// held before.
									String newdevicename = duplicateDevice.getDeviceName() + "-old";
									updateFields.append("deviceName", newdevicename);
									updateFields.append("displayName", newdevicename);
									updateQuery.append("$set", updateFields);
									deviceCollection.updateOne(deviceBlockQuery, updateQuery);
									System.out.println("Block device uudi.." + duplicateDevice.getDeviceUUID());

									//rename the backup overview records of the old device
									FindIterable<Document> deviceBkpOverviewReports = getDeviceBkpOverviewReport(deviceBkpOverviewCollection, userName, duplicateDevice.getDeviceUUID());

									// Each overview record is updated by its own _id, one
									// updateOne per document.
									for (Document doc : deviceBkpOverviewReports) {
										BasicDBObject bkpOverviewSearchQuery = new BasicDBObject();
										bkpOverviewSearchQuery.append("_id", doc.getObjectId("_id"));
										String oldDisplayName = doc.getString("displayName");
										String oldDeviceDisplayName = doc.getString("deviceDisplayName");
										updateFields = new BasicDBObject();
										updateQuery = new BasicDBObject();
										// deviceName is always set. The two display fields are set
										// only if they already hold a non-empty value, so fields
										// that are absent stay absent.
										updateFields.append("deviceName", newdevicename);
										if (StringUtils.isNotEmpty(oldDisplayName)) {
											System.out.println(".... display name is there so set..");
											updateFields.append("displayName", newdevicename);
										}
										if (StringUtils.isNotEmpty(oldDeviceDisplayName)) {
											System.out.println(".... device display name is there so set..");
											updateFields.append("deviceDisplayName", newdevicename);
										}
										updateQuery.append("$set", updateFields);
										deviceBkpOverviewCollection.updateOne(bkpOverviewSearchQuery, updateQuery);
									}


								}

							}
							// This counts device names that had duplicates, not renamed devices.
							// Three devices sharing one name add 1 here.
							count++;
						}// mulit dev end

					}


					System.out.println("===============================");
				}

			}

			System.out.println("Done successfully."+"devices count which has multiple devices with same name ....."+count);
		} catch (Exception e) {
			e.printStackTrace();
		}
		client.close();

	}

	/**
	 * Both conditions must hold under $and, so records of the same device name that belong to
	 * another user are not counted.
	 */
	private static long getBkpOverviewCount(MongoCollection deviceBkpOverviewCollection, String userName, String duplicateDeviceName) {
		//count DEVICE_BACKUP_OVERVIEW records for the user and device name
		BasicDBObject andQuery = new BasicDBObject();
		ArrayList<BasicDBObject> whereQuery2 = new ArrayList<>();
		whereQuery2.add(new BasicDBObject("userName", userName));
		whereQuery2.add(new BasicDBObject("deviceName", duplicateDeviceName));
		andQuery.put("$and", whereQuery2);
		long deviceBkpOverviewCount = deviceBkpOverviewCollection.count(andQuery);
		return deviceBkpOverviewCount;
	}

	/**
	 * The filter matches on deviceUUID alone, so every overview record of that device is returned
	 * whatever its userName is.
	 */
	private static FindIterable<Document> getDeviceBkpOverviewReport(MongoCollection deviceBkpOverviewCollection, String userName, String deviceUUID) {

		BasicDBObject andQuery1 = new BasicDBObject();
		ArrayList<BasicDBObject> whereQuery1 = new ArrayList<>();
		whereQuery1.add(new BasicDBObject("deviceUUID", deviceUUID));
		andQuery1.put("$and", whereQuery1);

		FindIterable<Document> bkpoverview = deviceBkpOverviewCollection.find(andQuery1);


		return bkpoverview;
	}

	/**
	 * This returns every DEVICE record of this user that carries exactly this name, as a lazy
	 * cursor that is read when iterated.
	 */
	private static FindIterable<Document> getDevices(MongoCollection deviceCollection, String userName, String deviceName) {
		BasicDBObject andQuery1 = new BasicDBObject();
		ArrayList<BasicDBObject> whereQuery1 = new ArrayList<>();
		whereQuery1.add(new BasicDBObject("deviceName", deviceName));
		whereQuery1.add(new BasicDBObject("userName", userName));
		andQuery1.put("$and", whereQuery1);
		FindIterable<Document> devices = deviceCollection.find(andQuery1);
		return devices;
	}


	private static Document getOldDeviceBkpOverviewReport(MongoCollection deviceBkpOverviewCollection, String userName, String duplicateDeviceName) {
		BasicDBObject andQuery1 = new BasicDBObject();
		ArrayList<BasicDBObject> whereQuery1 = new ArrayList<>();
		whereQuery1.add(new BasicDBObject("deviceName", duplicateDeviceName));
		whereQuery1.add(new BasicDBObject("userName", userName));
		andQuery1.put("$and", whereQuery1);

		// Sorting ascending on epaInstallationDate and taking first() gives the earliest-installed
		// matching record, or null if none matches.
		Document bkpoverview = (Document) deviceBkpOverviewCollection.find(andQuery1).sort(new BasicDBObject("epaInstallationDate", OrderBy.ASC.getIntRepresentation())).first();
		return bkpoverview;
	}

	private static List<Device> getAllDevicesforUser(MongoCollection deviceCollection, String userName) {
		// Get All devices for user
		ArrayList<String> userNames = new ArrayList<>();
		userNames.add(userName);
		FindIterable<Document> devices = null;
		BasicDBObject inQuery = new BasicDBObject();
		// An $in with a one-element list matches the same documents as a plain equality on
		// userName.
		inQuery.append("userName", new BasicDBObject("$in", userNames));

		devices = deviceCollection.find(inQuery);


		List<String> devListForUser = new ArrayList<>();
		List<Device> devicesList = new ArrayList<>();
		List<Device> filteredDevices = new ArrayList<>();
		for (Document dev : devices) {
			Device device = new Device();
			device.setDeviceUUID(dev.getString("deviceUUID"));
			device.setDeviceName(dev.getString("deviceName"));
			device.setDeviceCreatedDate(dev.getString("deviceCreatedDate"));
			device.setDeviceCreatedDateLong(Long.parseLong(device.getDeviceCreatedDate()));
			device.setId(dev.getObjectId("_id"));
			devicesList.add(device);
			devListForUser.add(dev.getString("deviceName"));
		}//all dev list ends

		//sort newest created device first
		filteredDevices = devicesList.stream()
				.sorted(Comparator.comparing(Device::getDeviceCreatedDateLong).reversed())
				.collect(Collectors.toList());
		return filteredDevices;
	}

	/**
	 * A name is added once its second occurrence is seen. For [A, A, B], A reaches count 2 and is
	 * added, and B stays at 1. The set keeps each repeated name only once however many copies
	 * exist.
	 */
	private static Set<String> getmultipledevicesforuser(List<Device> devListForUser) {
		List<String> deviceForUser = new ArrayList<>();
		for (Device dev : devListForUser) {
			deviceForUser.add(dev.getDeviceName());
		}
		//get mulitple devices
		Set<String> allDuplicateItems = new HashSet<>();
		for (int j = 0; j < deviceForUser.size(); j++) {
			int count = 0;
			for (int k = 0; k < deviceForUser.size(); k++) {
				if (deviceForUser.get(j).equals(deviceForUser.get(k))) {
					count++;
					if (count > 1) {
						allDuplicateItems.add(deviceForUser.get(j));
					}
				}
			}
		}
		return allDuplicateItems;
	}

}
