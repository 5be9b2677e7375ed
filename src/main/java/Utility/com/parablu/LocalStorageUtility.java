/*
 * Rebalances a local backup store so that no user's folder "1" keeps its very large file set. main
 * reads Mongo settings from the properties file named by the first argument and takes the storage
 * root from the CLOUD_CREDENTIALS collection. For every user folder whose "1" subfolder holds
 * 10000 or more entries, it moves those files into higher-numbered sibling folders, moving on to
 * the next number once the current target holds 10000 entries. After each successful move it
 * derives an md5 from the file name with getMd5FromFileName, picks one of 101 CHUNK_DETAIL_
 * collections with getChunkNewCollectionName, and sets that chunk's cloudStoragePath to the new
 * folder name. Other helpers format byte sizes, send bearer-token GET requests, and decrypt a
 * stream by retrying the key with the user name as given, lowercased and uppercased.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.domain.Device;
import com.pg.encryption.util.FileEncryption;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.LogManager;

import javax.crypto.BadPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.bson.Document;
import org.json.JSONObject;

/**
 * This is a standalone utility to migrate the existing directories in local
 * storage to in-directory-count optimized folders.
 */
public class LocalStorageUtility {

	/**
	 * Folder-name suffixes that createDecryptedDirs appends to the restore path by plain
	 * concatenation, so restorePath needs a trailing separator for them to become child folders.
	 */
	private static final String MERGE = "merge";

	private static final String DECRYPTED = "decrypted";

	/**
	 * Appended to the file name for the temporary copy of the encrypted stream, which
	 * getDecryptedFile deletes once decryption has been tried.
	 */
	private static final String COPY = "-copy";

	private static final String PERSONAL_URL = "/personal/";

	/**
	 * Binary unit steps used by getSize; each is 1024 times the one before, so tera is 2^40 and
	 * still fits easily in a long.
	 */
	static long kilo = 1024;

	static long mega = kilo * kilo;

	static long giga = mega * kilo;

	static long tera = giga * kilo;

	/**
	 * Derives the chunk md5 from a stored file name by counting dots: with one dot it keeps the
	 * text before the dot, unless the name starts with "part", in which case it keeps the text
	 * after the dot; with no dot it keeps the whole name; with two or more dots it keeps the text
	 * between the first and last dot.
	 */
	private static String getMd5FromFileName(String fileName) {
		String md5 = "";
		int occurance = StringUtils.countMatches(fileName, ".");
		if (occurance == 1 && !fileName.startsWith("part")) {
			md5 = fileName.substring(0, fileName.lastIndexOf('.'));
		} else if (occurance == 1 && fileName.startsWith("part")) {
			md5 = fileName.substring(fileName.lastIndexOf('.') + 1);
		} else if (occurance == 0) {
			md5 = fileName;
		} else if (occurance > 1) {
			md5 = fileName.substring(fileName.indexOf('.') + 1, fileName.lastIndexOf('.'));
		}
		// A trailing "_suffix" is then cut at the last underscore, e.g. "a.abc_2.bin" gives
		// "abc_2" from the dot rule and then "abc".
		if (StringUtils.isNotEmpty(md5) && md5.contains("_")) {
			md5 = md5.substring(0, md5.lastIndexOf("_"));
		}
		return md5;
	}

	/**
	 * Spreads md5 values over CHUNK_DETAIL_0 to CHUNK_DETAIL_100 by hashing the string's bytes in
	 * the platform charset; a negative hash leaves a negative remainder, which Math.abs folds
	 * back, e.g. a hash of -205 gives -205 % 101 = -3 and so CHUNK_DETAIL_3.
	 */
	private static String getChunkNewCollectionName(String md5) {
		int hashCode = Arrays.hashCode(md5.getBytes());
		int chunkDetailDest = Math.abs(hashCode % 101);
		return new StringBuilder().append("CHUNK_DETAIL_").append(chunkDetailDest).toString();

	}

	public static void main(String[] args) throws Exception {
		// Resets java.util.logging, so libraries that log through it print nothing and the console
		// shows only this tool's own messages.
		LogManager.getLogManager().reset();

		System.out.println(".... ");

		System.getProperties();

		PropertiesConfiguration config = null;
		// args[0] is the path of a properties file; mongoIP and mongoPort must be present in it,
		// because toString is called on whatever getProperty returns.
		config = new PropertiesConfiguration(args[0]);

		String mongoIP = "mongo-host.example";

		mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = "48765";

		mongoPort = config.getProperty("mongoPort").toString();

		if (!StringUtils.isEmpty(mongoIP) && !StringUtils.isEmpty(mongoPort)) {
			System.out.println(new StringBuilder().append("mongo IP:").append(mongoIP).toString());
			// Chunk detail, device and user collections live in the parablu001 database; the
			// storage location is read from the separate parablu database below.
			MongoClientURI uri = new MongoClientURI(
					new StringBuilder().append("mongodb://DB_USER:DB_PASSWORD@").append(mongoIP).append(":")
							.append(mongoPort).append("/parablu001").toString());
			MongoClient client = new MongoClient(uri);

			MongoDatabase db = client.getDatabase(uri.getDatabase());
			System.out.println("connectivity success  ");

			// get local storage path from the cloud credentials
			MongoClientURI pburi = new MongoClientURI(
					new StringBuilder().append("mongodb://DB_USER:DB_PASSWORD@").append(mongoIP).append(":")
							.append(mongoPort).append("/parablu").toString());
			MongoClient pbclient = new MongoClient(pburi);

			MongoDatabase pbdb = pbclient.getDatabase(pburi.getDatabase());
			MongoCollection cloudCredentialColl = pbdb.getCollection("CLOUD_CREDENTIALS");
			FindIterable<Document> cloudCredentials = cloudCredentialColl.find();
			String localStoragePath = "";

			// When several credential documents exist, the last one iterated supplies the storage
			// root.
			for (Document document : cloudCredentials) {
				localStoragePath = document.getString("endPointUrl");
				System.out.println(
						new StringBuilder().append("...localstoragePath ......").append(localStoragePath).toString());

			}
			String localPath = new StringBuilder().append(localStoragePath).append("/backup/").toString();
			System.out.println(new StringBuilder().append(".......exited ....").append(localPath).toString());
			File filePathVal = new File(localPath);
			// Each direct subfolder of <root>/backup/ is taken as one user's folder; plain files
			// at that level are ignored.
			File[] listFiles = filePathVal.listFiles();
			List<String> userNames = new ArrayList<String>();
			for (File fileObj : listFiles) {
				if (fileObj.isDirectory()) {
					userNames.add(fileObj.getName());
				}
			}
			for (String userName : userNames) {
				File filePathValue = new File(new StringBuilder().append(localPath).append("/").append(userName).toString());
				
			
				// A user is processed only when a folder named "1" exists and holds at least 10000
				// entries; smaller ones are left in place.
				File orgFolderPath = new File(filePathValue + "/1");
				if(!orgFolderPath.exists()){
					continue;
				}
				File[] orgFilesList = orgFolderPath.listFiles();
				int filesCount = orgFilesList.length;
				
				System.out.println(
						new StringBuilder().append(filesCount).append("......pathfor user....").append(orgFolderPath.getAbsolutePath()).toString());
				if(filesCount<10000){
					continue;
				}
				// number of numbered folders already present for this user
				int folderCount = filePathValue.listFiles().length;
				File nextfolderPath = null;
				// With only folder "1" present, the first target is "2"; otherwise the folder
				// named after the folder count is reused until it holds 10000 entries, e.g.
				// folders 1, 2 and 3 with 10000 entries in "3" make "4" the target.
				if(folderCount==1){
					 nextfolderPath = new File(filePathValue + "/" + (folderCount+1));
				}else{
					  nextfolderPath = new File(filePathValue + "/" + (folderCount));
					  int folderFilesCount = nextfolderPath.listFiles().length;
						if (folderFilesCount >= 10000) {
							nextfolderPath = new File(filePathValue + "/" + (folderCount+1));
						}
				}
				if(!nextfolderPath.exists()){
					nextfolderPath.mkdirs();
				}
				// The md5 and chunk collection are worked out from the name before the move, so
				// the update below reaches the chunk record this file belongs to.
				for (File fileVal : orgFilesList) {
					String fileName = fileVal.getName();
					System.out.println(new StringBuilder().append("....file name .... ").append(fileVal.getName()).toString());
					String md5 = getMd5FromFileName(fileName);

					String collection = getChunkNewCollectionName(md5);
					// The target is re-counted for every file so the 10000 cap holds during the
					// move. Once the target is full, the folder after it becomes the target.
					int folderFilesCount = nextfolderPath.listFiles().length;
					if (folderFilesCount >= 10000) {
						// The next target is the current folder's number plus one, so target
						// folder names must stay plain integers or parseInt throws.
						nextfolderPath = new File(filePathValue + "/" + (Integer.parseInt(nextfolderPath.getName())+1));
						if(!nextfolderPath.exists()){
							nextfolderPath.mkdirs();
						}
					}
					// renameTo reports failure by returning false instead of throwing; a failed
					// move leaves the file in "1" and its chunk record unchanged.
					boolean success = fileVal.renameTo(new File(nextfolderPath, fileVal.getName()));
					System.out.println("...file moved....");
					if (success) {
						// The $and list holds one md5 condition, so it matches the same documents
						// as a plain md5 filter, and updateOne changes just the first match.
						BasicDBObject andQuery = new BasicDBObject();
						List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
						BasicDBObject md5Criteria = new BasicDBObject("md5", md5);

						whereQuery.add(md5Criteria);
						andQuery.put("$and", whereQuery);
						MongoCollection chunkCollection = db.getCollection(collection);
						System.out.println(new StringBuilder().append("......cloudpath update...").append(collection).append("..path..").append(nextfolderPath.getName()).append("...md5..").append(md5).toString());
						BasicDBObject updateFields = new BasicDBObject();

						BasicDBObject updateQuery = new BasicDBObject();
						// cloudStoragePath receives only the folder's number as text, e.g. "2",
						// not a full path.
						updateFields.append("cloudStoragePath", nextfolderPath.getName());
						updateQuery.append("$set", updateFields);
						chunkCollection.updateOne(andQuery, updateQuery);

					}

				}
			}
			System.exit(0);

			// get devices
			FindIterable<Document> devices = null;
			MongoCollection deviceColl = db.getCollection("DEVICE");
			BasicDBObject andQuery = new BasicDBObject();
			List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
			whereQuery.add(new BasicDBObject("userName", "USER00001"));
			andQuery.put("$and", whereQuery);
			devices = deviceColl.find(andQuery);
			List<Device> devList = new ArrayList<Device>();
			for (Document dev : devices) {

				Device device = new Device();
				device.setDeviceUUID(dev.getString("deviceUUID"));
				device.setDestCollection(dev.getString("destCollection"));
				device.setUserName(dev.getString("userName"));
				devList.add(device);
			}
			System.out.println(new StringBuilder().append("....device....").append(devList.size()).toString());
			// get list of file level files for this device
			List<String> pathList = new ArrayList<String>();
			pathList.add("4a5fae60b964294a8f8e2cd1be0364a3");
			for (String md5 : pathList) {
				String collection = getChunkNewCollectionName(md5);
				System.out.println(new StringBuilder().append("....name and collection .... ").append(md5)
						.append("...").append(collection).toString());
				MongoCollection chunkCollection = db.getCollection(collection);

				andQuery = new BasicDBObject();
				whereQuery = new ArrayList<BasicDBObject>();
				whereQuery.add(new BasicDBObject("md5", md5));
				andQuery.put("$and", whereQuery);

				FindIterable<Document> chunkdetaillist = chunkCollection.find(andQuery);
				for (Document chunk : chunkdetaillist) {

					System.out.println(new StringBuilder().append(md5).append("....").append(chunk.toJson()).toString());

				}
				String userNameInPath = "";
				String deviceUUID = "d47e8c70a1aa99f2e379fadb2a0f45d2";
				if (!StringUtils.isEmpty(deviceUUID)) {
					userNameInPath = getUniqueODUserFolder(deviceUUID);
				}
				userNameInPath = "qe4csybanrz8";

				String sharepointURL = "https://tenant.example/";
				String accountId = "Jane_Doe_example_com";

				// get access token from pciauthorization
				MongoCollection pcitokenCollection = db.getCollection("PCI_AUTHORIZATION_TOKENS");
				FindIterable<Document> pciTokenList = pcitokenCollection.find();
				String accessToken = "";
				for (Document token : pciTokenList) {

					accessToken = token.getString("accessToken");

				}
				for (Document chunk : chunkdetaillist) {

					System.out.println(new StringBuilder().append(md5).append("....").append(chunk.toJson()).toString());
					String cloudStoragePath = chunk.getString("cloudStoragePath");
					String containerName = chunk.getString("containerName");
					String cloudChunkName = chunk.getString("cloudChunkName");
					String fileNameToDownload = "";

					if (chunk.getString("encodedName") != null) {
						fileNameToDownload  = chunk.getString("encodedName").replaceAll("/", "_");
					}else{
						
						fileNameToDownload=convertStringTOBase64(cloudChunkName);
						fileNameToDownload= fileNameToDownload.replaceAll("/", "_");
					}
					
					

				}
			}
			System.exit(0);

			MongoCollection bkpoverviewcoll = db.getCollection("DEVICE_BACKUP_OVERVIEW");

			String deviceUUIDList = config.getProperty("deviceUUID").toString();
			if (!StringUtils.isEmpty(deviceUUIDList)) {
				String[] deviceUUIDs = deviceUUIDList.split(",");
				ArrayList<String> uuids = new ArrayList<String>();
				for (String uuid : deviceUUIDs) {
					uuid = uuid.replace("[", "");
					uuid = uuid.replace("]", "");
					uuid = uuid.trim();
					uuids.add(uuid);
				}
				System.out.println(new StringBuilder().append("uuids ...").append(uuids).toString());
				BasicDBObject inQuery = new BasicDBObject();
				inQuery.append("deviceUUID", new BasicDBObject("$in", uuids));
				devices = deviceColl.find(inQuery);
			} else {
				devices = deviceColl.find();
			}
			System.out.println("Converting device Db object to list of  device ...");
			devList = new ArrayList<Device>();
			for (Document dev : devices) {

				Device device = new Device();
				device.setDeviceUUID(dev.getString("deviceUUID"));
				device.setDestCollection(dev.getString("destCollection"));
				device.setUserName(dev.getString("userName"));
				devList.add(device);
			}

			MongoCollection userColl = db.getCollection("USER");
			String userNamev = "";

			FindIterable<Document> users = userColl.find();
			for (Document document : users) {
				
				System.out.println(new StringBuilder().append("....user.... ").append(document.getString("userName")).toString());
				int i = 1;
				
			}
		} else {
			// Reached when either setting is empty; the thrown exception ends the run with a stack
			// trace.
			System.out.println(
					"mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}

	}

	/**
	 * Returns the MD5 digest of the name in Base64 with its last two characters dropped, or null
	 * for a null name; a 16-byte digest always encodes to 24 characters ending in "==", so the
	 * result is the 22 significant characters.
	 */
	private static String convertStringTOBase64(String name) {

		String base64EncodeString = null;
		if (name != null) {
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length() - 2);
			System.out.println(
					new StringBuilder().append("ecncoded value for given string is ").append(base64EncodeString).toString());

		}
		return base64EncodeString;
	}

	/**
	 * Reads the first eight bytes of the string from MD5Generator.generateMD5OfString, in the
	 * platform charset, as a big-endian long and writes it in base 36; that string must give at
	 * least eight bytes, a negative long yields a leading minus sign, and an empty UUID yields an
	 * empty string.
	 */
	private static String getUniqueODUserFolder(String deviceUUID) {
		String convertedString = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
			Long l = ByteBuffer.wrap(md5Val.getBytes()).getLong();
			convertedString = Long.toString(l, 36);

		}
		return convertedString;
	}

	/**
	 * Uses the largest binary unit that the size reaches and prints it with two decimals, keeping
	 * the raw count below 1024, e.g. 1536 gives kb = 1.5 and so "1.50 KB"; String.format follows
	 * the default locale, so the decimal separator can differ.
	 */
	public static String getSize(long size) {
		String s = "";
		double kb = (double) size / kilo;
		double mb = kb / kilo;
		double gb = mb / kilo;
		double tb = gb / kilo;
		if (size < kilo) {
			s = size + " Bytes";
		} else if (size >= kilo && size < mega) {
			s = String.format("%.2f", kb) + " KB";
		} else if (size >= mega && size < giga) {
			s = String.format("%.2f", mb) + " MB";
		} else if (size >= giga && size < tera) {
			s = String.format("%.2f", gb) + " GB";
		} else if (size >= tera) {
			s = String.format("%.2f", tb) + " TB";
		}
		return s;
	}

	/**
	 * Parses the JSON, takes the text after the last "/" in its webUrl field and returns true when
	 * that equals "PB" in any case; a parse error, a missing field or a non-string value is caught
	 * and yields false.
	 */
	@SuppressWarnings("resource")
	private static boolean isPBDrive(String json) {

		boolean pbDrive = false;
		String webUrl = "";
		try {

			JSONObject jsonObject = new JSONObject(json);
			webUrl = (String) jsonObject.get("webUrl");
			String docLibraryName = webUrl.substring(webUrl.lastIndexOf("/") + 1);
			System.out.println(new StringBuilder().append(".....doclib.....").append(docLibraryName).toString());
			if (!StringUtils.isEmpty(docLibraryName) && (docLibraryName.equalsIgnoreCase("PB"))) {
				
					pbDrive = true;
				

			}

		} catch (Exception e) {
			e.printStackTrace();
			pbDrive = false;
		}
		return pbDrive;
	}

	// Prepare http connection
	public static HttpResponse executeDownload(String downloadUrl, String accessToken)
			throws ClientProtocolException, IOException {

		System.out.println(new StringBuilder().append(" ............new path.................").append(downloadUrl).toString());
		// Sends a GET carrying the token as a Bearer Authorization header through the client from
		// HttpClientUtil.getSSlConnection, and returns the response with its body unread, so the
		// caller must consume or release the entity.
		HttpGet httpGet = new HttpGet(downloadUrl);
		httpGet.addHeader("Authorization", new StringBuilder().append("Bearer ").append(accessToken).toString());
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		httpGet.addHeader("Content-Type", "*/*");
		HttpClient httpclient = HttpClientUtil.getSSlConnection();
		HttpResponse result = httpclient.execute(httpGet);

		System.out.println(new StringBuilder().append(result.getStatusLine().getReasonPhrase()).append("...Inside execute...")
				.append(result.getStatusLine().getStatusCode()).toString());
		System.out.println(
				new StringBuilder().append(" filename and size....").append(result.getEntity().getContentLength()).toString());
		return result;
	}

	/**
	 * Copies the encrypted stream to a temporary "<name>-copy" file so it can be read more than
	 * once, then tries decrypt with the user name as given, lowercased and uppercased, reopening
	 * the copy before each try since a failed attempt may have consumed the stream. The result is
	 * the decrypted file, or null when all attempts fail or the input stream is null.
	 */
	private static File getDecryptedFile(String saltKey, String fileName, BufferedInputStream inputStream, String userName, String restorePath) {
		File decryptedFile;
		BufferedInputStream inputStreamTemp = inputStream;
		// The decrypted and merge folders are created before the null check, so they appear even
		// when no stream is given.
		File decryptedDir = createDecryptedDirs(restorePath);
		if (inputStreamTemp == null) {
			return null;
		}
		String copyPath = decryptedDir + "/" + fileName + COPY;

		try {
			FileUtils.copyInputStreamToFile(inputStreamTemp, new File(copyPath));
		} catch (IOException e) {

			e.printStackTrace();
		}

		decryptedFile = new File(decryptedDir + "/" + fileName);
		System.out.println(new StringBuilder().append("Before trying with userName normal copy file case>>>>>>").append(userName).append("inputstreamlength>>>>").toString());
		File copyFile = new File(decryptedDir + "/" + fileName + COPY);

		try {
			inputStreamTemp = new BufferedInputStream(new FileInputStream(copyFile));
		} catch (FileNotFoundException e) {

		}

		decryptedFile = decrypt(saltKey, userName, inputStreamTemp, decryptedFile);
		System.out.println("END OF trying with userName normal case>>>>>>");
		if (decryptedFile == null) {

			String userLowerCase = null;
			try {
				userLowerCase = userName.toLowerCase();
				System.out.println(new StringBuilder().append("Decryptfile is null so try with user lowercase....").append(userLowerCase).toString());
				decryptedFile = new File(decryptedDir + "/" + fileName);
				inputStreamTemp.close();
				inputStreamTemp = new BufferedInputStream(new FileInputStream(copyFile));
			} catch (Exception e) {

				e.printStackTrace();
			}
			decryptedFile = decrypt(saltKey, userLowerCase, inputStreamTemp, decryptedFile);
			System.out.println("END Of try with user lowercase..");
			if (decryptedFile == null) {
				String userUpperCase = null;
				try {
					userUpperCase = userName.toUpperCase();
					System.out.println(new StringBuilder().append("Decryptfile is null so try with user uppercase..").append(userUpperCase).toString());
					decryptedFile = new File(decryptedDir + "/" + fileName);
					inputStreamTemp.close();
					inputStreamTemp = new BufferedInputStream(new FileInputStream(copyFile));
				} catch (Exception e) {

					e.printStackTrace();
				}
				decryptedFile = decrypt(saltKey, userUpperCase, inputStreamTemp, decryptedFile);
				System.out.println("END Of try with user uppercase...\t");
			}
			if (decryptedFile == null) {
				System.out.println("DEcrypted file is null>>>>> so create new file.....");
				decryptedFile = new File(decryptedDir + "/" + fileName);
				try {
					inputStreamTemp.close();
					inputStreamTemp = new BufferedInputStream(new FileInputStream(copyFile));
				} catch (IOException e) {

					e.printStackTrace();
				}
				decryptedFile = null;
			}
		}
		// The temporary copy is removed whether or not decryption succeeded.
		if (copyFile.exists()) {
			copyFile.delete();
		}
		try {
			inputStreamTemp.close();
		} catch (IOException e) {

			e.printStackTrace();
		}
		if (decryptedFile != null) {
			System.out.println(new StringBuilder().append("....decryptedfile length....").append(decryptedFile.length()).append("|").append(fileName).toString());
		}

		return decryptedFile;
	}

	/**
	 * mkdir creates only the last path level, so the parent of restorePath must already exist for
	 * these folders to appear; the decrypted folder is returned for getDecryptedFile to write
	 * into.
	 */
	private static File createDecryptedDirs(String restorePath) {
		File decryptedDir = new File(restorePath + DECRYPTED);
		if (!decryptedDir.exists()) {
			decryptedDir.mkdir();
		}
		File mergeDir = new File(restorePath + MERGE);
		if (!mergeDir.exists()) {
			mergeDir.mkdir();
		}
		return decryptedDir;
	}

	/**
	 * Builds the key from the salt and the MD5 string of the user id, decrypts the stream into
	 * decryptedFile and returns that same File; any exception, including a bad-padding failure
	 * from a wrong key, is printed and turned into null, which getDecryptedFile takes as the cue
	 * to try another spelling of the user name.
	 */
	public static File decrypt(String saltKey, String userUniqueId, BufferedInputStream inputStream,
			File decryptedFile) {

		try {
			String md5ForUserUniqueId = MD5Generator.generateMD5OfString(userUniqueId);
			FileEncryption encryption = new FileEncryption();
			encryption.makeKey(saltKey, md5ForUserUniqueId);
			encryption.decrypt(inputStream, decryptedFile);
			return decryptedFile;
		} catch (BadPaddingException e1) {
			e1.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
