package nl.galmefen.reflectionlib.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nl.galmefen.reflectionlib.db.DatabaseAdapter;

/**
 * Hashing of the PIN and encryption of the media files. A file is encrypted with AES/CBC under
 * the SHA-256 hash of the media's password; the random IV is stored in the first 16 bytes of the
 * encrypted file.
 */
public class SecurityUtils {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * Returns the MD5 hash of the text as 32 lower-case hex digits.
	 */
	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void encrypt(DatabaseAdapter dbAdapter, File inputFile, File outputFile, String key)
			throws IOException, GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(key), new IvParameterSpec(iv));

		InputStream in = new FileInputStream(inputFile);
		OutputStream out = new FileOutputStream(outputFile);
		try {
			out.write(iv);
			crypt(cipher, in, out);
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Throws when the key is wrong (the padding does not check out) or the file is not one that
	 * encrypt wrote.
	 */
	public static void decrypt(DatabaseAdapter dbAdapter, File inputFile, File outputFile, String key)
			throws IOException, GeneralSecurityException {
		DataInputStream in = new DataInputStream(new FileInputStream(inputFile));
		OutputStream out = null;
		try {
			byte[] iv = new byte[IV_LENGTH];
			in.readFully(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getSecretKey(key), new IvParameterSpec(iv));

			out = new FileOutputStream(outputFile);
			crypt(cipher, in, out);
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	private static SecretKeySpec getSecretKey(String key) throws IOException, GeneralSecurityException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		return new SecretKeySpec(digest.digest(key.getBytes("UTF-8")), "AES");
	}

	private static void crypt(Cipher cipher, InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
		byte[] buffer = new byte[8192];
		int length;
		while ((length = in.read(buffer)) != -1) {
			byte[] result = cipher.update(buffer, 0, length);
			if (result != null) {
				out.write(result);
			}
		}
		out.write(cipher.doFinal());
	}
}
