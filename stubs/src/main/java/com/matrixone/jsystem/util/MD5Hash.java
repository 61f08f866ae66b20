// Stand-in for the MatrixOne jsystem utilities (com.matrixone.jsystem.util.MD5Hash): JDK MessageDigest, see README
package com.matrixone.jsystem.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Hash
{
	/** Lower-case hex MD5 of the UTF-8 bytes of the text. */
	public static String computeHashValue(String text) throws NoSuchAlgorithmException
	{
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest)
		{
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
