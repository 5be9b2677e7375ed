package Utility.com.parablu;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Lower-case hex MD5 digests, in the form the md5 values in the database are kept.
 */
public class MD5Generator {

	public static String generateMD5OfFile(File file) throws IOException {
		try (InputStream inputStream = new FileInputStream(file)) {
			return DigestUtils.md5Hex(inputStream);
		}
	}

	public static String generateMD5OfString(String value) {
		return DigestUtils.md5Hex(value);
	}
}
