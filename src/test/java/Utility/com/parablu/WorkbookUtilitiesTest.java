package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoCollection;

class WorkbookUtilitiesTest extends StandInSupport {

	/** A workbook whose first sheet holds the given cells, one per row; null leaves the row empty. */
	private String workbook(Workbook workbook, String name, String... cells) throws Exception {
		Sheet sheet = workbook.createSheet();
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] != null) {
				// A null entry creates no row at all, so the reader meets a missing row rather
				// than an empty cell.
				sheet.createRow(i).createCell(0).setCellValue(cells[i]);
			}
		}
		Path file = dir.resolve(name);
		try (OutputStream out = Files.newOutputStream(file)) {
			workbook.write(out);
		}
		return file.toString();
	}

	private static Document device(String userName, String deviceName, String uuid, String created) {
		return new Document("userName", userName).append("deviceName", deviceName).append("displayName", deviceName)
				.append("deviceUUID", uuid).append("deviceCreatedDate", created);
	}

	@Test
	void uploadFoldersOfListedUsersAndDevicesAreDeleted() throws Exception {
		db().getCollection("DEVICE").insertMany(Arrays.asList(device("gone", "PC", "u1", "1"),
				device("gone", "LAPTOP", "u2", "2"), device("stays", "PC", "u3", "3"), device("stays", "PC", "u4", "4")));
		// The utility works under the absolute path /parablu/<cloudName>/upload, so a unique
		// cloudName keeps each run apart from real data and earlier runs.
		String cloudName = "junit-" + System.nanoTime();
		File parablu = new File("/parablu");
		boolean parabluExisted = parablu.exists();
		File upload = new File(parablu, cloudName + "/upload");
		for (String uuid : new String[] { "u1", "u2", "u3", "u4" }) {
			// Nested and top-level files under each device id show that the whole device folder is
			// removed, not just its top level.
			FileUtils.writeStringToFile(new File(upload, uuid + "/a/b/c/chunk.dat"), "x", "UTF-8");
			FileUtils.writeStringToFile(new File(upload, uuid + "/top.dat"), "x", "UTF-8");
		}
		try {
			DeleteFilesForDeletedUsers.main(new String[] { properties("cloudName=" + cloudName,
					"inputFile=" + workbook(new XSSFWorkbook(), "users.xlsx", "UserName", "gone")) });
			DeleteFilesForDeletedUsers.main(new String[] { properties("cloudName=" + cloudName,
					"inputFile=" + workbook(new HSSFWorkbook(), "devices.xls", "DeviceUUID", "  ", null, "u3")) });

			assertFalse(new File(upload, "u1").exists());
			assertFalse(new File(upload, "u2").exists());
			assertFalse(new File(upload, "u3").exists());
			assertTrue(new File(upload, "u4/a/b/c/chunk.dat").exists());
		} finally {
			// Removes only what this test created: its cloud folder if /parablu existed before,
			// otherwise /parablu as a whole.
			FileUtils.deleteDirectory(parabluExisted ? new File(parablu, cloudName) : parablu);
		}
	}

	@Test
	void olderDuplicateDeviceNamesOfListedUsersBecomeOld() throws Exception {
		MongoCollection<Document> devices = db().getCollection("DEVICE");
		// Dates are numeric strings: read as text "50" would sort after "200", so a2 keeping "PC"
		// shows the dates are compared as numbers, with a1 and a0 both older.
		devices.insertMany(Arrays.asList(device("ann", "PC", "a1", "100"), device("ann", "PC", "a2", "200"),
				device("ann", "PC", "a0", "50"), device("ann", "MAC", "a3", "10"),
				device("bob", "PC", "b1", "100"), device("bob", "PC", "b2", "200")));
		MongoCollection<Document> overview = db().getCollection("DEVICE_BACKUP_OVERVIEW");
		overview.insertMany(Arrays.asList(
				new Document("deviceUUID", "a1").append("deviceName", "PC").append("displayName", "PC")
						.append("deviceDisplayName", ""),
				new Document("deviceUUID", "a2").append("deviceName", "PC").append("deviceDisplayName", "PC")));

		// The first row is left empty and "ann" is on the second row, so only ann's devices
		// change; bob's two "PC" devices keep their names.
		AdToAADConversionFix.main(new String[] { properties("inputFile=" + workbook(new XSSFWorkbook(), "users.xlsx", null, "ann")) });

		// Both deviceName and displayName gain the suffix; a3 is ann's only "MAC" and keeps its
		// name.
		for (String[] expected : new String[][] { { "a2", "PC" }, { "a1", "PC-old" }, { "a0", "PC-old" },
				{ "a3", "MAC" }, { "b1", "PC" }, { "b2", "PC" } }) {
			Document device = devices.find(new Document("deviceUUID", expected[0])).first();
			assertEquals(expected[1], device.getString("deviceName"), expected[0]);
			assertEquals(expected[1], device.getString("displayName"), expected[0]);
		}
		Document renamed = overview.find(new Document("deviceUUID", "a1")).first();
		assertEquals("PC-old", renamed.getString("deviceName"));
		assertEquals("PC-old", renamed.getString("displayName"));
		// In overview records deviceName and displayName are renamed where present,
		// deviceDisplayName is left as stored, and a missing displayName is not added.
		assertEquals("", renamed.getString("deviceDisplayName"));
		Document kept = overview.find(new Document("deviceUUID", "a2")).first();
		assertEquals("PC", kept.getString("deviceDisplayName"));
		assertNull(kept.get("displayName"));
	}
}
