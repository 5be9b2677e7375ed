package Utility.com.parablu;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import mongostandin.MongoStandIn;

/**
 * Starts the MongoDB stand-in on a free loopback port for a test class, with the logins the
 * utilities write into their URIs, and writes the properties files they read.
 */
public abstract class StandInSupport {

	static MongoServer server;

	static MongoClient mongo;

	@TempDir
	Path dir;

	@BeforeAll
	static void startStandIn() {
		server = MongoStandIn.start(0, "DB_USER:DB_PASSWORD", "USERNAME:PASSWORD");
		mongo = new MongoClient("127.0.0.1", server.getLocalAddress().getPort());
	}

	@AfterAll
	static void stopStandIn() {
		mongo.close();
		server.shutdownNow();
	}

	static MongoDatabase db() {
		return mongo.getDatabase("parablu001");
	}

	/** A properties file with mongoIP and mongoPort of the stand-in, then the given lines. */
	String properties(String... lines) throws Exception {
		StringBuilder text = new StringBuilder("mongoIP=127.0.0.1\nmongoPort=" + server.getLocalAddress().getPort() + "\n");
		for (String line : lines) {
			text.append(line).append('\n');
		}
		Path file = Files.createTempFile(dir, "conf", ".properties");
		Files.writeString(file, text);
		return file.toString();
	}

	public interface Main {
		void run() throws Exception;
	}

	/** What the program prints while it runs. */
	public static String output(Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}
}
