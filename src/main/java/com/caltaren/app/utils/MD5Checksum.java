/*
 * Computes the MD5 digest of a file by streaming it in 1 KB blocks, and renders the digest as a
 * lowercase hex string.
 */
package com.caltaren.app.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Checksum {

	/**
	 * Need to ensure it's in a background process
	 */
	public static byte[] createChecksum(String filename) throws IOException,
																NoSuchAlgorithmException
	{
		InputStream fis = new FileInputStream(filename);
		byte[] buffer = new byte[1024];
		MessageDigest complete = MessageDigest.getInstance("MD5");
		int numRead;

		do {
			numRead = fis.read(buffer);
			// Only positive counts are fed to the digest, and -1 ends the loop.
			if (numRead > 0) {
				complete.update(buffer, 0, numRead);
			}
		} while (numRead != -1);

		fis.close();
		return complete.digest();
	}

	/**
	 * Gets the MD5 Checksum as a String
	 */
	public static String getMD5Checksum(String filename) throws IOException,
																NoSuchAlgorithmException
	{
		byte[] b = createChecksum(filename);
		String result = "";
		for (int i=0; i < b.length; i++) {
			// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1. Byte
			// 0x0a therefore yields "0a", not "a".
			result += Integer.toString(
					(b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

}
