package com.pg.encryption.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the outside encryption library that no registry serves; not its real scheme.
 * The key is the SHA-256 of saltKey + ":" + md5OfUser. A stream is a 12-byte IV followed by
 * AES/GCM cipher text, so a wrong key fails with AEADBadTagException, a BadPaddingException.
 */
public class FileEncryption {

	private SecretKeySpec key;

	public void makeKey(String saltKey, String md5OfUser) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest((saltKey + ":" + md5OfUser).getBytes(StandardCharsets.UTF_8));
		key = new SecretKeySpec(digest, "AES");
	}

	public void decrypt(InputStream inputStream, File decryptedFile) throws GeneralSecurityException, IOException {
		byte[] data = inputStream.readAllBytes();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOf(data, 12)));
		Files.write(decryptedFile.toPath(), cipher.doFinal(data, 12, data.length - 12));
	}
}
