/*
 * Runs Merge.main as a program against a properties file that lists part files and a destination
 * path, capturing what it prints through StandInSupport.output. One test checks that the parts are
 * joined in name order rather than listed order and that the MD5 of the joined content is printed.
 * The other checks that a missing part prints a FileNotFoundException message and neither success
 * line.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Utility.com.parablu.StandInSupport;

class MergeTest {

	@TempDir
	Path dir;

	@Test
	void partsAreAppendedInNameOrderAndTheMd5Printed() throws Exception {
		Files.writeString(dir.resolve("part1"), "first-");
		Files.writeString(dir.resolve("part2"), "second");
		Path merged = dir.resolve("merged");
		Path conf = dir.resolve("merge.properties");
		// Parts are listed part2 first, with a space after the comma, so the expected content
		// "first-second" requires the names to be trimmed and sorted before joining.
		Files.writeString(conf, "fileNames=" + dir.resolve("part2") + ", " + dir.resolve("part1")
				+ "\ndestFileNameWithPath=" + merged + "\n");

		String printed = StandInSupport.output(() -> Merge.main(new String[] { conf.toString() }));

		assertEquals("first-second", Files.readString(merged));
		assertTrue(printed.contains(".. completed file md5 ... " + DigestUtils.md5Hex("first-second")), printed);
	}

	@Test
	void aMissingPartIsReportedAndNoMd5Printed() throws Exception {
		Files.writeString(dir.resolve("part1"), "first-");
		Path conf = dir.resolve("merge.properties");
		Files.writeString(conf, "fileNames=" + dir.resolve("part1") + "," + dir.resolve("part2")
				+ "\ndestFileNameWithPath=" + dir.resolve("merged") + "\n");

		String printed = StandInSupport.output(() -> Merge.main(new String[] { conf.toString() }));

		// Matched as a prefix, so any text after the exception class name can vary without failing
		// the test.
		assertTrue(printed.contains("Merge execution failed...!java.io.FileNotFoundException"), printed);
		assertFalse(printed.contains("executed successfully") || printed.contains("completed file md5"), printed);
	}
}
