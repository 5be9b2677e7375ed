package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import com.mongodb.DBRef;
import com.mongodb.client.MongoCollection;

class MongoUtilitiesTest extends StandInSupport {

	@Test
	void backupOverviewFollowsUserActive() throws Exception {
		// cid has no active field at all, and no USER record exists for "gone".
		db().getCollection("USER").insertMany(Arrays.asList(
				new Document("userName", "ann").append("active", true),
				new Document("userName", "bob").append("active", false), new Document("userName", "cid")));
		MongoCollection<Document> overview = db().getCollection("DEVICE_BACKUP_OVERVIEW");
		Document stale = new Document("userName", "ann").append("isUserActive", false);
		Document same = new Document("userName", "bob").append("isUserActive", false);
		Document missing = new Document("userName", "ann");
		Document noUser = new Document("userName", "gone").append("isUserActive", true);
		Document noFlag = new Document("userName", "cid").append("isUserActive", true);
		// Cases: stale differs from ann's true and must flip; same already matches bob's false;
		// missing lacks the flag; noUser has no USER record; noFlag's user lacks the active field.
		overview.insertMany(Arrays.asList(noUser, noFlag, stale, same, missing));

		UpdateBackupOverviewReport.main(new String[] { properties("cloudName=c1") });

		// Only mismatches with a known active value change: stale becomes true, same stays false,
		// missing gains true, while noUser and noFlag keep their true because there is nothing to
		// copy.
		assertEquals(true, overview.find(new Document("_id", stale.get("_id"))).first().getBoolean("isUserActive"));
		assertEquals(false, overview.find(new Document("_id", same.get("_id"))).first().getBoolean("isUserActive"));
		assertEquals(true, overview.find(new Document("_id", missing.get("_id"))).first().getBoolean("isUserActive"));
		assertEquals(true, overview.find(new Document("_id", noUser.get("_id"))).first().getBoolean("isUserActive"));
		assertEquals(true, overview.find(new Document("_id", noFlag.get("_id"))).first().getBoolean("isUserActive"));
	}

	@Test
	void archiveJunkAndSpamAreAddedToEveryPolicyOnce() throws Exception {
		MongoCollection<Document> folders = db().getCollection("EXCLUDED_FOLDERS");
		ObjectId junk = new ObjectId();
		ObjectId spam = new ObjectId();
		ObjectId inbox = new ObjectId();
		ObjectId kept = new ObjectId();
		// Only the two folders under In-Place Archive, Junk Email and Spam, are to be added; the
		// Inbox folder must not appear in any policy.
		folders.insertMany(Arrays.asList(
				new Document("_id", junk).append("folderPath", "/In-Place Archive/Junk Email/"),
				new Document("_id", spam).append("folderPath", "/In-Place Archive/Spam/"),
				new Document("_id", inbox).append("folderPath", "/Inbox/")));
		MongoCollection<Document> policies = db().getCollection("OFFICE_BACKUP_POLICY");
		policies.insertMany(Arrays.asList(
				new Document("_id", "holding").append("policyName", "p1").append("mailExcludedFolders",
						Arrays.asList(new DBRef("EXCLUDED_FOLDERS", kept), new DBRef("EXCLUDED_FOLDERS", junk))),
				new Document("_id", "empty").append("policyName", "p2")));

		GlobalExclusionToBKPPoliciesFix.main(new String[] { properties() });

		// Existing references keep their order and junk is not added a second time, so holding
		// becomes kept, junk, spam; a policy without the field gets a new list of junk then spam.
		assertEquals(Arrays.asList(kept, junk, spam), referencedIds(policies, "holding"));
		assertEquals(Arrays.asList(junk, spam), referencedIds(policies, "empty"));
	}

	private static List<Object> referencedIds(MongoCollection<Document> policies, String id) {
		List<Object> ids = new ArrayList<>();
		for (Object ref : policies.find(new Document("_id", id)).first().get("mailExcludedFolders", List.class)) {
			ids.add(((DBRef) ref).getId());
		}
		return ids;
	}

	@Test
	void restoreSizeCountsEveryVersionOrOnlyTheLatest() throws Exception {
		db().getCollection("DEVICE").insertOne(new Document("deviceUUID", "dev1").append("destCollection", "BACKUP_dev1"));
		MongoCollection<Document> images = db().getCollection("BACKUP_dev1");
		// Images of folders count in no total, and gone.txt is marked not present, so it counts in
		// neither run.
		images.insertMany(Arrays.asList(
				image("C:", "docs", true, 0, 0),
				image("C:", "root.txt", false, 5L, 1L),
				image("C:/docs", "sub", true, 0, 0),
				image("C:/docs", "a.txt", false, 300L, 2L),
				image("C:/docs", "a.txt", false, 100L, 1L),
				image("C:/docs/sub", "b.txt", false, 7L, 1L),
				image("C:/docs", "gone.txt", false, 1000L, 3L).append("present", false)));

		String latest = output(() -> CalluculateRestoreSizePerDeviceAndFolder.main(
				new String[] { properties("deviceUUID=dev1", "folder=C:", "onlyLatestVersion=true") }));
		String all = output(() -> CalluculateRestoreSizePerDeviceAndFolder.main(
				new String[] { properties("deviceUUID=", "folder=C:", "onlyLatestVersion=false") }));

		assertTrue(latest.contains("C: #$#$#$# 1 #$#$#$# 5"), latest);
		assertTrue(latest.contains("C:/docs #$#$#$# 1 #$#$#$# 300"), latest);
		assertTrue(latest.contains("C:/docs/sub #$#$#$# 1 #$#$#$# 7"), latest);
		assertTrue(latest.contains(" #$#$#$# total Folder size:312"), latest);
		assertTrue(all.contains("C:/docs #$#$#$# 2 #$#$#$# 400"), all);
		assertTrue(all.contains(" #$#$#$# total Folder size:412"), all);
	}

	private static Document image(String devicePath, String fileName, boolean folder, long size, long modified) {
		return new Document("deviceUUID", "dev1").append("devicePath", devicePath).append("fileName", fileName)
				.append("folder", folder).append("present", true).append("size", size)
				.append("lastServerModifiedTime", modified);
	}

	@Test
	void emptyMongoIpStopsBeforeConnecting() throws Exception {
		Path conf = dir.resolve("empty.properties");
		// mongoIP is blank and port 1 has no MongoDB listening; the run must print the empty-value
		// message and then end in ArrayIndexOutOfBoundsException.
		Files.writeString(conf, "mongoIP=\nmongoPort=1\ninputFile=x.xlsx\ncloudName=c1\n");
		String printed = output(() -> assertThrows(ArrayIndexOutOfBoundsException.class,
				() -> DeleteFilesForDeletedUsers.main(new String[] { conf.toString() })));
		assertTrue(printed.contains("cannot be empty in config file"), printed);
	}
}
