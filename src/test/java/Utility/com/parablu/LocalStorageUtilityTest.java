package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class LocalStorageUtilityTest extends StandInSupport {

	@Test
	void sizeIsGivenInItsUnit() {
		// Each unit step is 1024: 1536 is 1.5 KB, 2<<20 is 2 MB, 3<<30 is 3 GB, and 1<<50 still
		// shows as 1024.00 TB, so TB is the largest unit. Expected strings use String.format so
		// the decimal separator follows the same locale.
		assertEquals("1023 Bytes", LocalStorageUtility.getSize(1023));
		assertEquals(String.format("%.2f KB", 1.5), LocalStorageUtility.getSize(1536));
		assertEquals(String.format("%.2f MB", 2.0), LocalStorageUtility.getSize(2L << 20));
		assertEquals(String.format("%.2f GB", 3.0), LocalStorageUtility.getSize(3L << 30));
		assertEquals(String.format("%.2f TB", 1024.0), LocalStorageUtility.getSize(1L << 50));
	}

	@Test
	void downloadSendsTheBearerToken() throws Exception {
		// Port 0 lets the system pick a free port; the handler echoes the Authorization header
		// back as the body, so the response shows the exact header that was sent.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/chunk", exchange -> {
			byte[] body = exchange.getRequestHeaders().getFirst("Authorization").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		try {
			HttpResponse response = LocalStorageUtility.executeDownload(
					"http://127.0.0.1:" + http.getAddress().getPort() + "/chunk", "token-1");
			assertEquals(200, response.getStatusLine().getStatusCode());
			assertEquals("Bearer token-1", EntityUtils.toString(response.getEntity()));
		} finally {
			http.stop(0);
		}
	}

	@Test
	void chunkDecryptsWithTheUsersKeyOnly() throws Exception {
		byte[] plain = "chunk contents".getBytes(StandardCharsets.UTF_8);
		// Built the same way as the FileEncryption stub builds its key: SHA-256 of the salt, a
		// colon and the MD5 hex of the user name, so only "ann" yields this key.
		byte[] key = MessageDigest.getInstance("SHA-256")
				.digest(("salt:" + DigestUtils.md5Hex("ann")).getBytes(StandardCharsets.UTF_8));
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		// Stored form is the 12-byte IV followed by the GCM cipher text with its tag, as the stub
		// reads it.
		ByteArrayInputStream stored = new ByteArrayInputStream(concat(iv, cipher.doFinal(plain)));
		File file = dir.resolve("chunk").toFile();

		// A wrong user's key fails the GCM tag check and decrypt gives null; reset then rewinds
		// the byte stream to its start so the second call reads the same bytes.
		assertNull(LocalStorageUtility.decrypt("salt", "bob", new BufferedInputStream(stored), file));
		stored.reset();
		assertEquals(file, LocalStorageUtility.decrypt("salt", "ann", new BufferedInputStream(stored), file));
		assertArrayEquals(plain, Files.readAllBytes(file.toPath()));
	}

	private static byte[] concat(byte[] first, byte[] second) {
		byte[] both = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		return both;
	}

	@Test
	void fullFolderOneIsSpreadIntoNumberedFolders() throws Exception {
		File backup = dir.resolve("store/backup").toFile();
		File full = new File(backup, "ann/1");
		File small = new File(backup, "bob/1");
		full.mkdirs();
		small.mkdirs();
		List<String> recorded = new ArrayList<>();
		// 10050 files go into ann/1; every 1000th index (0, 1000, ... 10000, 11 files in all) also
		// gets a chunk record so its new folder can be checked afterwards.
		for (int i = 0; i < 10050; i++) {
			String md5 = DigestUtils.md5Hex("file" + i);
			new File(full, md5 + "_1.dat").createNewFile();
			if (i % 1000 == 0) {
				recorded.add(md5);
				db().getCollection(chunkCollection(md5)).insertOne(new Document("md5", md5));
			}
		}
		// bob/1 holds a single file, which must stay where it is.
		new File(small, DigestUtils.md5Hex("b") + "_1.dat").createNewFile();
		// The storage root is read from the parablu database, not parablu001; user folders sit
		// under its backup folder.
		mongo.getDatabase("parablu").getCollection("CLOUD_CREDENTIALS")
				.insertOne(new Document("endPointUrl", dir.resolve("store").toString()));

		// Runs as its own process with the built classes and the jars in target/lib on the class
		// path, so both must exist before the test; all output goes to run.log and exit code 0 is
		// required.
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes" + File.pathSeparator + "target/lib/*",
				"Utility.com.parablu.LocalStorageUtility", properties()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("run.log").toFile()).start();
		assertEquals(0, run.waitFor());

		// Worked split: all 10050 leave folder 1, 10000 fill folder 2 and the remaining 50 go to
		// folder 3.
		assertEquals(0, full.list().length);
		assertEquals(1, small.list().length);
		assertEquals(10000, new File(backup, "ann/2").list().length);
		assertEquals(50, new File(backup, "ann/3").list().length);
		for (String md5 : recorded) {
			// The cloudStoragePath stored for each recorded md5 must name the numbered folder that
			// now holds its file.
			String folder = db().getCollection(chunkCollection(md5)).find(new Document("md5", md5)).first()
					.getString("cloudStoragePath");
			assertTrue(new File(backup, "ann/" + folder + "/" + md5 + "_1.dat").exists(), md5 + " in " + folder);
		}
	}

	/** The CHUNK_DETAIL_<n> collection that holds the record of this md5. */
	private static String chunkCollection(String md5) {
		// The hash of the md5 bytes modulo 101 keeps its sign, so abs turns, say, -37 into 37;
		// results run from 0 to 100. The md5 text is hex, so the default charset gives the same
		// bytes everywhere.
		return "CHUNK_DETAIL_" + Math.abs(Arrays.hashCode(md5.getBytes()) % 101);
	}
}
